/*
 * Instance wrapper that forwards to TokenService's static timeout sweep.
 */
package com.dalvonor.golden.inf.sso.service;

public class SessionTimeOutService {

	public void checkSessionTimeOut(){
		TokenService.checkSessionTimeOut();
	}
}
