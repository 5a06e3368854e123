/*
 * createToken checks the app code against the configured apps, copies the request into an
 * SsoTokenInfo and passes it to TokenLogUtil under a new key. validateToken loads the record and
 * accepts it within a 30-minute idle window. It then copies the user fields into the response and
 * records which app codes have used the token. destroyToken logs the destruction and queues logout
 * notices to those apps. checkSessionTimeOut passes the timeout to the store and drops app records
 * for tokens the store no longer returns. All state is static.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.mdp.model.SsoTokenInfo;
import com.dalvonor.golden.inf.sso.model.AppConfigInfoItem;
import com.dalvonor.golden.inf.sso.util.CM;
import com.dalvonor.golden.inf.sso.util.TokenLogUtil;
import com.dalvonor.seashell.common.util.MD5Util;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSO中心，登录认证管理服务
 */
public class TokenService {

	private static Log log = LogFactory.getLog(TokenService.class);

	// token验证有效时间,session存活有效期(分钟)
	private static int timeoutMinutes = 30;

	// token 生成唯一码的种子
	private static long globalIndex = 0;
	/**
	 * Guards the increment of globalIndex in uuid.
	 */
	private static Object lock = new Object();
	// sso的系统编码,防ID重复,当前系统编码
	private static String SSO_SERVER_NAME = "sso1";

	/**
	 * When this is set and its map is non-null, app codes are checked against the map and logout
	 * notices are sent. When it is null, any app code is accepted and no notices go out.
	 */
	private static IAppInfoData appInfoData;

	// 记录sso对象涉及的应用
	private static final Map<String, Set<String>> tokenAppCodeMap = new ConcurrentHashMap<String, Set<String>>();

	// token 随机部分的来源
	private static final SecureRandom random = new SecureRandom();

	private static long serverId = 0;
	private static long serverNo = 0;
	private static char serverFlag = 'A';
	static {
		// Set once per class load: the start time in ms and a random number up to 999999. Every
		// key mixes in both.
		serverId = System.currentTimeMillis();
		serverNo = (long) (Math.random() * 1000000);

		int n = (int) (serverId % 20);
		// Adds the start time mod 20 to 'A', so the prefix is one of 'A' to 'T'. For example, a
		// time ending in 47 ms gives 7, which yields 'H'.
		serverFlag = (char) (serverFlag + n);
	}

	public static String createToken(CreateTokenRequestDto r) {

		log.debug("注册SSO登录信息：" + r);

		// A null request or an unknown app code returns the string none. A false result from
		// onCreateToken returns an empty string, so callers must check for both.
		if (r == null) {
			return "none";
		}
		// region 参数验证 appCode可以为系统缓存之一
		if (appInfoData != null) {
			Map<String, AppConfigInfoItem> m = appInfoData
					.getAppConfigInfoData();
			if (m != null) {
				if (m.get(r.getAppCode()) == null) {
					log.error("createToken:::appCode has not been setted!!!!!!!appCode="
							+ r.getAppCode());
					return "none";
				}
			}
		}
		// endregion
		SsoTokenInfo s = new SsoTokenInfo();
		s.setAppCode(r.getAppCode());// 应用编码
		s.setStatus("0");
		s.setUserIp(r.getUserIp());// 用户IP

		s.setExplorerType(r.getExplorerType()); // 客户Explorer类型

		s.setUserId(r.getUserId());
		s.setUserCode(r.getUserCode());
		s.setUserName(r.getUserName());

		s.setDepartmentId(r.getDepartmentId());
		s.setDepartmentCode(r.getDepartmentCode());
		s.setDepartmentName(r.getDepartmentName());

		s.setOrgId(r.getOrgId());
		s.setOrgCode(r.getOrgCode());
		s.setOrgName(r.getOrgName());

		s.setMemo(r.getMemo());

		s.setUserType(r.getUserType());
		s.setOtherInfo1(r.getOtherInfo1());
		s.setOtherInfo2(r.getOtherInfo2());
		s.setOtherInfo3(r.getOtherInfo3());
		s.setOtherInfo4(r.getOtherInfo4());

		String key = uuid();

		// The key is returned only if onCreateToken reports true for it.
		if (TokenLogUtil.onCreateToken(key, s)) {
			return key;
		}

		return "";
	}

