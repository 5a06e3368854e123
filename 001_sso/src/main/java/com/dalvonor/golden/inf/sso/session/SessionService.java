/*
 * Keeps in-memory attribute maps per SSO token plus each token's last-use time, and expires tokens
 * idle three hours or more. getLocalSession creates or reuses a token's map and hands it to
 * LocalSessionImpl, whose calls stamp tokenTime through updateTokenTime.
 * checkTimeoutSessionObject, whenever some caller runs it, compares those stamps with the clock
 * and calls destroySession, which drops the token's entry from both maps.
 */
package com.dalvonor.golden.inf.sso.session;

import com.dalvonor.golden.inf.sso.model.SessionItem;
import com.dalvonor.golden.inf.sso.util.SSOUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionService{
	private static Log log = LogFactory.getLog(SessionService.class);
	//保存接口用户信息,key~token,value~ map~key name,obj value
	private static final Map<String, Map<String, SessionItem>> sessionMap = new ConcurrentHashMap<String, Map<String, SessionItem>>();
	private static final int sessionHours=3;
	/**
	 * Last-use millis per token; a token in sessionMap with no entry here is destroyed by the next
	 * timeout check.
	 */
	private static final Map<String, Long> tokenTime = new ConcurrentHashMap<String, Long>();
	public static void updateTokenTime(String token){
		if(SSOUtil.isValidateToken(token)){
		   tokenTime.put(token, new Long(System.currentTimeMillis()));
		}
	}
	public static LocalSession getLocalSession(String token) {
		if(!SSOUtil.isValidateToken(token)){
			return null;
		}
		Map<String, SessionItem> items = sessionMap.get(token);
		// putIfAbsent settles a race where two threads create a map for the same token at once:
		// the loser adopts the winner's map, so both share one.
		if(items==null){
			items = new ConcurrentHashMap<String, SessionItem>();
			Map<String, SessionItem> old = sessionMap.putIfAbsent(token, items);
			if(old!=null){
				items=old;
			}
		}
		return new LocalSessionImpl(token,items);
	}
	/**
	 * A null token returns at once; otherwise the time entry goes first, then the map entry, then
	 * the removed map is emptied.
	 */
	public static void destroySession(String token){
		if(token==null){
			return;
		}
		tokenTime.remove(token);
		Map<String, SessionItem> items = sessionMap.get(token);
		if(items!=null){
			sessionMap.remove(token);
			 
			Iterator<String> it=items.keySet().iterator();
			while(it.hasNext()){
				String name=it.next();
				items.remove(name);
				System.out.println("remove name="+name );
			}
	    }
	}
	public static void checkTimeoutSessionObject(){
		  log.debug("checkTimeoutSessionObject start...............");
		  Iterator<String> it =  sessionMap.keySet().iterator();
		  int cnt=0;
		  while(it.hasNext()){
			  String token=it.next();
			  Long time=tokenTime.get(token);
			  if(time!=null){
				  // Whole hours by integer division: 2h59m idle gives 2 and survives, exactly 3h
				  // gives 3 and is destroyed.
				  int hour=(int)((System.currentTimeMillis()-time)/1000/3600);
				  if(hour>=sessionHours){
					 destroySession(token);  
					  cnt++;
				  }
			  } else {
				     destroySession(token); 
				     cnt++;
			  }
		  }
		  log.debug("checkTimeoutSessionObject end..........destroy session cnt="+cnt);
	}
	
	public static int getLocalSessionCount(){
		return sessionMap.size();
	}
	public static int getTotalSessionObjectCount(){
		int cnt=0;
		Iterator<Map<String, SessionItem>> mapIt = sessionMap.values().iterator();
		while(mapIt.hasNext()){
			Map<String, SessionItem> map=mapIt.next();
			cnt+=map.size();
		}
		return cnt;
	}
	//for test
	public static void main(String[] args) {
			LocalSession session;
			session = SessionService.getLocalSession("UJJHHJ876");
			for(int i=0;i<40;i++){
				  session.setAttribute("name"+i, new SessionItem("kkk="+i,null));
			}
			
			session = SessionService.getLocalSession("HJAJKAJKJ");
			for(int i=0;i<14;i++){
				  session.setAttribute("nameA"+i, new SessionItem("kkk999="+i,null));
			}
			SessionService.destroySession("UJJHHJ876");
			
			// Prints sessions=1 oCnt=14: the first token's 40 items go with destroySession, and
			// the second token's 14 remain.
			System.out.println("sessions="+getLocalSessionCount()+" oCnt="+getTotalSessionObjectCount());
	}
}
