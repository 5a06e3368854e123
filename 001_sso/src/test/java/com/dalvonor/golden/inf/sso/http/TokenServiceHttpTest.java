/*
 * Runs the SSO center's HTTP command servlet and the application's logout servlet in one Jetty
 * server, then drives them through SsoClientHttp the way a browser-facing application would. Both
 * tests share the token store, the server and its port, which the class setup creates once. The
 * first test follows one token through register, validate, refresh and destroy, and checks the
 * rows and counters each step leaves. The second test registers an application whose logout URL is
 * the server's own /ssoLogout, so destroying a token at the center must clear that application's
 * buffered token and local session.
 */
package com.dalvonor.golden.inf.sso.http;

import static com.dalvonor.golden.inf.sso.SsoTestSupport.execute;
import static com.dalvonor.golden.inf.sso.SsoTestSupport.queryString;
import static com.dalvonor.golden.inf.sso.SsoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvonor.golden.inf.sso.SsoTestSupport;
import com.dalvonor.golden.inf.sso.client.SsoClientHttp;
import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.model.AppConfigInfoItem;
import com.dalvonor.golden.inf.sso.service.AppInfoData;
import com.dalvonor.golden.inf.sso.service.ClientTokenService;
import com.dalvonor.golden.inf.sso.service.SsoProperties;
import com.dalvonor.golden.inf.sso.service.TokenService;
import com.dalvonor.golden.inf.sso.session.SessionService;
import com.dalvonor.golden.inf.sso.util.SSOUtil;
import com.dalvonor.golden.inf.sso.util.Statistics;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The SSO center's HTTP command interface in Jetty, driven by SsoClientHttp; the application's
 * logout receiver runs beside it.
 */
public class TokenServiceHttpTest {

	/**
	 * Started once for the class and stopped after it; every test talks to this one instance.
	 */
	private static Server server;
	/**
	 * Root URL of the running server, with its actual port, used for the CAS URL and the logout
	 * URL.
	 */
	private static String base;
	/**
	 * Kept so the first test can wait until the client has closed all its connections.
	 */
	private static ServerConnector connector;
	private static DataSource ds;
	/**
	 * The HTTP client under test; it reaches the center through the CAS URL set in start().
	 */
	private final SsoClientHttp client = new SsoClientHttp();

	@BeforeClass
	public static void start() throws Exception {
		ds = SsoTestSupport.startTokenStore("tokenhttp");
		// Port 0 makes the operating system choose a free port, so the real port is read back from
		// the connector once the server has started.
		server = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(TokenServiceHttp.class, "/cas");
		ctx.addServlet(ClientTokenServiceHttp.class, "/ssoLogout");
		server.setHandler(ctx);
		server.start();
		connector = (ServerConnector) server.getConnectors()[0];
		base = "http://localhost:" + connector.getLocalPort();
		// Runs last because the URL must carry the port, which is known only after server.start().
		new SsoProperties().setCasUrl(base + "/cas");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Builds the browser-side request the client forwards; its user agent and remote host should
	 * reappear in the token log row.
	 */
	private static MockHttpServletRequest browser() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/golden/index.jsp");
		req.setContextPath("/golden");
		req.addHeader("user-agent", "TestBrowser/1.0");
		req.setRemoteHost("client.example");
		return req;
	}

	private String register() {
		CreateTokenRequestDto r = new CreateTokenRequestDto();
		r.setAppCode("golden");
		r.setUserId("1001");
		r.setUserCode("zhangsan");
		r.setUserName("张三");
		r.setOtherInfo4("x4");
		return client.registerSSO(browser(), r);
	}

	@Test
	public void commandInterface() throws Exception {
		final String token = register();
		// Besides the token's format, the token log row must hold the browser's user agent and
		// host, both taken from the mock request.
		assertTrue(SSOUtil.isValidateToken(token));
		assertEquals("TestBrowser/1.0",
				queryString(ds, "select explorer_type from sso_token_log where token=?", token));
		assertEquals("client.example", queryString(ds, "select user_ip from sso_token_log where token=?", token));

		ValidateTokenResponseDto rt = client.validateSSO(browser(), token, "golden");
		assertTrue(rt.isValid());
		assertEquals("0", rt.getErrorCode());
		assertEquals(token, rt.getToken());
		assertEquals("张三", rt.getUserName());
		assertEquals("x4", rt.getOtherInfo4());

		// A rejected token must not raise the validation counter, so the count is read before the
		// bad call and compared after it.
		long validations = Statistics.getValidateCnt();
		assertEquals("01010001", client.validateSSO(browser(), "bad-token", "golden").getErrorCode());
		assertEquals(validations, Statistics.getValidateCnt());

		// Sets the token's last update 31 minutes back, so the refresh below has to revive an idle
		// token and not destroy it.
		execute(ds, "update sso_token_log set update_time=? where token=?",
				System.currentTimeMillis() - 31 * 60000L, token);
		RefreshTokenTimeRequestDto r = new RefreshTokenTimeRequestDto();
		r.setAppCode("golden");
		r.setToken(token);
		r.setVisitTimeSpan(1000L);
		long destroys = Statistics.getDestroyCnt();
		client.refreshTokenTime(r);
		assertEquals(destroys, Statistics.getDestroyCnt());
		// Polled, since the refresh may take effect after refreshTokenTime returns.
		waitFor("refreshed token to validate", () -> client.validateSSO(browser(), token, "golden").isValid());

		client.destroySSO(browser(), token, "golden");
		waitFor("destroyed token to fail",
				() -> "01010003".equals(client.validateSSO(browser(), token, "golden").getErrorCode()));
		// Waits until the server has no open connections, so the plain GET below does not share a
		// connection with the client's earlier calls.
		waitFor("the client's connections to close", () -> connector.getConnectedEndPoints().isEmpty());

		// A bare GET to /cas carries no command, and the servlet answers with its GET banner text.
		try (InputStream in = new URL(base + "/cas").openStream()) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("CAS SERVLET, using the GET method"));
		}
	}

	@Test
	public void destroyNotifiesTheApplications() throws Exception {
		// The registry maps "golden" to an application whose logout URL is this server's
		// /ssoLogout, so the center's logout notice stays in-process.
		AppConfigInfoItem app = new AppConfigInfoItem();
		app.setLogoutUrl(base + "/ssoLogout");
		AppInfoData registry = new AppInfoData();
		registry.setAppConfigInfoData(Collections.singletonMap("golden", app));
		TokenService.setAppInfoData(registry);

		final String token = register();
		// Stores the token on the application side and gives it a session attribute, so the notice
		// has something to remove from both.
		ClientTokenService.bufferTokenInfo(token, client.validateSSO(browser(), token, "golden"));
		SessionService.getLocalSession(token).setAttribute("cart", "3 items");
		final ValidateTokenRequestDto buffered = new ValidateTokenRequestDto();
		buffered.setToken(token);

		client.destroySSO(browser(), token, "golden");
		// The notice arrives after destroySSO returns, so the test polls until the buffer no
		// longer knows the token.
		waitFor("the logout notice", () -> ClientTokenService.validateTokenFromBuffer(buffered) == null);
		assertEquals(null, SessionService.getLocalSession(token).getAttribute("cart"));
		// Resets the shared static registry so later tests do not inherit this logout URL.
		TokenService.setAppInfoData(null);
	}
}
