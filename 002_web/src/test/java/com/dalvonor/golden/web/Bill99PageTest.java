/*
 * Checks how Bill99Page reads pageSize and currentPage from a request and derives its index range.
 * Bad or missing values fall back to defaults.
 */
package com.dalvonor.golden.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class Bill99PageTest {

	@Test
	public void pagingFromRequest() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setParameter("pageSize", "20");
		req.setParameter("currentPage", "3");
		Bill99Page page = new Bill99Page(req);
		// Page 3 of size 20 gives start (3−1)×20 = 40 and end 60; 45 rows give ⌈45/20⌉ = 3 pages.
		page.setTotalCount(45);
		assertEquals(40, page.getStartIndex());
		assertEquals(60, page.getEndIndex());
		assertEquals(3, page.getTotalPages());
		assertEquals("20", req.getAttribute("pageSize"));
	}

	@Test
	public void badOrMissingValuesFallBack() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setParameter("pageSize", "abc");
		req.setParameter("currentPage", "-2");
		// "abc" falls back to the size passed in (15), and "-2" becomes page 1; with no total
		// count there are 0 pages.
		Bill99Page page = new Bill99Page(req, 15);
		assertEquals(15, page.getPageSize());
		assertEquals(1, page.getCurrentPage());
		assertEquals(0, page.getStartIndex());
		assertEquals(0, page.getTotalPages());

		// With no parameters and no size given, the page size defaults to 10, so the first page
		// ends at 10.
		page = new Bill99Page(new MockHttpServletRequest());
		assertEquals(10, page.getPageSize());
		assertEquals(10, page.getEndIndex());
	}
}