	public static void addTokenToBuffer(String token, SsoTokenInfo s) {
		if (token == null || s == null) {
			return;
		}
		if (token.length() <= 4) {
			return;
		}

	}

	public static ValidateTokenResponseDto validateToken(
			ValidateTokenRequestDto r) {

		log.debug("验证SSO登录信息：" + r);

		ValidateTokenResponseDto response = new ValidateTokenResponseDto();

		// Every rejection returns a non-null response with valid set to false and an error code,
		// so callers can always read the code.
		if (r == null) {
			response.setValid(false);
			response.setErrorCode("01010004");

			return response;
		}
		if ((r.getToken() == null) || (r.getToken().trim().equals(""))) {
			response.setValid(false);// 验证token失败token为null;
			response.setErrorCode("01010004");

			return response;
		}

		// 应用编码
		if (r.getAppCode() == null || r.getAppCode().trim().equals("")) {
			response.setValid(false);// appCode cannot be null
			log.error("appCode cannot be null!!!!!!!!!");
			response.setErrorCode("01010004");

			return response;
		}
		// region 参数验证
		if (appInfoData != null) {
			Map<String, AppConfigInfoItem> m = appInfoData
					.getAppConfigInfoData();
			if (m != null) {
				if (m.get(r.getAppCode()) == null) {
					log.error("appCode has not been setted!!!!!!!appCode="
							+ r.getAppCode());
					response.setValid(false);// //验证token失败系统未登录;
					log.error("ValidateTokenResponseDto::appCode cannot be null!!!!!!!!!");

					response.setErrorCode("01010002");

					return response;
				}
			}
		}
		// endregion

		// 如果token不存在
		SsoTokenInfo s = findFromDB(r.getToken());
		if (s == null) {
			response.setValid(false);// 验证token失败系统未登录;
			response.setErrorCode("01010003");
			return response;
		}

		long ut = s.getUpdateTime();
		// Idle ms are compared with 30*60000 = 1800000. For example, 29 minutes gives 1740000,
		// which passes. 31 minutes gives 1860000, which fails with the same code as a missing
		// token.
		long outTime = System.currentTimeMillis() - ut;

		if (outTime <= timeoutMinutes * 60000) {
			// Restamps the loaded record. This time and the visit count are then handed to
			// onValidateToken.
			s.refreshUpdateTime();

			response.setValid(true);
			response.setToken(r.getToken());
			// 根据token查用户信息
			response.setUserId(s.getUserId());
			response.setUserCode(s.getUserCode());
			response.setUserName(s.getUserName());

			response.setDepartmentId(s.getDepartmentId());
			response.setDepartmentCode(s.getDepartmentCode());
			response.setDepartmentName(s.getDepartmentName());

			response.setOrgId(s.getOrgId());
			response.setOrgCode(s.getOrgCode());
			response.setOrgName(s.getOrgName());

			response.setMemo(s.getMemo());
			response.setErrorCode("0");

			// 扩展信息
			response.setUserType(s.getUserType());
			response.setOtherInfo1(s.getOtherInfo1());
			response.setOtherInfo2(s.getOtherInfo2());
			response.setOtherInfo3(s.getOtherInfo3());
			response.setOtherInfo4(s.getOtherInfo4());

			// 登陆日志记录
			s.addVisitCount();
			TokenLogUtil.onValidateToken(r.getToken(), s, "ok");

			// 记录访问的应用
			Set<String> set = tokenAppCodeMap.get(r.getToken());
			if (set == null) {
				set = ConcurrentHashMap.<String> newKeySet();
				set.add(r.getAppCode());
				// 另一应用同时放入了集合，则加入那个集合
				Set<String> old = tokenAppCodeMap.putIfAbsent(r.getToken(), set);
				if (old != null) {
					old.add(r.getAppCode());
				}
			} else {
				if (!set.contains(r.getAppCode())) {
					set.add(r.getAppCode());
				}
			}

		} else {
			response.setValid(false);// 验证token失败系统未登录;
			response.setErrorCode("01010003");
		}

		return response;
	}

	public static SsoTokenInfo findFromDB(String token) {
		return TokenLogUtil.findSsoTokenInfoFromDB(token);
	}

