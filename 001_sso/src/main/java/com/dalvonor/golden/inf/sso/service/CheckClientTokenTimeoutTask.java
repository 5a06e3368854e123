/*
 * Between midnight and 5 a.m. local time, a background loop purges timed-out entries from three
 * caches: the local token buffer, the remote session objects and the client URL map. After a purge
 * it sleeps 40 minutes. At other hours it sleeps 10 minutes and checks the hour again. The static
 * run flag ends the loop.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.session.SessionService;
import com.dalvonor.golden.inf.sso.util.DaemonThread;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 目前清除超时客户端SSO信息
 *
 */
public class CheckClientTokenTimeoutTask extends DaemonThread {
	
	private static Log log = LogFactory.getLog(CheckClientTokenTimeoutTask.class);
	/**
	 * Static, so it is shared by every instance. After setRun(false), the loop exits once its
	 * current sleep ends.
	 */
	private static boolean isRun = true;
	
	@Override
	public void run(){
		super.run();
		while(isRun()){
			
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			
			log.info("CheckClientTokenTimeoutTask is running......hour="+hour);
			
			if( (hour>=0) && (hour<=5) ){
				
				log.info("check client token...............................");
				
				try {
					//检查过期的sso
					ClientTokenService.checkSessionTimeOut();
					
					//检查远程调用系统中的session
					SessionService.checkTimeoutSessionObject();
					
					//清除超时客户端地址
					ClientUrl.clearTimeOutData();
				} catch (Exception e) {
					// If one cleanup throws, the cleanups after it are skipped for that pass, but
					// the loop keeps running.
					e.printStackTrace();
					log.error(e);
				}
				
				try{
					Thread.sleep( 1000*60*40 );
				}catch(InterruptedException e){
				}
			}else{
				try{
					Thread.sleep( 1000*60*10 );
				}catch(InterruptedException e){
				}
			}
			
		}
		log.info("CheckClientTokenTimeoutTask finished!");
	}
	
	public static boolean isRun() {
		return isRun;
	}

	public static void setRun(boolean isRun) {
		CheckClientTokenTimeoutTask.isRun = isRun;
	}
	
}
