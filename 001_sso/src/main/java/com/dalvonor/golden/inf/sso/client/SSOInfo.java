/*
 * Read-only view of a signed-on user: the token, plus id, code and name for the user, organization
 * and department, and a memo.
 */
package com.dalvonor.golden.inf.sso.client;

public interface SSOInfo
{
    /**
     * sso令牌ID
     */
    public String getToken();

    public String getUserId();

    public String getUserCode();

    public String getUserName();

    public String getOrgId();

    public String getOrgCode();

    public String getOrgName();

    public String getDepartmentId();

    public String getDepartmentCode();

    public String getDepartmentName();

    public String getMemo();
}
