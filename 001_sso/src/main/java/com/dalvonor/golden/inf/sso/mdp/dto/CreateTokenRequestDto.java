/*
 * Serializable input for creating a token after a successful login: the application code, the
 * client's IP and browser type, and the user, organisation and department details, all as plain
 * strings with no checks. Its user fields are the same set that SsoTokenInfo stores and
 * ValidateTokenResponseDto returns, so a field added here must be carried through those types as
 * well. The fixed serialVersionUID keeps serialized instances compatible across builds as long as
 * changes stay compatible; fields added later simply read back as null.
 */
package com.dalvonor.golden.inf.sso.mdp.dto;

import java.io.Serializable;

/**
 * 登录成功后创建token时的入参
 *
 */
public class CreateTokenRequestDto implements Serializable {
    
    private static final long serialVersionUID = 3520718835734612301L;
    
    /**
     * Code of the application the login is for; the tests log in to "golden".
     */
    private String appCode;
    /**
     * The user's id; the filter tests log in as user "1001", and the privilege queries look up
     * that user's features.
     */
    private String userId;
    /**
     * Client IP and browser type; these travel together with the token in the destroy and refresh
     * requests as well.
     */
    private String userIp;
    private String explorerType;
    private String userCode;
    private String userName;
    private String orgId;
    private String orgCode;
    private String orgName;
    private String departmentId;
    private String departmentCode;
    private String departmentName;
    private String memo;
    /**
     * Unlike the fields above, otherInfo1 to otherInfo4 have no meaning fixed here; they are
     * copied along like the named fields.
     */
    private String userType;
    private String otherInfo1;
    private String otherInfo2;
    private String otherInfo3;
    private String otherInfo4;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    @Override
    public String toString() {
        // Prints every field, null ones as "null", so one log line shows the whole request.
        return "CreateTokenRequestDto [appCode=" + appCode + ", userId=" + userId + ", userIp=" + userIp
            + ", explorerType=" + explorerType + ", userCode=" + userCode + ", userName=" + userName
            + ", orgId=" + orgId + ", orgCode=" + orgCode + ", orgName=" + orgName
            + ", departmentId=" + departmentId + ", departmentCode=" + departmentCode
            + ", departmentName=" + departmentName + ", memo=" + memo + ", userType=" + userType
            + ", otherInfo1=" + otherInfo1 + ", otherInfo2=" + otherInfo2 + ", otherInfo3=" + otherInfo3
            + ", otherInfo4=" + otherInfo4 + "]";
    }

}
