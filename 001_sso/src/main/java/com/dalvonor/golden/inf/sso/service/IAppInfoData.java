package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.model.AppConfigInfoItem;

import java.util.Map;

/**
 * 查找SSO接口实现类,为接入SSO系统者提供
 *
 */
public interface IAppInfoData {
	
	/**
	 * 为兼容单一系统的sso,提供URL自动注册的共享数据目录
	 */
	public Map<String,AppConfigInfoItem> getAppConfigInfoData();
	
}
