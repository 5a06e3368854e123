/*
 * Drives SsoTokenServiceImpl directly against a test token store, with no HTTP in between. Tests
 * age tokens by writing update_time straight into sso_token_log, then check the error codes
 * validation returns, the status the timeout sweeps set and the counters in Statistics. The
 * application registry in TokenService is static, so it is cleared after every test. Some effects,
 * such as the visit count, appear later, and the tests poll for them.
 */
package com.dalvonor.golden.inf.sso.service;

import static com.dalvonor.golden.inf.sso.SsoTestSupport.execute;
import static com.dalvonor.golden.inf.sso.SsoTestSupport.queryString;
import static com.dalvonor.golden.inf.sso.SsoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvonor.golden.inf.sso.SsoTestSupport;
import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.mdp.service.SsoTokenServiceImpl;
import com.dalvonor.golden.inf.sso.model.AppConfigInfoItem;
import com.dalvonor.golden.inf.sso.util.SSOUtil;
import com.dalvonor.golden.inf.sso.util.Statistics;
import com.dalvonor.golden.inf.sso.util.TokenLogUtil;

import java.util.Collections;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TokenServiceTest {

	private static DataSource ds;
	/**
	 * The token center is created anew for each test, but the store, the registry and the counters
	 * it uses are shared.
	 */
	private final SsoTokenServiceImpl center = new SsoTokenServiceImpl();

	@BeforeClass
	public static void startStore() throws Exception {
		ds = SsoTestSupport.startTokenStore("tokenservice");
	}

	@After
	public void clearRegistry() {
		TokenService.setAppInfoData(null);
	}

	private String create(String appCode) {
		CreateTokenRequestDto r = new CreateTokenRequestDto();
		r.setAppCode(appCode);
		r.setUserId("1001");
		r.setUserCode("zhangsan");
		r.setUserName("张三");
		r.setOrgName("总部");
		r.setOtherInfo4("x4");
		return center.createToken(r);
	}

	private ValidateTokenResponseDto validate(String appCode, String token) {
		ValidateTokenRequestDto r = new ValidateTokenRequestDto();
		r.setAppCode(appCode);
		r.setToken(token);
		return center.validateToken(r);
	}

	/**
	 * Moves update_time back by the given minutes; for example 31 gives now minus 1,860,000 ms.
	 */
	private void makeIdle(String token, int minutes) throws Exception {
		execute(ds, "update sso_token_log set update_time=? where token=?",
				System.currentTimeMillis() - minutes * 60000L, token);
	}

	@Test
	public void tokenLife() throws Exception {
		long created = Statistics.getCreateCnt();
		final String token = create("golden");
		assertTrue(SSOUtil.isValidateToken(token));
		// Each successful create adds exactly one to the create counter.
		assertEquals(created + 1, Statistics.getCreateCnt());

		ValidateTokenResponseDto rt = validate("golden", token);
		assertTrue(rt.isValid());
		assertEquals("0", rt.getErrorCode());
		assertEquals(token, rt.getToken());
		assertEquals("zhangsan", rt.getUserCode());
		assertEquals("张三", rt.getUserName());
		assertEquals("总部", rt.getOrgName());
		assertEquals("x4", rt.getOtherInfo4());
		// The visit count is written after validateToken returns, so it is polled.
		waitFor("visit count", () -> "1".equals(queryString(ds,
				"select visit_count from sso_token_log where token=?", token)));

		DestroyTokenRequestDto d = new DestroyTokenRequestDto();
		d.setAppCode("golden");
		d.setToken(token);
		center.destroyToken(d);
		waitFor("destroyed token to fail", () -> "01010003".equals(validate("golden", token).getErrorCode()));
	}

	@Test
	public void validateErrorCodes() {
		// A null or blank token and a null app code all give the same error code, which differs
		// from the one for an unknown token.
		assertEquals("01010004", validate("golden", null).getErrorCode());
		assertEquals("01010004", validate("golden", " ").getErrorCode());
		String token = create("golden");
		assertEquals("01010004", validate(null, token).getErrorCode());
		assertEquals("01010003", validate("golden", "UNKNOWNTOKEN").getErrorCode());

		AppInfoData registry = new AppInfoData();
		registry.setAppConfigInfoData(Collections.singletonMap("golden", new AppConfigInfoItem()));
		// Once a registry is present only listed apps are accepted: "other" fails to validate and
		// gets "none" from createToken, while "golden" still works.
		TokenService.setAppInfoData(registry);
		assertEquals("01010002", validate("other", token).getErrorCode());
		assertFalse(validate("other", token).isValid());
		assertEquals("none", create("other"));
		assertTrue(validate("golden", token).isValid());
	}

	@Test
	public void idleTokensEnd() throws Exception {
		final String idle = create("golden");
		makeIdle(idle, 31);
		// 31 idle minutes are enough for validation to reject the token, and the session timeout
		// sweep then stores status "1" for it.
		assertEquals("01010003", validate("golden", idle).getErrorCode());
		new SessionTimeOutService().checkSessionTimeOut();
		assertEquals("1", queryString(ds, "select status from sso_token_log where token=?", idle));

		String old = create("golden");
		// 25 days, written as minutes: 25 × 24 × 60 = 36,000.
		makeIdle(old, 25 * 24 * 60);
		assertEquals("idle 25 days", "01010003", validate("golden", old).getErrorCode());

		final String visited = create("golden");
		makeIdle(visited, 31);
		RefreshTokenTimeRequestDto r = new RefreshTokenTimeRequestDto();
		r.setAppCode("golden");
		r.setToken(visited);
		r.setVisitTimeSpan(1000L);
		// A refresh with a visit time span brings the idle token back, and the later sweep leaves
		// its status at "0".
		center.refreshTokenTime(r);
		waitFor("refreshed token to validate", () -> validate("golden", visited).isValid());
		TokenService.checkSessionTimeOut();
		assertEquals("0", queryString(ds, "select status from sso_token_log where token=?", visited));
	}

	@Test
	public void failedStoreGivesNoToken() throws Exception {
		// An in-memory H2 database in Oracle mode with no tables, so inserting the token row
		// fails; DB_CLOSE_DELAY=-1 keeps the database open between connections.
		JdbcDataSource empty = new JdbcDataSource();
		empty.setURL("jdbc:h2:mem:notable;MODE=Oracle;DB_CLOSE_DELAY=-1");
		SsoTokenLog tokenLog = new SsoTokenLog();
		tokenLog.setDataSource(empty);
		TokenLogUtil.setTokenLog(tokenLog);
		try {
			// When the store fails, createToken returns an empty string, not a token.
			assertEquals("", create("golden"));
		} finally {
			// Points the same token log back at the real store, since TokenLogUtil now holds this
			// instance for the tests that follow.
			tokenLog.setDataSource(ds);
		}
	}
}