	/**
	 * 从数据库中删除token
	 * 
	 * @param r
	 */
	public static void destroyToken(DestroyTokenRequestDto r) {
		if (r == null) {
			return;
		}
		if (r.getToken() == null || r.getToken().trim().equals("")) {
			return;
		}

		log.debug("销毁SSO登录信息：" + r);

		if (r.getToken() == null) {
			return;
		}

		// The destruction is logged first. Logout notices go out only when appInfoData and its map
		// are set. The token's recorded app set is dropped either way.
		SsoTokenInfo s = findFromDB(r.getToken());
		if (s != null) {
			TokenLogUtil.onDestroyToken(r.getToken(), s);

			// 如果需要删除的话,通知所有应用
			if (appInfoData != null) {
				Map<String, AppConfigInfoItem> appMap = appInfoData
						.getAppConfigInfoData();

				if (appMap != null) {
					Set<String> set = tokenAppCodeMap.get(r.getToken());
					if (set != null && set.size() > 0) {
						// The set is copied to an array first, so entries added during the loop do
						// not change this pass.
						String[] appCodes = new String[set.size()];
						set.toArray(appCodes);

						for (int i = 0; i < appCodes.length; i++) {
							AppConfigInfoItem ac = appMap.get(appCodes[i]);
							if (ac != null) {
								// Apps without a logout URL are skipped. Each other app gets a
								// notice queued under its app code and sent by a worker thread.
								if (CM.stringIsNotEmpty(ac.getLogoutUrl())) {
									log.debug("destry remote session........"
											+ ac);
									// 调用应用通告接口,从缓存中删除sso
									DestroyRemoteSSOThread
											.destroyRemoteSSOBuffer(appCodes[i],
													r, ac.getLogoutUrl());
								}
							}
						}
					}

					if (set != null) {
						set.clear();
					}
				}
			}
		}
		tokenAppCodeMap.remove(r.getToken());
	}

	/**
	 * 刷新token的访问时间
	 * 
	 * @param r
	 */
	public static void refreshToken(RefreshTokenTimeRequestDto r) {
		if (r == null) {
			return;
		}
		if (r.getToken() == null || r.getToken().trim().equals("")) {
			return;
		}

		log.debug("刷新SSO登录信息：" + r);

		if (r.getToken() == null) {
			return;
		}

		SsoTokenInfo s = findFromDB(r.getToken());
		if (s != null) {
			// r.getVisitTimeSpan() must be non-null, because longValue is called on it.
			s.refreshUpdateTime(r.getVisitTimeSpan().longValue());
			s.addVisitCount();
			TokenLogUtil.onRefreshToken(r.getToken(), s);
		}
	}

	public static void checkSessionTimeOut() {
		// The timeout update runs first. The loop then drops app records for any token the store
		// no longer returns.
		TokenLogUtil.updateSessionTimeOutStatus(timeoutMinutes);
		// 已结束的token不再通知应用，去掉其记录的应用
		for (String token : tokenAppCodeMap.keySet()) {
			// Removing through the map during this loop is allowed, because ConcurrentHashMap key
			// iteration does not throw on concurrent change.
			if (findFromDB(token) == null) {
				tokenAppCodeMap.remove(token);
			}
		}
	}

	private static String uuid() {
		synchronized (lock) {
			globalIndex++;
		}
		// ID产生(本地毫秒,globalIndex,本机server编号,random数字)
		long time = System.currentTimeMillis();
		long rand = random.nextLong();

		StringBuffer sb = new StringBuffer();
		// Combines the counter, the current ms, the server id and number, the server name and a
		// SecureRandom long. The MD5Util digest of that string is uppercased and prefixed with
		// serverFlag.
		sb.append(globalIndex).append("!").append(time).append("#")
				.append(serverId).append(serverNo).append("@")
				.append(SSO_SERVER_NAME).append(rand);

		String uid = MD5Util.md5Hex(sb.toString()).toUpperCase();
		uid = serverFlag + uid;

		return uid;
	}

	public static IAppInfoData getAppInfoData() {
		return appInfoData;
	}

	public static void setAppInfoData(IAppInfoData appInfoData) {
		TokenService.appInfoData = appInfoData;
	}

}
