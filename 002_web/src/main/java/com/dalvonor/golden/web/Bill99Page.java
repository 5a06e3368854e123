/*
 * Turns the request's pageSize and currentPage parameters into a paging window. It falls back to
 * the default size and to page 1 when either is missing, unparseable or below 1, then writes the
 * chosen values back to the request as attributes for the view. Start index, end index and page
 * count all derive from these two fields and the total count held by PageInfo.
 */
package com.dalvonor.golden.web;

import com.dalvonor.inf.ibatis.PageInfo;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

public class Bill99Page extends PageInfo {
	long pageSize = 10;
	long currentPage = 1;
	String pageSubmitForm = "defaultPageSubmitForm";
	protected static boolean isMySql = false ;
	String pageSubmitFunction = "frm.submit";
	public Bill99Page(HttpServletRequest request) {
		this(request, 10);
		super.setMySql(isMySql);
	}

	public Bill99Page(HttpServletRequest request, long defaultPageSize) {
		pageSize = toLong(request.getParameter("pageSize"));
		if (pageSize < 1)
			pageSize = defaultPageSize;
		currentPage = toLong(request.getParameter("currentPage"));
		if (currentPage < 1)
			currentPage = 1;
		request.setAttribute("pageSize", pageSize + "");
		request.setAttribute("currentPage", currentPage + "");
		super.setMySql(isMySql);
	}

	public long getTotalPages() {
		if (pageSize < 1)
			return 0;
		// Ceiling division: 25 rows at size 10 give (25+9)/10 = 3 pages. The guard above is needed
		// because setPageSize skips the constructor's check.
		long pages = (this.getTotalCount() + pageSize - 1) / pageSize;
		return pages;
	}

	public long getPageSize() {
		return pageSize;
	}

	public void setPageSize(long pageSize) {
		this.pageSize = pageSize;
	}

	public long getEndIndex() {
		if (currentPage < 1)
			return 0;
		// The end index is exclusive and pairs with getStartIndex: page 3 at size 10 covers 20 up
		// to 30.
		long end = (currentPage) * pageSize;
		return end;
	}

	public long getStartIndex() {
		if (currentPage < 1)
			return 0;
		long start = (currentPage - 1) * pageSize;
		return start;
	}

	public long getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(long currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * Request parameters arrive as strings, so they take the parse path. Blank or non-numeric text
	 * yields 0, which the constructor treats as absent.
	 */
	private long toLong(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Integer) {
			Integer n = (Integer) value;
			return n.longValue();
		}
		if (value instanceof Long) {
			Long n = (Long) value;
			return n.longValue();
		}
		if (value instanceof Double) {
			Double n = (Double) value;
			return n.longValue();
		}
		if (value instanceof BigDecimal) {
			BigDecimal n = (BigDecimal) value;
			return n.longValue();
		}
		try {
			return Long.parseLong(value.toString().trim());
		} catch (Exception e) {
			return 0;
		}

	}

	public String getPageSubmitForm() {
		return pageSubmitForm;
	}

	public void setPageSubmitForm(String pageSubmitForm) {
		this.pageSubmitForm = pageSubmitForm;
	}

	public String getPageSubmitFunction() {
		return pageSubmitFunction;
	}

	public void setPageSubmitFunction(String pageSubmitFunction) {
		this.pageSubmitFunction = pageSubmitFunction;
	}
}
