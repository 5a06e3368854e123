/*
 * Serializable input that reports a later visit of a token to the center: which token, from which
 * application, IP and browser, and how long ago the last visit was.
 */
package com.dalvonor.golden.inf.sso.mdp.dto;

import java.io.Serializable;

/**
 * 刷新token访问时间时的入参
 *
 */
public class RefreshTokenTimeRequestDto implements Serializable {
    
    private static final long serialVersionUID = 6633176902455721918L;
    
    private String appCode;
    private String token;
    private String userIp;
    private String explorerType;
    /**
     * Milliseconds since the latest visit. SsoTokenInfo.refreshUpdateTime(long) subtracts it from
     * the current time, so a span of 2000 gives an update time two seconds in the past. Because it
     * is boxed, it can be null.
     */
    private Long visitTimeSpan;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getExplorerType() {
        return explorerType;
    }

    public void setExplorerType(String explorerType) {
        this.explorerType = explorerType;
    }

    public Long getVisitTimeSpan() {
        return visitTimeSpan;
    }

    public void setVisitTimeSpan(Long visitTimeSpan) {
        this.visitTimeSpan = visitTimeSpan;
    }

    @Override
    public String toString() {
        return "RefreshTokenTimeRequestDto [appCode=" + appCode + ", token=" + token + ", userIp=" + userIp
            + ", explorerType=" + explorerType + ", visitTimeSpan=" + visitTimeSpan + "]";
    }

}
