/*
 * Single-method hook that receives the current HTTP request and the SSOInfo for a login.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.client.SSOInfo;

import javax.servlet.http.HttpServletRequest;

public interface ILoginOK {
	public void afterLoginOK(HttpServletRequest request,SSOInfo ssoInfo);
}
