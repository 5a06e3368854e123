/*
 * Token-bound view over one attribute map owned by SessionService. Reads that hit, and every write
 * or removal, also stamp the token's last-use time through updateTokenTime, which keeps
 * checkTimeoutSessionObject from expiring the token.
 */
package com.dalvonor.golden.inf.sso.session;

import com.dalvonor.golden.inf.sso.model.SessionItem;

import java.util.Map;

 public class LocalSessionImpl implements LocalSession {
	 private Map<String, SessionItem> items;
	 private String token;
     public LocalSessionImpl(String token,Map<String, SessionItem> items){
    	 this.items = items;
    	 this.token=token;
     }
	/**
	 * A miss returns null without refreshing the token time, so only hits count as activity.
	 */
	@Override
	public Object getAttribute(String name) {
		if(items!=null){
		  SessionItem item = items.get(name);
		  if(item!=null){
			  item.refreshUpdateTime();
			  SessionService.updateTokenTime(token);
			  return item.getValue();
		  }
		}
		return null;
	}

	/**
	 * A null value acts as removal: the old entry is dropped and nothing is put back.
	 */
	@Override
	public void setAttribute(String name, Object value) {
		if(items!=null){
			   SessionItem item = items.get(name);
			   if(item!=null){
			    items.remove(name);
			   }
			   if(value!=null){
			     items.put(name, new SessionItem(name,value));
			   }
			   SessionService.updateTokenTime(token);
		}
	}
    public String getSessionId(){
    	return token;
    }
	@Override
	public void removeAttribute(String name) {
		if(items!=null){
			   SessionItem item = items.get(name);
			   if(item!=null){
				  items.remove(name);
			   }
			   SessionService.updateTokenTime(token);
		}
	}

	@Override
	public void invalidateSession() {
		if(items!=null){
			items.clear();
		}
	}
	 
 }
