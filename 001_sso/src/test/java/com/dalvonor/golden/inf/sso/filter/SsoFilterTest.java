/*
 * Tests SsoFilter end to end. Each test builds a Spring web context that holds an SsoClientMdp
 * backed by the real token service, a proxy DataSource that answers the privilege queries with
 * fixed rows, and a DefaultVisitFilter. It then initialises the filter with app code "golden" and
 * extra init parameters. Tokens come from TokenService.createToken against the H2 token store
 * started once per class, and each request carries its token in the T99BILLCOM cookie. The result
 * of every request is reduced to "chain", a redirect URL, or the response body. Static switches
 * let tests change the user's features or make a query fail, and @After restores them.
 */
package com.dalvonor.golden.inf.sso.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvonor.golden.inf.sso.SsoTestSupport;
import com.dalvonor.golden.inf.sso.client.SSOInfo;
import com.dalvonor.golden.inf.sso.client.SsoClientMdp;
import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.service.SsoTokenServiceImpl;
import com.dalvonor.golden.inf.sso.service.ILoginOK;
import com.dalvonor.golden.inf.sso.service.SsoProperties;
import com.dalvonor.golden.inf.sso.service.TokenService;
import com.dalvonor.golden.inf.sso.util.SSOUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.h2.tools.SimpleResultSet;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class SsoFilterTest {

	/** default_url, url_str of the features that user 1001 holds (the START WITH/CONNECT BY query) */
	private static final String[][] USER_FEATURES = { { "/order/list.do", "/order/view.do;/report/*" },
			{ null, "/pay/query.do?method=query" } };
	/** every registered feature */
	private static final String[][] ALL_FEATURES = { { "/order/list.do", "/order/view.do;/report/*" },
			{ null, "/pay/query.do?method=query" }, { "/admin/users.do", null }, { "/admin/help.do", null },
			{ null, "/pay/query.do?method=refund" }, { "/report/daily.do", null } };

	/**
	 * Rows returned for the user's feature query; tests may swap this, and resetDatabase puts
	 * USER_FEATURES back.
	 */
	private static String[][] userFeatures = USER_FEATURES;
	/** a query that contains this text fails */
	private static String failingSql = "none";
	/**
	 * Connections handed out minus connections closed, counted across all tests; it must return to
	 * 0 once the filter has released everything.
	 */
	private static final AtomicInteger openConnections = new AtomicInteger();

	/**
	 * The filter creates this hook itself from its class name, so the static field is how the test
	 * sees the SSOInfo that the hook was given.
	 */
	public static class LoginRecorder implements ILoginOK {
		static SSOInfo last;

		public void afterLoginOK(HttpServletRequest request, SSOInfo ssoInfo) {
			last = ssoInfo;
		}
	}

	private MockServletContext servletContext;

	@BeforeClass
	public static void startCenter() throws Exception {
		// One token store, named "filter", serves every test in this class.
		SsoTestSupport.startTokenStore("filter");
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// A dynamic proxy that sends each call's method name and arguments to the lambda; calls
		// the lambda does not handle get null back, which suits void methods such as close.
		return (T) Proxy.newProxyInstance(SsoFilterTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer.apply(method.getName(), args));
	}

	@After
	public void resetDatabase() {
		userFeatures = USER_FEATURES;
		failingSql = "none";
	}

	/** Answers PrivilegeData's two queries with rows; no database here runs CONNECT BY. */
	private static DataSource privilegeDb() {
		return stub(DataSource.class, (m, a) -> {
			// Each getConnection call counts one open connection and gets its own closed flag, so
			// closing the same connection twice lowers the count only once.
			openConnections.incrementAndGet();
			AtomicBoolean closed = new AtomicBoolean();
			return stub(Connection.class, (cm, ca) -> {
				if (cm.equals("close") && !closed.getAndSet(true)) {
					openConnections.decrementAndGet();
				}
				if (!cm.equals("prepareStatement")) {
					return null;
				}
				String sql = (String) ca[0];
				// The rows are chosen when the statement is prepared: SQL containing "connect by"
				// is treated as the user's feature query, and any other SQL gets every registered
				// feature.
				String[][] rows = sql.contains("connect by") ? userFeatures : ALL_FEATURES;
				return stub(PreparedStatement.class, (pm, pa) -> {
					if (!pm.equals("executeQuery")) {
						return null;
					}
					// The failure is thrown at executeQuery, after the connection and statement
					// exist, so the code under test still has to close them on the error path.
					if (sql.contains(failingSql)) {
						throw new IllegalStateException("query failed: " + sql);
					}
					// Each query gets a fresh in-memory result set with the two columns the filter
					// reads; a null cell means that column is empty for that feature.
					SimpleResultSet rs = new SimpleResultSet();
					rs.addColumn("default_url", Types.VARCHAR, 200, 0);
					rs.addColumn("url_str", Types.VARCHAR, 200, 0);
					for (String[] row : rows) {
						rs.addRow((Object[]) row);
					}
					return rs;
				});
			});
		});
	}

	private SsoFilter filter(String... params) throws Exception {
		servletContext = new MockServletContext();
		// Names the bean that the filter looks up as its SSO client.
		servletContext.addInitParameter("ssoClientBean", "ssoClientMdp");
		StaticWebApplicationContext ctx = new StaticWebApplicationContext();
		ctx.setServletContext(servletContext);
		SsoClientMdp client = new SsoClientMdp();
		client.setSsoTokenService(new SsoTokenServiceImpl());
		ctx.getBeanFactory().registerSingleton("ssoClientMdp", client);
		ctx.getBeanFactory().registerSingleton("dataSource", privilegeDb());
		ctx.getBeanFactory().registerSingleton("visitFilter", new DefaultVisitFilter());
		ctx.refresh();
		// The root-context attribute is where Spring's web utilities look for the application
		// context, so this is how the filter finds its beans.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);

		MockFilterConfig config = new MockFilterConfig(servletContext);
		config.addInitParameter("appCode", "golden");
		config.addInitParameter("loginURL", "/login.jsp");
		// Extra init parameters come as name/value pairs, so the count must be even.
		for (int i = 0; i < params.length; i += 2) {
			config.addInitParameter(params[i], params[i + 1]);
		}
		SsoFilter f = new SsoFilter();
		f.init(config);
		return f;
	}

	private static String login(String userCode) {
		CreateTokenRequestDto r = new CreateTokenRequestDto();
		r.setAppCode("golden");
		r.setUserId("1001");
		r.setUserCode(userCode);
		// Creates a real token for user 1001 in application golden; each call yields a new token,
		// which later tests use to start a new login.
		return TokenService.createToken(r);
	}

	private MockHttpServletRequest request(String uri, String token) {
		// The URI includes the /golden context path, so login redirects come back as
		// /golden/login.jsp.
		MockHttpServletRequest req = new MockHttpServletRequest(servletContext, "GET", "/golden" + uri);
		req.setContextPath("/golden");
		if (token != null) {
			req.setCookies(new Cookie("T99BILLCOM", token));
		}
		return req;
	}

	/** the response's redirect, or "chain" when the request went on */
	private static String run(SsoFilter f, MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		f.doFilter(req, resp, chain);
		// The mock chain records a request only when the filter passed it on.
		if (chain.getRequest() != null) {
			return "chain";
		}
		// Without a redirect, the body is returned, which holds the access-denied page.
		return resp.getRedirectedUrl() != null ? resp.getRedirectedUrl() : resp.getContentAsString();
	}

	private static String get(SsoFilter f, MockHttpServletRequest req, String query) throws Exception {
		req.setQueryString(query);
		for (String pair : query.split("&")) {
			// Each pair must contain '=', and values are added as they are, without URL decoding.
			req.addParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return run(f, req);
	}

	@Test
	public void notFilterFilesPassWithoutToken() throws Exception {
		SsoFilter f = filter("notFilterFiles", "/cas, /public/*");
		assertEquals("chain", run(f, request("/public/css/a.css", null)));
		assertEquals("chain", run(f, request("/cas", null)));
		assertEquals("/golden/login.jsp", run(f, request("/public.jsp", null)));
	}

	@Test
	public void missingOrBadTokenRedirectsToLogin() throws Exception {
		SsoFilter f = filter();
		assertEquals("/golden/login.jsp", run(f, request("/order/list.do", null)));
		// Both a lowercase value and a well-formed but unknown token are expected to send the user
		// to the login page.
		assertEquals("/golden/login.jsp", run(f, request("/order/list.do", "lowercase-token")));
		assertEquals("/golden/login.jsp", run(f, request("/order/list.do", "UNKNOWNTOKEN")));
	}

	@Test
	public void goodLoginStoresSsoInfoAndRunsHooks() throws Exception {
		// "no" turns the privilege check off, so /admin/users.do passes here although user 1001
		// does not hold it.
		SsoFilter f = filter("usePrivilege", "no", "afterLoginOKClass", LoginRecorder.class.getName(),
				"visitFilterBeanName", "visitFilter");
		String token = login("zhangsan");
		MockHttpServletRequest req = request("/admin/users.do", token);
		req.addParameter("defaultUrlId", "7");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		f.doFilter(req, resp, chain);

		assertNotNull(chain.getRequest());
		SSOInfo info = SSOUtil.getSSOInfo(req);
		assertEquals("zhangsan", info.getUserCode());
		// The same SSOInfo object is expected in the session under this attribute name and in the
		// login hook.
		assertSame(info, req.getSession().getAttribute("SSO_INFO_NAME@99bill.com"));
		assertSame(info, LoginRecorder.last);
		// The defaultUrlId parameter is expected to come back as the urlId cookie.
		assertEquals("7", resp.getCookie("urlId").getValue());
	}

	@Test
	public void timedOutTokenGoesBackToTheRememberedUrl() throws Exception {
		final SsoFilter f = filter("usePrivilege", "false");
		final String token = login("zhangsan");
		// A request marked ssoFlag=defaultUrl is expected to make the filter remember its full URL
		// for this token.
		assertEquals("chain", get(f, request("/order/list.do", token), "ssoFlag=defaultUrl"));

		DestroyTokenRequestDto d = new DestroyTokenRequestDto();
		d.setToken(token);
		TokenService.destroyToken(d);
		String expected = "/golden/login.jsp?cmd=gotoDefault&dfUrl="
				+ URLEncoder.encode("http://localhost/golden/order/list.do?ssoFlag=defaultUrl", "UTF-8");
		// After the token ends, a later request should redirect to login with cmd=gotoDefault and
		// the remembered URL, URL-encoded, as dfUrl. The test polls because the end may become
		// visible only after background work.
		SsoTestSupport.waitFor("the ended token", () -> expected.equals(run(f, request("/order/view.do", token))));
	}

	@Test
	public void privilegeFromTheUsersFeatures() throws Exception {
		SsoFilter f = filter();
		String token = login("zhangsan");
		// /order/list.do is the user's default_url, and /order/view.do is one of the ';'-separated
		// entries in url_str.
		assertEquals("chain", run(f, request("/order/list.do", token)));
		assertEquals("chain", run(f, request("/order/view.do", token)));
		// /admin/users.do is registered but not held by the user, so it is denied, while a URL no
		// feature lists passes.
		assertTrue(run(f, request("/admin/users.do", token)).contains("<h1>Access Denied</h1>"));
		assertEquals("unregistered", "chain", run(f, request("/other/page.do", token)));
	}

	@Test
	public void checkUrlRules() throws Exception {
		SsoFilter f = filter();
		String token = login("zhangsan");
		assertEquals("chain", run(f, request("/report/daily.do", token)));
		// The held entry "/pay/query.do?method=query" matches when the request's method parameter
		// is query, even with other parameters present; method=refund belongs to a feature the
		// user lacks.
		assertEquals("chain", get(f, request("/pay/query.do", token), "method=query&id=5"));
		assertTrue(get(f, request("/pay/query.do", token), "method=refund").contains("Access Denied"));
		MockHttpServletRequest post = request("/pay/query.do", token);
		post.addParameter("method", "query");
		assertEquals("method parameter", "chain", run(f, post));
		// Paths under /common/ and /error/ are expected to pass whatever follows them.
		assertEquals("chain", run(f, request("/common/admin/users.do", token)));
		assertEquals("chain", run(f, request("/error/admin/users.do", token)));
		MockHttpServletRequest root = new MockHttpServletRequest(servletContext, "GET", "/report/daily.do");
		root.setCookies(new Cookie("T99BILLCOM", token));
		assertEquals("wildcard at the start of the path", "chain", run(f, root));
	}

	@Test
	public void revokedRightsEndAtTheNextLogin() throws Exception {
		SsoFilter f = filter();
		assertEquals("chain", run(f, request("/order/list.do", login("zhangsan"))));
		// With no feature rows left, the next login must be denied, which shows that features are
		// read again for each new login.
		userFeatures = new String[0][];
		assertTrue(run(f, request("/order/list.do", login("zhangsan"))).contains("Access Denied"));
	}

	@Test
	public void failedQueriesKeepTheRegisteredUrlsAndReleaseConnections() throws Exception {
		SsoFilter f = filter();
		assertEquals("chain", run(f, request("/order/list.do", login("zhangsan"))));
		// This fragment matches only the failing query; the expected denial shows that the
		// registered URLs read before the failure are kept.
		failingSql = "t_feature ff where";
		assertTrue(run(f, request("/admin/users.do", login("zhangsan"))).contains("Access Denied"));
		// A failing intra_visit_log query during a request that carries ssoMenuCode must not stop
		// the request.
		failingSql = "intra_visit_log";
		assertEquals("chain", get(f, request("/order/list.do", login("zhangsan")), "ssoMenuCode=m1"));
		// Every connection opened in this test, including those on failing paths, must have been
		// closed.
		assertEquals(0, openConnections.get());
	}

	@Test(expected = ServletException.class)
	public void initFailsWithoutTheApplicationContext() throws Exception {
		MockServletContext noSpring = new MockServletContext();
		noSpring.addInitParameter("ssoClientBean", "ssoClientHttp");
		// Without a root application context in the servlet context, init must fail with
		// ServletException.
		new SsoFilter().init(new MockFilterConfig(noSpring));
	}

	@Test
	public void adminAndDefaultPrivilegesSkipTheCheck() throws Exception {
		// A URL that matches defaultPrivileges is allowed without being held, while other URLs are
		// still checked.
		SsoFilter f = filter("defaultPrivileges", "/admin/help*");
		String token = login("zhangsan");
		assertEquals("chain", run(f, request("/admin/help.do", token)));
		assertTrue(run(f, request("/admin/users.do", token)).contains("Access Denied"));
		// A login with user code "admin" passes the same URL that was denied to zhangsan.
		assertEquals("chain", run(f, request("/admin/users.do", login("admin"))));
	}

	@Test
	public void intraSettingsComeFromCasProperty() throws Exception {
		File props = File.createTempFile("sso", ".properties");
		props.deleteOnExit();
		try (FileWriter w = new FileWriter(props)) {
			w.write("sso.casUrl=http://localhost:1/cas\nsso.ssoLoginUrl=https://portal.example/login\n");
		}
		try {
			// With isIntra set, the filter reads the CAS URL and the login URL from the properties
			// file at the given URI, and a request without a token is redirected to that login URL
			// without the context path.
			SsoFilter f = filter("isIntra", "true", "casProperty", props.toURI().toString());
			assertEquals("http://localhost:1/cas", SsoProperties.getCasUrl());
			assertEquals("https://portal.example/login", run(f, request("/order/list.do", null)));
		} finally {
			// SsoProperties holds these values in static state that survives this test, so they
			// are cleared even when the test fails.
			new SsoProperties().setSsoLoginUrl(null);
			new SsoProperties().setCasUrl(null);
		}
		assertNull(SsoProperties.getSsoLoginUrl());
	}
}
