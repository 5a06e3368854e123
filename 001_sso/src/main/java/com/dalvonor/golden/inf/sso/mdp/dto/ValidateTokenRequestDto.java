/*
 * Holds the parameters of a token validation request as mutable bean properties with paired
 * getters and setters, and is Serializable; toString renders all six fields, the token value
 * included.
 */
package com.dalvonor.golden.inf.sso.mdp.dto;

import java.io.Serializable;

/**
 * token有效性验证时的入参
 *
 */
public class ValidateTokenRequestDto implements Serializable {
    
    /**
     * Fixed version id, so serialized instances deserialize only against a class that declares the
     * same value.
     */
    private static final long serialVersionUID = 5987194580100937201L;
    
    /**
     * The String fields start as null, and nothing here checks them, so any rule about which must
     * be present belongs to the code that validates.
     */
    private String appCode;
    private String visitUrl;
    /**
     * 是否验证对访问URL的操作权限
     */
    private boolean validatePrivilege = false;
    private String token;
    
    /**
     * userIp and explorerType are stored exactly as given, with no format check.
     */
    private String userIp;
    private String explorerType;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVisitUrl() {
        return visitUrl;
    }

    public void setVisitUrl(String visitUrl) {
        this.visitUrl = visitUrl;
    }

    /**
     * Reports false unless a caller has set it, so the privilege check is opt-in per request.
     */
    public boolean isValidatePrivilege() {
        return validatePrivilege;
    }

    public void setValidatePrivilege(boolean validatePrivilege) {
        this.validatePrivilege = validatePrivilege;
    }

    @Override
    public String toString() {
        return "ValidateTokenRequestDto [appCode=" + appCode + ", visitUrl=" + visitUrl + ", validatePrivilege=" + validatePrivilege + ", token="
            + token + ", userIp=" + userIp + ", explorerType=" + explorerType + "]";
    }


}
