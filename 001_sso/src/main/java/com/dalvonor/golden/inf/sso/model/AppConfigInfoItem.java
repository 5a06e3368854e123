/*
 * Serializable configuration for one application registered with SSO, holding only the URL to
 * which logout notices for that application go.
 */
package com.dalvonor.golden.inf.sso.model;

import java.io.Serializable;

/**
 * 接入SSO的应用配置：注销通知地址
 *
 */
public class AppConfigInfoItem implements Serializable {
    
    private static final long serialVersionUID = -1406659264712209337L;
    
    private String logoutUrl;

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    @Override
    public String toString() {
        return "AppConfigInfoItem [logoutUrl=" + logoutUrl + "]";
    }

}
