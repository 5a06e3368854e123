/*
 * Batches token activity. refreshSSOTime records each token's latest visit in a shared static map
 * and starts one background thread. That thread sleeps 90 seconds, then copies and clears the map
 * under the same lock and sends each entry through IssoClient.refreshTokenTime. The static isRun
 * flag stops a second thread from starting while one is pending; once the flag drops after the
 * sleep, the next call starts a new thread.
 */
package com.dalvonor.golden.inf.sso.client;

import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RefreshSSOThread extends Thread {
	/**
	 * Keyed by token, so repeated visits within one batch give a single entry; guarded by lock.
	 */
	static Map<String, RefreshTokenTimeRequestDto> ssoMap = new HashMap<String, RefreshTokenTimeRequestDto>();
	static Object lock = new Object();
	static boolean isRun = false;
	static final long waitTime = 90000L;
	private IssoClient ssoClient;

	public RefreshSSOThread(IssoClient ssoClient) {
		this.ssoClient = ssoClient;
	}

	public void run() {
		isRun = true;

		/**
		 * 睡眠制定时间，以便缓存更多的SSO Token
		 */
		try {
			Thread.sleep(waitTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		isRun = false;

		/**
		 * 取出缓存的TOKEN并清空缓存
		 */
		Map<String, RefreshTokenTimeRequestDto> sm = new HashMap<String, RefreshTokenTimeRequestDto>();
		synchronized (lock) {
			sm.putAll(ssoMap);
			ssoMap.clear();
		}

		Iterator<RefreshTokenTimeRequestDto> it = sm.values().iterator();
		while (it.hasNext()) {
			RefreshTokenTimeRequestDto r = it.next();
			try {
				/**
				 * 计算距最近一次访问的时间间隔，提交到服务器上，以便计算TimeOut
				 */
				long timeSpan = System.currentTimeMillis()
						- r.getVisitTimeSpan();
				// Turns the stored last-visit time into elapsed milliseconds: a visit at 1,000
				// that is sent at 91,000 becomes 90,000.
				r.setVisitTimeSpan(new Long(timeSpan));
				ssoClient.refreshTokenTime(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sm.clear();
	}

	public static void refreshSSOTime(IssoClient ssoClient,
			HttpServletRequest request, String token, String appCode) {
		if (token == null)
			return;

		/**
		 * 先保存到ssoMap里面，由刷新线程统一提交之后清空，以便减少数据量
		 */

		synchronized (lock) {
			RefreshTokenTimeRequestDto rtr = ssoMap.get(token);
			/**
			 * 如果ssoMap里面没有这个TOKEN，则分配空间，记录来自request解析的
			 * User-Agent和Host 如果ssoMap里面已经存在这个TOKEN，则更新最近一次访问时间
			 */
			if (rtr == null) {
				String explorerType = request.getHeader("user-agent");
				String userIp = request.getRemoteHost();
				RefreshTokenTimeRequestDto r = new RefreshTokenTimeRequestDto();
				r.setAppCode(appCode);
				r.setUserIp(userIp);
				r.setExplorerType(explorerType);
				r.setToken(token);
				r.setVisitTimeSpan(new Long(System.currentTimeMillis()));
				ssoMap.put(token, r);
			} else {
				// An existing entry keeps its first app code, IP and user-agent; only the visit
				// time moves.
				rtr.setVisitTimeSpan(new Long(System.currentTimeMillis()));
			}
		}

		/**
		 * 未启动独立线程，则继续启动
		 */
		synchronized (lock) {
			if (isRun == false) {
				isRun = true; // 线程启动前置位，并发请求不再启动线程
				RefreshSSOThread t = new RefreshSSOThread(ssoClient);
				t.start();
			}
		}
	}
}
