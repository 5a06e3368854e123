/*
 * Serializable input for ending a token: the token itself plus the application code, client IP and
 * browser type of the caller. ClientTokenServiceHttp fills it from request parameters.
 */
package com.dalvonor.golden.inf.sso.mdp.dto;

import java.io.Serializable;

/**
 * 销毁token时的入参
 *
 */
public class DestroyTokenRequestDto implements Serializable {
    
    private static final long serialVersionUID = -2178449513263077315L;
    
    private String appCode;
    /**
     * The only field the shown code acts on when ending a token: the logout servlet keys both the
     * buffer removal and the session destruction on it, and the tests set nothing else before
     * calling destroyToken.
     */
    private String token;
    private String userIp;
    private String explorerType;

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

    @Override
    public String toString() {
        return "DestroyTokenRequestDto [appCode=" + appCode + ", token=" + token + ", userIp=" + userIp
            + ", explorerType=" + explorerType + "]";
    }

}
