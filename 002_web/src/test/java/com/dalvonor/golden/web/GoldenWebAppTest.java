/*
 * Starts the whole web application from src/main/webapp in Jetty, with annotation scanning on, so
 * web.xml and the Spring XML are wired as they would be deployed. A wrapper handler counts
 * requests to /golden/cas, which shows when the application asks the center and when it answers
 * from its local token buffer. Tests sign in by posting commands to /cas, call pages with the
 * token cookie, and read visit counts through the application's own dataSource bean. Logout is
 * asynchronous, so the last step polls until the page redirects again.
 */
package com.dalvonor.golden.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web application as its web.xml and Spring XML join it, in Jetty on a free port.
 */
public class GoldenWebAppTest {

	private static Server server;
	private static WebAppContext webapp;
	private static String base;
	/**
	 * Counts requests to /golden/cas that pass through the counting handler; tests compare it
	 * before and after a page request.
	 */
	private static final AtomicInteger casRequests = new AtomicInteger();

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Opens and closes a socket on port 0 just to learn a free port number, which the server
		// and the system property both need before startup.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// the Spring XML points the center's URLs at this port
		System.setProperty("jetty.http.port", String.valueOf(port));
		server = new Server(port);
		// Adds annotation scanning ahead of the jetty-web.xml step, so annotated classes in the
		// webapp are registered.
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		webapp = new WebAppContext("src/main/webapp", "/golden");
		// Makes the webapp load classes from the test classpath first.
		webapp.setParentLoaderPriority(true);
		HandlerWrapper counter = new HandlerWrapper() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
				// Counts only requests for exactly /golden/cas, then passes every request on to
				// the webapp unchanged.
				if ("/golden/cas".equals(target)) {
					casRequests.incrementAndGet();
				}
				super.handle(target, baseRequest, request, response);
			}
		};
		counter.setHandler(webapp);
		server.setHandler(counter);
		server.start();
		base = "http://localhost:" + port + "/golden";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a test can see the 302 and its Location header.
		c.setInstanceFollowRedirects(false);
		if (token != null) {
			c.setRequestProperty("Cookie", "T99BILLCOM=" + token);
		}
		return c;
	}

	private static String post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/cas").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		return body(c);
	}

	private static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
			// Reads the whole body as one token; an empty body gives "".
			return sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
		}
	}

	private static int visitCount(String menuCode) throws Exception {
		// Takes the dataSource bean from the webapp's Spring context, so the query reads the same
		// database the application writes.
		DataSource ds = (DataSource) WebApplicationContextUtils
				.getRequiredWebApplicationContext(webapp.getServletContext()).getBean("dataSource");
		try (Connection conn = ds.getConnection();
				PreparedStatement ps = conn.prepareStatement(
						"select visit_count from seashell.intra_visit_log where menu_code=? and user_code=?")) {
			ps.setString(1, menuCode);
			ps.setString(2, "zhangsan");
			try (ResultSet rs = ps.executeQuery()) {
				// No row yet means 0 visits.
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	@Test
	public void noTokenRedirectsToLogin() throws Exception {
		HttpURLConnection c = get("/index.jsp", null);
		assertEquals(302, c.getResponseCode());
		// Without a token cookie the page redirects to the login page.
		assertEquals(base + "/login.jsp", c.getHeaderField("Location"));
	}

	@Test
	public void signInVisitAndLogOut() throws Exception {
		// The registerSSO command's response body is the new token.
		String token = post("cmd=registerSSO&appCode=golden&userId=1001&userCode=zhangsan&userName=Zhang");

		int asked = casRequests.get();
		HttpURLConnection c = get("/index.jsp?ssoMenuCode=m1&pageSize=20&currentPage=2", token);
		assertEquals(200, c.getResponseCode());
		String page = body(c);
		assertTrue(page, page.contains("user: Zhang (zhangsan)"));
		assertTrue(page, page.contains("page 2 of 5"));
		// The first page request has to validate the token with the center, which adds one /cas
		// request.
		assertEquals("the first request asks the center", asked + 1, casRequests.get());
		assertEquals(1, visitCount("m1"));

		assertEquals(200, get("/index.jsp?ssoMenuCode=m1", token).getResponseCode());
		// The second request is answered from the application's buffer, so the /cas count stays
		// the same while the visit count rises.
		assertEquals("the second is validated from the local buffer", asked + 1, casRequests.get());
		assertEquals(2, visitCount("m1"));

		post("cmd=destroySSO&appCode=golden&token=" + token);
		// The logout notice reaches /ssoLogout after destroySSO returns, so the page is polled for
		// up to 10 seconds until it redirects.
		long end = System.currentTimeMillis() + 10000;
		while (get("/index.jsp", token).getResponseCode() != 302) {
			if (System.currentTimeMillis() > end) {
				fail("the logout notice did not reach /ssoLogout");
			}
			Thread.sleep(100);
		}
	}
}
