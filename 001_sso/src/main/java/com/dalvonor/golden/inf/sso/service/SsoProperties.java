/*
 * Holds the CAS URL and the login URL in static fields, so static getters serve them anywhere.
 * Instance setters let a Spring container inject them, and afterPropertiesSet logs both once
 * injection is done.
 */
package com.dalvonor.golden.inf.sso.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * 统一配置文件类
 *
 */
public class SsoProperties implements InitializingBean {
	
	static String casUrl;
	static String ssoLoginUrl;
	
	private static Log log = LogFactory.getLog(SsoProperties.class);

	public static String getCasUrl() {
		return casUrl;
	}

	public void setCasUrl(String casUrl) {
		SsoProperties.casUrl = casUrl;
	}
	
	/**
	 * Static setter for callers that have no bean instance. It writes the same field as the bean
	 * setter, so whichever runs last wins.
	 */
	public static void setMyCasUrl(String casUrl) {
		SsoProperties.casUrl = casUrl;
	}

	public static String getSsoLoginUrl() {
		return ssoLoginUrl;
	}

	public void setSsoLoginUrl(String ssoLoginUrl) {
		SsoProperties.ssoLoginUrl = ssoLoginUrl;
		
		System.out.println("setSsoLoginUrl:" + ssoLoginUrl);
	}

	public void afterPropertiesSet() throws Exception {
		log.info("casUrl=" + casUrl);
		log.info("ssoLoginUrl=" + ssoLoginUrl);
	}
	
}
