/*
 * Stand-in (stubs/) for the maker's iBATIS paging base class, which no registry serves. Written
 * from its one subclass, Bill99Page: the database flag and the total row count that a DAO sets.
 */
package com.dalvonor.inf.ibatis;

public class PageInfo {
	private boolean mySql = false;
	private long totalCount = 0;

	public void setMySql(boolean mySql) {
		this.mySql = mySql;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
