/*
 * Decides whether a user may visit a URL and names the denial page.
 */
package com.dalvonor.golden.inf.sso.filter;

public interface IPrivilegeFilter {

	public boolean hasPrivilege(String userId, String visitUrl);
	
	public String getAccessDeniedPage();
}
