/*
 * Contract for a per-token attribute store with read, write, remove, clear and id access.
 */
package com.dalvonor.golden.inf.sso.session;

public interface LocalSession {
	public Object getAttribute(String name); 
	public void setAttribute(String name,Object value);
	public void removeAttribute(String name);
	public void invalidateSession();
	public String getSessionId();
}
