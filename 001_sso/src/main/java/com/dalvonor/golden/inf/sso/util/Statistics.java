/*
 * Collects a running count, total, minimum and maximum of timing samples for three token
 * operations: create, validate and destroy. Each series is guarded by its own lock, so the three
 * never block one another. Each add method updates its series and logs a debug line. The getters
 * expose the raw figures, so an average is total divided by count.
 */
package com.dalvonor.golden.inf.sso.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Statistics {
	private static Log log = LogFactory.getLog(Statistics.class);
	
	//createToken
	private static long createMinTime=Integer.MAX_VALUE;
	/**
	 * The minimum starts at Integer.MAX_VALUE so the first sample replaces it; until then the
	 * getters report that value as min and 0 as max.
	 */
	private static long createMaxTime=0;
	private static long createTotalTime=0;
	private static long createCnt=0;
    private static Object createLock = new Object();
    /**
     * Example: samples 5 then 12 give count 2, total 17, min 5 and max 12, so a caller's average
     * is 17/2.
     */
    public static void addCreateLog(long time){
    	synchronized (createLock) {
	    	createCnt++;
	    	createTotalTime+=time;
	    	if(time<createMinTime){
	    		createMinTime=time;
	    	}
	    	if(time>createMaxTime){
	    		createMaxTime=time;
	    	}
	    	log.debug(
	    			"time="+time+ 
	    			" createCnt="+createCnt+
	    			" createTotalTime="+createTotalTime+
	    			" createMinTime="+createMinTime+
	    			" createMaxTime="+createMaxTime);
    	}
    }
    
    
    //validateToken
 	private static long validateMinTime=Integer.MAX_VALUE;
 	/**
 	 * Same start values and rules as the create series.
 	 */
 	private static long validateMaxTime=0;
 	private static long validateTotalTime=0;
 	private static long validateCnt=0;
    private static Object validateLock = new Object();
    /**
     * Takes validate samples only; a caller must pick the add method that matches the operation
     * timed.
     */
    public static void addValidateLog(long time){
    	synchronized (validateLock) {
    		validateCnt++;
	    	validateTotalTime+=time;
	    	if(time<validateMinTime){
	    		validateMinTime=time;
	    	}
	    	if(time>validateMaxTime){
	    		validateMaxTime=time;
	    	}
	    	log.debug(
	    			"time="+time+ 
	    			" validateCnt="+validateCnt+
	    			" validateTotalTime="+validateTotalTime+
	    			" validateMinTime="+validateMinTime+
	    			" validateMaxTime="+validateMaxTime);
    	}
    }
    
    
    //destroyToken
    private static long destroyMinTime=Integer.MAX_VALUE;
    private static long destroyMaxTime=0;
    private static long destroyTotalTime=0;
    private static long destroyCnt=0;
    private static Object destroyLock = new Object();
    /**
     * Units are whatever the caller measures; the code never converts them.
     */
    public static void addDestroyLog(long time){
    	synchronized (destroyLock) {
    		destroyCnt++;
    		destroyTotalTime+=time;
	    	if(time<destroyMinTime){
	    		destroyMinTime=time;
	    	}
	    	if(time>destroyMaxTime){
	    		destroyMaxTime=time;
	    	}
	    	log.debug(
	    			"time="+time+ 
	    			" destroyCnt="+destroyCnt+
	    			" destroyTotalTime="+destroyTotalTime+
	    			" destroyMinTime="+destroyMinTime+
	    			" destroyMaxTime="+destroyMaxTime);
    	}
    }
    
    public static long getCreateMinTime() {
		return createMinTime;
	}
	public static long getCreateMaxTime() {
		return createMaxTime;
	}
	public static long getCreateTotalTime() {
		return createTotalTime;
	}
	public static long getCreateCnt() {
		return createCnt;
	}
	public static long getValidateMinTime() {
		return validateMinTime;
	}
	public static long getValidateMaxTime() {
		return validateMaxTime;
	}
	public static long getValidateTotalTime() {
		return validateTotalTime;
	}
	public static long getValidateCnt() {
		return validateCnt;
	}
	public static long getDestroyMinTime() {
		return destroyMinTime;
	}
	public static long getDestroyMaxTime() {
		return destroyMaxTime;
	}
	public static long getDestroyTotalTime() {
		return destroyTotalTime;
	}
	public static long getDestroyCnt() {
		return destroyCnt;
	}

}
