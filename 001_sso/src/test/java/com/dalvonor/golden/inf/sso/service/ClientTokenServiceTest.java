/*
 * Checks the application-side token buffer and local session store, which are static and keyed by
 * token. A validated response buffered under a token must validate again from the buffer until it
 * is destroyed or left idle for about 11 minutes. The night cleanup must keep sessions and client
 * URLs that hold data while dropping empty sessions.
 */
package com.dalvonor.golden.inf.sso.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.session.SessionService;

import org.junit.Test;

public class ClientTokenServiceTest {

	private static ValidateTokenRequestDto request(String token) {
		ValidateTokenRequestDto r = new ValidateTokenRequestDto();
		r.setToken(token);
		return r;
	}

	@Test
	public void bufferedTokenValidatesUntilDestroyed() {
		ValidateTokenResponseDto info = new ValidateTokenResponseDto();
		info.setUserCode("zhangsan");
		ClientTokenService.bufferTokenInfo("BUFTOKEN1", info);

		ValidateTokenResponseDto rt = ClientTokenService.validateTokenFromBuffer(request("BUFTOKEN1"));
		assertTrue(rt.isValid());
		assertEquals("zhangsan", rt.getUserCode());
		// A token that was never buffered yields null, not an invalid response.
		assertNull(ClientTokenService.validateTokenFromBuffer(request("UNKNOWN1")));

		DestroyTokenRequestDto d = new DestroyTokenRequestDto();
		d.setToken("BUFTOKEN1");
		ClientTokenService.destroyTokenFromBuffer(d);
		assertNull(ClientTokenService.validateTokenFromBuffer(request("BUFTOKEN1")));
	}

	@Test
	public void idleEntryExpires() {
		ValidateTokenResponseDto info = new ValidateTokenResponseDto();
		ClientTokenService.bufferTokenInfo("BUFTOKEN2", info);
		// The update time is set after buffering and still takes effect, so the buffer holds this
		// same response object; 11 minutes back is past its idle limit.
		info.setUpdateTime(System.currentTimeMillis() - 11 * 60000L);
		assertNull(ClientTokenService.validateTokenFromBuffer(request("BUFTOKEN2")));

		ValidateTokenResponseDto old = new ValidateTokenResponseDto();
		ClientTokenService.bufferTokenInfo("BUFTOKEN3", old);
		old.setUpdateTime(System.currentTimeMillis() - 11 * 60000L);
		// The sweep removes idle entries on its own, without a lookup, so the buffer is left
		// empty.
		ClientTokenService.checkSessionTimeOut();
		assertEquals(0, ClientTokenService.getTotalBufferedSSOCount());
	}

	@Test
	public void nightCleanupKeepsWhatIsInUse() {
		SessionService.getLocalSession("NIGHTUSED1").setAttribute("k", "v");
		// Creates a session with no attributes; the cleanup must drop it and keep NIGHTUSED1, so
		// exactly one session remains.
		SessionService.getLocalSession("NIGHTIDLE1");
		ClientUrl.setClientUrl("NIGHTUSED1", "http://localhost/golden/index.jsp");
		SessionService.checkTimeoutSessionObject();
		ClientUrl.clearTimeOutData();
		assertEquals(1, SessionService.getLocalSessionCount());
		assertEquals("v", SessionService.getLocalSession("NIGHTUSED1").getAttribute("k"));
		assertEquals("http://localhost/golden/index.jsp", ClientUrl.getClientUrl("NIGHTUSED1"));
		// The timeout task runs as a daemon thread, so it cannot keep the JVM alive once the tests
		// end.
		assertTrue(new CheckClientTokenTimeoutTask().isDaemon());
	}
}
