/*
 * Checks how RefreshSSOThread batches token visits. The test records three visits (two with the
 * same token and one with a null token), then runs one batch with a client that records requests
 * instead of sending them. It expects one request for the token.
 */
package com.dalvonor.golden.inf.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RefreshSSOThreadTest {

	@Test
	public void visitsOfABatchAreSentOncePerToken() throws Exception {
		final List<RefreshTokenTimeRequestDto> sent = new Vector<RefreshTokenTimeRequestDto>();
		// Overriding refreshTokenTime captures each request locally; a Vector is used because the
		// batch thread adds to the list while the test thread later reads it.
		IssoClient center = new SsoClientHttp() {
			public void refreshTokenTime(RefreshTokenTimeRequestDto r) {
				sent.add(r);
			}
		};
		MockHttpServletRequest first = new MockHttpServletRequest();
		first.addHeader("user-agent", "FirstBrowser");
		RefreshSSOThread.refreshSSOTime(center, first, "VISITTOKEN1", "golden");
		// A second visit with the same token but no user-agent header must not add a second
		// request or change the browser recorded from the first visit.
		RefreshSSOThread.refreshSSOTime(center, new MockHttpServletRequest(), "VISITTOKEN1", "golden");
		// A visit with no token is expected to be dropped.
		RefreshSSOThread.refreshSSOTime(center, first, null, "golden");

		// the batch is sent when the 90 s wait ends; an interrupt ends it now
		RefreshSSOThread batch = new RefreshSSOThread(center);
		batch.start();
		batch.interrupt();
		// join makes the batch's sends visible before the assertions run.
		batch.join();

		assertEquals(1, sent.size());
		RefreshTokenTimeRequestDto r = sent.get(0);
		assertEquals("VISITTOKEN1", r.getToken());
		assertEquals("FirstBrowser", r.getExplorerType());
		// The span must count from the latest recorded visit; the 5 s bound allows for a slow test
		// run.
		assertTrue("milliseconds since the last visit: " + r.getVisitTimeSpan(),
				r.getVisitTimeSpan() >= 0 && r.getVisitTimeSpan() < 5000);
	}
}
