/*
 * Result of checking a token. It holds a valid flag and an error code, plus the user, organisation
 * and department fields that SsoTokenInfo stores, and a last-access time. It implements SSOInfo,
 * so one instance can be handed on as the logged-in user's SSO information. The filter tests read
 * the user code from the SSOInfo and find the same object in the HTTP session and in the login
 * hook.
 */
package com.dalvonor.golden.inf.sso.mdp.dto;

import com.dalvonor.golden.inf.sso.client.SSOInfo;

import java.io.Serializable;

/**
 * token有效性验证的结果，验证通过时带有用户信息
 *
 */
public class ValidateTokenResponseDto implements SSOInfo, Serializable {
    
    private static final long serialVersionUID = -4781207718126334795L;
    
    /**
     * Primitive, so a fresh instance starts out invalid until setValid(true) is called.
     */
    private boolean valid;
    /**
     * Free text set beside the flag; no code shown here sets or reads particular values.
     */
    private String errorCode;
    /**
     * The checked token, which lets a caller tie the result to a buffered token.
     */
    private String token;
    private String userId;
    private String userCode;
    private String userName;
    private String orgId;
    private String orgCode;
    private String orgName;
    private String departmentId;
    private String departmentCode;
    private String departmentName;
    private String memo;
    private String userType;
    private String otherInfo1;
    private String otherInfo2;
    private String otherInfo3;
    private String otherInfo4;
    /**
     * Epoch milliseconds, set to the construction time so a new result counts as just accessed.
     */
    private long updateTime = System.currentTimeMillis();

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentCode() {
        return departmentCode;
    }

    public void setDepartmentCode(String departmentCode) {
        this.departmentCode = departmentCode;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getOtherInfo1() {
        return otherInfo1;
    }

    public void setOtherInfo1(String otherInfo1) {
        this.otherInfo1 = otherInfo1;
    }

    public String getOtherInfo2() {
        return otherInfo2;
    }

    public void setOtherInfo2(String otherInfo2) {
        this.otherInfo2 = otherInfo2;
    }

    public String getOtherInfo3() {
        return otherInfo3;
    }

    public void setOtherInfo3(String otherInfo3) {
        this.otherInfo3 = otherInfo3;
    }

    public String getOtherInfo4() {
        return otherInfo4;
    }

    public void setOtherInfo4(String otherInfo4) {
        this.otherInfo4 = otherInfo4;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Overwrites the time as given, for copying a stored timestamp; refreshUpdateTime is the way
     * to mark a fresh access.
     */
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 刷新最近访问时间为当前时间
     */
    public void refreshUpdateTime() {
        this.updateTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Includes the token and all user fields, so anything that logs this object writes them
        // too.
        return "ValidateTokenResponseDto [valid=" + valid + ", errorCode=" + errorCode + ", token=" + token
            + ", userId=" + userId + ", userCode=" + userCode + ", userName=" + userName + ", orgId=" + orgId
            + ", orgCode=" + orgCode + ", orgName=" + orgName + ", departmentId=" + departmentId
            + ", departmentCode=" + departmentCode + ", departmentName=" + departmentName + ", memo=" + memo
            + ", userType=" + userType + ", otherInfo1=" + otherInfo1 + ", otherInfo2=" + otherInfo2
            + ", otherInfo3=" + otherInfo3 + ", otherInfo4=" + otherInfo4 + ", updateTime=" + updateTime + "]";
    }

}
