/*
 * Checks SSOUtil's cookie, token and domain helpers and the per-token local session they lead to.
 * Each cookie is also written under a name with a Secure suffix, and reads fall back to that copy.
 * The token cookie's value is the session key in SessionService.
 */
package com.dalvonor.golden.inf.sso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvonor.golden.inf.sso.session.LocalSession;
import com.dalvonor.golden.inf.sso.session.SessionService;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SSOUtilTest {

	@Test
	public void tokenCookieIsSetAndReadBack() {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// Writes the plain HttpOnly token cookie with a fixed domain, plus a secure copy.
		SSOUtil.setTokenCookie(resp, "ABCDEF123", null);
		Cookie plain = resp.getCookie("T99BILLCOM");
		assertEquals("ABCDEF123", plain.getValue());
		assertEquals(".sso-portal.example", plain.getDomain());
		assertTrue(plain.isHttpOnly());
		assertTrue(resp.getCookie("T99BILLCOMSECURE").getSecure());

		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setCookies(plain);
		assertEquals("ABCDEF123", SSOUtil.getToken(req));

		req = new MockHttpServletRequest();
		req.setCookies(new Cookie("T99BILLCOMSECURE", "ABCDEF123.node2"));
		// The secure cookie may carry a suffix after a dot; getToken keeps only the part before
		// it.
		assertEquals("ABCDEF123", SSOUtil.getToken(req));

		assertNull(SSOUtil.getToken(new MockHttpServletRequest()));
	}

	@Test
	public void cookieFallsBackToSecureOne() {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		SSOUtil.setCookie(resp, "urlId", "12", "golden.example");
		assertEquals("golden.example", resp.getCookie("urlIdSecure").getDomain());

		MockHttpServletRequest req = new MockHttpServletRequest();
		// A blank plain cookie counts as missing, so the value comes from the Secure copy.
		req.setCookies(new Cookie("urlId", " "), resp.getCookie("urlIdSecure"));
		assertEquals("12", SSOUtil.getCookie(req, "urlId"));
	}

	@Test
	public void tokenFormat() {
		assertTrue(SSOUtil.isValidateToken("A0F3C2"));
		// Only uppercase hex passes, and the four-character "ABCD" fails though each of its
		// characters is valid hex, so length is checked as well.
		assertFalse(SSOUtil.isValidateToken("a0f3c2"));
		assertFalse(SSOUtil.isValidateToken("ABCD"));
		assertFalse(SSOUtil.isValidateToken(null));
	}

	@Test
	public void domainIsTheHostWithoutThePort() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/golden/index.jsp");
		req.setServerName("sso.example");
		req.setServerPort(8080);
		assertEquals("sso.example", SSOUtil.getDomain(req));
		// The domain comes from the server name alone, with the same result for a root request
		// URI.
		req.setRequestURI("/");
		assertEquals("sso.example", SSOUtil.getDomain(req));
	}

	@Test
	public void localSessionPerToken() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setCookies(new Cookie("T99BILLCOM", "LOCALTOKEN1"));
		LocalSession session = SSOUtil.getLocalSession(req);
		assertEquals("LOCALTOKEN1", session.getSessionId());
		Object cart = new Object();
		session.setAttribute("cart", cart);
		session.setAttribute("user", "u1");
		// The session is looked up by the cookie's token, and it returns the same object that was
		// stored.
		assertSame(cart, SessionService.getLocalSession("LOCALTOKEN1").getAttribute("cart"));

		session.removeAttribute("user");
		assertNull(session.getAttribute("user"));
		// One session object remains after "user" is removed.
		assertEquals(1, SessionService.getTotalSessionObjectCount());

		SessionService.destroySession("LOCALTOKEN1");
		// After destroySession, the lookup hands back a session with none of the old attributes.
		assertNull(SessionService.getLocalSession("LOCALTOKEN1").getAttribute("cart"));

		// A request without a token cookie has no local session.
		assertNull(SSOUtil.getLocalSession(new MockHttpServletRequest()));
	}
}
