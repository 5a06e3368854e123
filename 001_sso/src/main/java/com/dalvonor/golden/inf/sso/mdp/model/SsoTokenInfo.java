/*
 * One token record as the center keeps it: the token's application, status, the client's IP and
 * browser, the user, organisation and department fields, a visit count and a last-access time.
 * SsoTokenLog writes these fields to sso_token_log in its COLUMNS order and reads them back in
 * that order. Visits are recorded through addVisitCount together with one of the refreshUpdateTime
 * variants, and SsoTokenLog then persists the count and the time.
 */
package com.dalvonor.golden.inf.sso.mdp.model;

import java.io.Serializable;

/**
 * SSO中心保存的token记录
 *
 */
public class SsoTokenInfo implements Serializable {
    
    private static final long serialVersionUID = 8190452716650329914L;
    
    private String appCode;
    /**
     * SsoTokenLog treats "0" as valid and "1" as ended; it reads only "0" rows back, and the
     * timeout sweep and destroy set "1".
     */
    private String status;
    private String userIp;
    private String explorerType;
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
     * Starts at 0 and is raised only by addVisitCount or replaced by setVisitCount; it is written
     * to visit_count on create, validate and refresh.
     */
    private int visitCount;
    /**
     * Epoch milliseconds. It starts at the construction time and is compared with the timeout
     * cutoff in SsoTokenLog.updateSessionTimeOutStatus.
     */
    private long updateTime = System.currentTimeMillis();

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public int getVisitCount() {
        return visitCount;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 刷新最近访问时间为当前时间
     */
    public void refreshUpdateTime() {
        // Marks a visit happening now.
        this.updateTime = System.currentTimeMillis();
    }

    /**
     * 最近访问时间为当前时间减去距最近一次访问的间隔(毫秒)
     */
    public void refreshUpdateTime(long visitTimeSpan) {
        // Backdates the access to when the visit really happened: with the clock at 1,000,000 and
        // a span of 2,000, updateTime becomes 998,000. A negative span would put it in the future.
        this.updateTime = System.currentTimeMillis() - visitTimeSpan;
    }

    public void addVisitCount() {
        // Plain int increment with no locking, so concurrent calls on one instance can lose
        // counts.
        this.visitCount++;
    }

}
