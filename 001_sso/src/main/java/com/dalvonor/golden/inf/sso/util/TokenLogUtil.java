/*
 * Static front for one ITokenLog installed by setTokenLog; every entry point does nothing, or
 * returns null or false, until it is set. Lookups and timeout updates call it directly, and
 * creation runs in the caller's thread. Validate, refresh and destroy events each start a new
 * TokenLogTask thread and return at once.
 */
package com.dalvonor.golden.inf.sso.util;

import com.dalvonor.golden.inf.sso.mdp.model.SsoTokenInfo;
import com.dalvonor.golden.inf.sso.service.ITokenLog;

public class TokenLogUtil {
	  private static ITokenLog tokenLog;
	  public static void setTokenLog(ITokenLog tokenLog){
		   TokenLogUtil.tokenLog=tokenLog;
	  }
	  public static  SsoTokenInfo findSsoTokenInfoFromDB(String token){
		  if(tokenLog==null){
			   return null;
		  }
		  return tokenLog.findSsoTokenInfoFromDB(token);
	  }
	  public static void updateSessionTimeOutStatus(final int minutes){
		  if(tokenLog==null){
			   return;
		  }
		 tokenLog.updateSessionTimeOutStatus(minutes);
	  }
	    /**
	     * Returns false when no log is set or the callback throws, and true otherwise, so callers
	     * learn whether creation was recorded.
	     */
	    public static boolean onCreateToken(String token,final SsoTokenInfo tokenInfo){
		   if(tokenLog==null){
			   return false;
		   }
		   try{
			      		TokenLogTask t =new TokenLogTask(tokenLog, "onCreateToken", token, tokenInfo, null);
			      		t.createToken();//call directly
	       } catch (Exception e) {
		              e.printStackTrace();
		              return false;
	       }
		   return true;
		   
	  }
	  
	  /**
	   * Starts one thread per call; the caller never learns whether logging succeeded.
	   */
	  public static void onValidateToken(String token,final SsoTokenInfo tokenInfo,String validateResult){
		   if(tokenLog==null){
			   return;
		   }
		   try{
				  TokenLogTask t =new TokenLogTask(tokenLog, "onValidateToken", token, tokenInfo, validateResult);
				  t.start();
	       } catch (Exception e) {
		              e.printStackTrace();
	       }
		   
	  }
	    public static void onRefreshToken(String token,final SsoTokenInfo tokenInfo){
		   if(tokenLog==null){
			   return;
		    }
		   try{
			   TokenLogTask t =new TokenLogTask(tokenLog, "onRefreshToken", token, tokenInfo, null);
			   t.start();
	           } catch (Exception e) {
		             e.printStackTrace();
	           }
		   
	  }
	  public static void onDestroyToken(String token,final SsoTokenInfo tokenInfo){
		   if(tokenLog==null){
			   return;
		    }
		   try{
				  TokenLogTask t =new TokenLogTask(tokenLog, "onDestroyToken", token, tokenInfo, null);
				  t.start();
	          } catch (Exception e) {
		             e.printStackTrace();
	          }
		   
	  }
}
