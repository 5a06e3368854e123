/*
 * Sends logout notices to each application's logout URL by HTTP POST, using one queue per app
 * code. The static destroyRemoteSSOBuffer adds a request to the queue and starts a worker unless
 * the app's counter is above zero. The worker counts itself in and waits 2 seconds. It then drains
 * the queue, posting each request, counts itself out, and starts a new worker if items arrived
 * after draining.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.util.CM;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DestroyRemoteSSOThread extends Thread {
	private static Log log = LogFactory.getLog(DestroyRemoteSSOThread.class);
	
	//<appCode,Queue>
	static Map<String,Queue<DestroyTokenRequestDto>> ssoMap = new ConcurrentHashMap<String,Queue<DestroyTokenRequestDto>>();
	/**
	 * Guards the counter updates in runFlagMap, which is a plain HashMap.
	 */
	static Object lock = new Object();
	static boolean isRun = false;
	static final long waitTime = 90*1000;
	//是否在运行,防并发执行 <appCode,Integer>
	static Map<String,Integer> runFlagMap = new HashMap<String,Integer>();
	
	String appCode;
	String logoutUrl;
	
	public DestroyRemoteSSOThread(String appCode,String logoutUrl){
		this.appCode = appCode;
		this.logoutUrl = logoutUrl;
	}
	
	
	@Override
	public void run(){
		synchronized(lock){
			Integer n = runFlagMap.get(appCode);
			if( n == null ){
				n = new Integer(0);	
			}
			
			// The counter can exceed 1 if a worker starts before an older one counts out. Callers
			// only compare it with zero.
			n++;
			
			runFlagMap.put(appCode, n);
		}
		
		//停顿2秒
		try{
			// The pause lets requests added just after this start join the same drain. They see a
			// positive counter and start no worker of their own.
			Thread.sleep(1000*2);
		}catch(Exception e1){
			e1.printStackTrace();
		}
		
		Queue<DestroyTokenRequestDto> queue = ssoMap.get(appCode);
		if( queue == null ){
			runFlagMap.remove(appCode);
			return;
		}
		
		log.debug("destroy remote session:::::queue size="+queue.size());
		
		while(!queue.isEmpty()){
			try{
				DestroyTokenRequestDto r =  queue.remove();
				if( r != null ){
					destroyRemoteSSOBuffer(r);	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		
		log.debug("destroy remote session:::::end!!!!!!");
		
		synchronized(lock){
			Integer n = runFlagMap.get(appCode);
			if( n == null ){
				n = new Integer(0);	
			}else{
				n--;
			}
			
			runFlagMap.put(appCode, n);
			// 队列取空之后又加入的通知，再启动线程发送
			if( n <= 0 && !queue.isEmpty() ){
				new DestroyRemoteSSOThread(appCode,logoutUrl).start();
			}
		}
		
	}
	
	//调用应用通告接口,从缓存中删除sso
	private void destroyRemoteSSOBuffer(DestroyTokenRequestDto r) {
		
		// Each post builds a fresh client whose connection manager closes the connection on
		// release, so no connection is kept between posts.
		HttpClient http = new HttpClient(new SimpleHttpConnectionManager(true)); // 释放时关闭连接
		PostMethod pm = null;
		try {
			HttpClientParams ps = http.getParams();
			ps.setContentCharset("UTF-8");
			ps.setHttpElementCharset("UTF-8");
			ps.setCredentialCharset("UTF-8");	
			pm = new PostMethod(logoutUrl);
			pm.addParameter(new NameValuePair("cmd", "logout"));
			pm.addParameter(new NameValuePair("appCode",CM.stringNoNull(r.getAppCode())));
			pm.addParameter(new NameValuePair("token",CM.stringNoNull(r.getToken())));
			pm.addParameter(new NameValuePair("userIp",CM.stringNoNull(r.getUserIp())));
			pm.addParameter(new NameValuePair("explorerType",CM.stringNoNull(r.getExplorerType())));
			int status = http.executeMethod(pm);
			// Only status 200 counts as success. Other statuses and exceptions are logged as
			// failures and are not retried.
			if( status == 200 ){
				log.debug("销毁远程SSO信息成功：logoutUrl="+logoutUrl + " "	+ r);
			}else{
				log.error("销毁远程SSO信息失败：logoutUrl="+logoutUrl + " "	+ r);
			}
		} catch (Exception e) {
			log.error("销毁远程SSO信息失败：logoutUrl="+logoutUrl + " "	+ r,e);
			e.printStackTrace();
		} finally {
			if( pm != null ){
				pm.releaseConnection();
			}
		}
	}
	
	
	//根据需要,启动销毁队列
	public static void destroyRemoteSSOBuffer(String appCode,DestroyTokenRequestDto r,String logoutUrl) {
		if( CM.stringIsEmpty(logoutUrl) ){
			return;
		}
		
		//加进缓存
		Queue<DestroyTokenRequestDto> queue = ssoMap.get(appCode);
		if( queue == null ){
			queue = new LinkedBlockingQueue<DestroyTokenRequestDto>();
			// putIfAbsent keeps a single queue per app code when two callers race to create one;
			// the loser adds to the winner's queue.
			Queue<DestroyTokenRequestDto> old = ssoMap.putIfAbsent(appCode, queue);
			if( old != null ){
				queue = old;
			}
		}
		
		queue.add(r);
		
		//判断线程的运行情况
		int runningCnt = 0;
		synchronized(lock){
			Integer n = runFlagMap.get(appCode);
			if( n != null ){
				runningCnt = n.intValue();
			}
		}
		
		//不进行多次线程调用,线程退出时会再检查队列
		if( runningCnt <= 0 ){
			//启动线程
			Thread t = new DestroyRemoteSSOThread(appCode,logoutUrl);
			t.start();
		}
		
	}
	
	
	
}
