/*
 * Registry from application code to AppConfigInfoItem, filled by Spring through the setter. The
 * getter returns the same map it was given, so changes made through either side are shared.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.model.AppConfigInfoItem;

import java.util.Map;

/**
 * 应用登记表：appCode到应用配置(注销通知地址)，由Spring配置注入
 *
 */
public class AppInfoData implements IAppInfoData {

	private Map<String, AppConfigInfoItem> appConfigInfoData;

	public Map<String, AppConfigInfoItem> getAppConfigInfoData() {
		return appConfigInfoData;
	}

	public void setAppConfigInfoData(Map<String, AppConfigInfoItem> appConfigInfoData) {
		this.appConfigInfoData = appConfigInfoData;
	}
}
