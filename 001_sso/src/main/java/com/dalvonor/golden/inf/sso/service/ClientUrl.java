/*
 * Maps a token to a client URL together with a last-access time. clearTimeOutData drops every
 * entry that has gone unread for 8 hours or more.
 */
package com.dalvonor.golden.inf.sso.service;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * user token  -->   app client index.jsp 
 *
 */
public class ClientUrl {
	private static Map<String,DataItem> m = new ConcurrentHashMap<String,DataItem>();
	
	public static void setClientUrl(String token,String url){
		if( url != null ){
			DataItem item = new DataItem();
			item.url = url;
			m.put(token, item);
		}
		
	}
	
	public static String getClientUrl(String token){
		DataItem item = m.get(token);
		if( item != null ){
			// A read resets the access time, so only URLs that nobody reads age out.
			item.time = System.currentTimeMillis();
			return item.url;
		}
		return null;
	}
	
	public static void clearTimeOutData(){
		Set<String> s = m.keySet();
		Iterator<String> it = s.iterator();
		while(it.hasNext()){
			String token = it.next();
			DataItem item = m.get(token);
			
			long time = item.time;
			// Counts whole hours, truncated: 7 h 59 min gives 7, so that entry is kept.
			int hour = (int)((System.currentTimeMillis() - time)/1000/3600);
			
			if( hour >= 8 ){
				it.remove();
			}
			
		}
	}
	
	
}
