/*
 * Servlet helpers for SSO: derive a cookie domain from the request, write and read the token in
 * paired plain and secure cookies, check a token's form, and pick the IssoClient named in context
 * parameters. getLocalSession joins getToken with SessionService, and SessionService calls
 * isValidateToken before touching its maps.
 */
package com.dalvonor.golden.inf.sso.util;

import com.dalvonor.golden.inf.sso.client.IssoClient;
import com.dalvonor.golden.inf.sso.client.SSOInfo;
import com.dalvonor.golden.inf.sso.client.SsoClientHttp;
import com.dalvonor.golden.inf.sso.service.SsoProperties;
import com.dalvonor.golden.inf.sso.session.LocalSession;
import com.dalvonor.golden.inf.sso.session.SessionService;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SSOUtil {
	private static Log log = LogFactory.getLog(SSOUtil.class);
	private static final String defaultDomain = ".sso-portal.example";
	private static final String tokenCookieName="T99BILLCOM";
	private static final String tokenCookieNameSecure="T99BILLCOMSECURE";
	/**
	 * Negative max age makes every cookie here last only for the browser session.
	 */
	private static final int maxAge=-1;

	public static String getDomain(HttpServletRequest req) {
		String url = req.getRequestURL().toString();
        String uri=req.getRequestURI();
        int end =url.lastIndexOf(uri); // uri在url的末尾
        int st=url.indexOf("://");
        if(st>0){
        	  st=st+"://".length();
        } else {
        	  st=0;
        }
        String domain=url.substring(st, end);
        int port=domain.lastIndexOf(':');
        if(port>domain.lastIndexOf(']')){ // cookie的domain不带端口
        	domain=domain.substring(0, port);
        }
		return domain;
	}
	public static LocalSession getLocalSession(HttpServletRequest request){
		String token=getToken(request);
		return SessionService.getLocalSession(token);
	}
    /**
     * Accepts a trimmed length over four and a value that upper-casing leaves unchanged: ABCDE
     * passes, abcde fails, AB12 is too short, and null fails.
     */
    public static boolean isValidateToken(String token){
    	if(token!= null && token.trim().length() > 4 && token.toUpperCase().equals(token)){
    		return true;
    	}else{
    		return false;
    	}
    }
	
	public static SSOInfo getSSOInfo(HttpSession session) {
		return (SSOInfo) session.getAttribute(IssoClient.SSO_INFO_NAME);
	}

	public static SSOInfo getSSOInfo(HttpServletRequest request) {
		return (SSOInfo) request.getSession().getAttribute(IssoClient.SSO_INFO_NAME);
	}

	private static void setCookie(HttpServletResponse response,String name,String value,String domain,boolean isSecure){
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		if (domain == null){
			cookie.setDomain(defaultDomain);
		}else{
			cookie.setDomain(domain);
		}
		cookie.setMaxAge(maxAge);
		cookie.setSecure(isSecure);
		// token不让页面脚本读取
		cookie.setHttpOnly(name.equals(tokenCookieName) || name.equals(tokenCookieNameSecure));
	    response.addCookie(cookie);
	}

	/**
	 * Writes a plain and a secure copy under name and name plus Secure; getCookie reads them back
	 * in that order.
	 */
	public static void setCookie(HttpServletResponse response, String name,String value,String domain) {
		 setCookie(response, name,value,domain,false);
		 setCookie(response, name+"Secure",value,domain,true);
	}
    public static void setTokenCookie(HttpServletResponse response, String token, String domain) {
		 setCookie(response, tokenCookieName,token,domain,false);
		 setCookie(response, tokenCookieNameSecure,token,domain,true);
	}
    /**
     * Cookie names are cut at their first dot before comparing, so T99BILLCOM.x matches
     * T99BILLCOM; the first match in request order wins.
     */
    private static String getCookieValue(HttpServletRequest request,String name){
  	  Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				String cookieName = cookies[i].getName();
				int dot=cookieName.indexOf(".");
				if(dot>0){
					cookieName=cookieName.substring(0, dot);
				}
				if (cookieName.equals(name)){
					return cookies[i].getValue();
				}
			}
		}
	  return null;
    }
	public static String getCookie(HttpServletRequest request, String cookieName) {
		  String val=getCookieValue(request, cookieName);
          if(val!=null && val.trim().length()>0){
        	  return val;
          }
          val=getCookieValue(request, cookieName+"Secure");
          if(val!=null && val.trim().length()>0){
        	  return val;
          }
		return null;
	}
	/**
	 * Tries the plain token cookie first, then the secure one, and cuts the value at its first
	 * dot: ABCDE.123 yields ABCDE. Blank values fall through to the next cookie, and no cookie
	 * gives null.
	 */
	public static String getToken(HttpServletRequest request) {
		  String token=getCookieValue(request, tokenCookieName);
		  if(token!=null && token.trim().length()>0){
			   int dot=token.indexOf(".");
			   if(dot>0){
				   token=token.substring(0, dot);
			   }
	           return token;
	      }
	      token=getCookieValue(request, tokenCookieNameSecure);
	      if(token!=null && token.trim().length()>0){
	    	  int dot=token.indexOf(".");
			  if(dot>0){
				  token=token.substring(0, dot);
			  }
	          return token;
	      }
		  return null;
	}
	

	public static IssoClient getIssoClient(ServletContext ctx) throws Exception {
		String ssoURL = ctx.getInitParameter("ssoTokenURL");
		if(CM.stringIsEmpty(SsoProperties.getCasUrl()) && CM.stringIsNotEmpty(ssoURL)){
			   SsoProperties.setMyCasUrl(ssoURL);
		}
		String ssoClientBean = ctx.getInitParameter("ssoClientBean");
		log.debug("context-param:ssoClientBean="+ssoClientBean);
		// A missing ssoClientBean parameter is logged and fails the call with an Exception.
		if(CM.stringIsEmpty(ssoClientBean)){
			log.error("没有配置context-param：param-name=ssoClientBean");
			throw new Exception("没有配置context-param：param-name=ssoClientBean");
		}
		 
		if("ssoClientHttp".equals(ssoClientBean)){
			return new SsoClientHttp();
		}
		
		// Any other bean name is looked up in the Spring web context;
		// getRequiredWebApplicationContext throws if none is set up, and getBean throws for an
		// unknown name.
		ApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(ctx);
		return (IssoClient)context.getBean(ssoClientBean);
		
	}
	 
}
