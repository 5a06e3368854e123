/*
 * Contract for persisting token events and reading a stored token back by its key. The timeout
 * update receives an idle limit in minutes.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.mdp.model.SsoTokenInfo;

/**
 * 接口设计：SsoTokenLog
 *
 */
public interface ITokenLog {
	
	public void onCreateToken(String token,SsoTokenInfo tokenInfo);
	
	public void onValidateToken(String token, SsoTokenInfo tokenInfo,String validInfo);
	
	public void onRefreshToken(String token, SsoTokenInfo tokenInfo);
	
	public void onDestroyToken(String token, SsoTokenInfo tokenInfo);
	
	public SsoTokenInfo findSsoTokenInfoFromDB(String token);
	
	public void updateSessionTimeOutStatus(int timeoutMinutes);
}
