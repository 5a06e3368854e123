/*
 * Keeps a local cache of validated token responses keyed by token, with a sliding 10-minute idle
 * expiry. bufferTokenInfo stamps an entry and stores it. validateTokenFromBuffer returns the entry
 * and restamps it while it is fresh, or evicts it once stale. destroyTokenFromBuffer removes an
 * entry, and checkSessionTimeOut sweeps out stale ones; the periodic cleanup task calls the sweep.
 * All state is static and shared across threads through a concurrent map.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSO客服端，登录认证中心服务
 */
public class ClientTokenService {

	private static Log log = LogFactory
			.getLog(ClientTokenService.class);

	// token 在本地的缓冲
	private static final Map<String, ValidateTokenResponseDto> tokenBufMap = new ConcurrentHashMap<String, ValidateTokenResponseDto>();
	/**
	 * Idle limit in minutes. The code compares it in milliseconds as timeoutMinutes*60000, which
	 * is 600000 ms.
	 */
	private static int timeoutMinutes = 10;
	
	public static void bufferTokenInfo(String token,ValidateTokenResponseDto tokenInfo){
		// 本地缓冲token sso信息
		if( tokenInfo != null ){
			// Stamping before the put starts a new entry's window now. A null info is not stored.
			tokenInfo.refreshUpdateTime();
			tokenBufMap.put(token, tokenInfo);	
		}
		log.debug("缓存SSO信息bufferTokenInfo："+ tokenInfo);
	}

	/**
	 * 从本地缓存中验证token的有效性
	 * 
	 * @param r
	 * @return
	 */
	public static ValidateTokenResponseDto validateTokenFromBuffer(
			ValidateTokenRequestDto r) {

		log.debug("验证SSO信息：validateTokenFromBuffer" + r);

		if (r == null || r.getToken() == null
				|| r.getToken().trim().equals("")) {
			return null;
		}


		ValidateTokenResponseDto response = tokenBufMap.get(r.getToken());
		if (response == null) {
			return null;
		}

		long ut = response.getUpdateTime();
		// Milliseconds since the entry was last used. For example, a last use 9 minutes ago gives
		// 540000, which is within 600000, so the entry is restamped and marked valid. A last use
		// 11 minutes ago gives 660000, so the entry is removed and null is returned.
		int outTime = (int) (System.currentTimeMillis() - ut);

		if (outTime <= timeoutMinutes * 60000) {
			// Each successful lookup extends the window, so an entry expires only after 10 minutes
			// without lookups.
			response.refreshUpdateTime();
			response.setValid(true);
		} else {
			tokenBufMap.remove(r.getToken());
			response = null;
		}

		return response;
	}

	/**
	 * 从本地缓存中删除token
	 * 
	 * @param r
	 */
	public static void destroyTokenFromBuffer(DestroyTokenRequestDto r) {
		if (r == null) {
			return;
		}
		if (r.getToken() == null || r.getToken().trim().equals("")) {
			return;
		}

		log.debug("销毁SSO登录信息：destroyTokenFromBuffer" + r);

		if (r.getToken() == null) {
			return;
		}

		ValidateTokenResponseDto s = tokenBufMap.get(r.getToken());
		if (s != null) {
			tokenBufMap.remove(r.getToken());
		}
	}

	public static int getTotalBufferedSSOCount() {
		return tokenBufMap.size();
	}

	public static void checkSessionTimeOut() {
		log.info("start checkSessionTimeOut.........time=" + new Date());

		Set<Map.Entry<String, ValidateTokenResponseDto>> s = tokenBufMap
				.entrySet();
		Iterator<Map.Entry<String, ValidateTokenResponseDto>> it = s.iterator();
		int cnt = 0;
		while (it.hasNext()) {
			Map.Entry<String, ValidateTokenResponseDto> en = it.next();
			ValidateTokenResponseDto s1 = en.getValue();
			if (s1 == null) {
				continue;
			}

			long ut = s1.getUpdateTime();
			int outTime = (int) (System.currentTimeMillis() - ut);

			String token = en.getKey();

			if (outTime > timeoutMinutes * 60000) {
				tokenBufMap.remove(token);
				cnt++;
			}
		}
		log.info("end checkSessionTimeOut.........timeoutSessions=" + cnt + "  time=" + new Date());
	}
	
}
