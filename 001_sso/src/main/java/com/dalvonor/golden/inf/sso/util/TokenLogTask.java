/*
 * Carries one token-log event to an ITokenLog, either synchronously through createToken or on its
 * own thread through run, which dispatches on the method string.
 */
package com.dalvonor.golden.inf.sso.util;

import com.dalvonor.golden.inf.sso.mdp.model.SsoTokenInfo;
import com.dalvonor.golden.inf.sso.service.ITokenLog;

class TokenLogTask extends Thread{
	ITokenLog tokenLog;
	String method;
	String token;
	final SsoTokenInfo tokenInfo;
	String validateResult;
	public TokenLogTask(ITokenLog tokenLog,String method, String token,final SsoTokenInfo tokenInfo,String validateResult){
		 this.tokenLog=tokenLog;
		 this.method=method;
		 this.token=token;
		 this.tokenInfo=tokenInfo;
		 this.validateResult=validateResult;
	}
	
	public void createToken(){
		tokenLog.onCreateToken(token, tokenInfo);
	}

	@Override
	public void run() {
		// Unknown method names and a null tokenLog do nothing; exceptions from the callback are
		// printed, not rethrown, so the thread ends quietly.
		if(tokenLog!=null){
			try{
	    	  if("onValidateToken".equals(method)){
	    		  tokenLog.onValidateToken(token, tokenInfo,validateResult);
	    	  } else if("onRefreshToken".equals(method)){
	    		  tokenLog.onRefreshToken(token, tokenInfo);
	    	  }else if("onDestroyToken".equals(method)){
	    		  tokenLog.onDestroyToken(token, tokenInfo);
	    	  }
	       } catch (Exception e) {
		          e.printStackTrace();
	       }
		}
	}
	 
}
