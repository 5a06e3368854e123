/*
 * Serializable holder for one value stored in a local session. It keeps the value by reference
 * with a last-access time, which is set at construction and reset by refreshUpdateTime.
 */
package com.dalvonor.golden.inf.sso.model;

import java.io.Serializable;

/**
 * 本地会话(LocalSession)中保存的一项属性
 *
 */
public class SessionItem implements Serializable {

	private static final long serialVersionUID = 2811675391542470316L;

	private String name;
	private Object value;
	private long updateTime = System.currentTimeMillis();

	public SessionItem(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * 刷新最近访问时间为当前时间
	 */
	public void refreshUpdateTime() {
		this.updateTime = System.currentTimeMillis();
	}
}
