/*
 * Servlet filter that enforces single sign-on on each request not matched by the notFilterFiles
 * patterns. doFilter reads the token and validates it, from the local token buffer when enabled or
 * else through the SSO client. It then redirects to the login page on failure, checks privileges,
 * counts per-menu visits in the database when ssoMenuCode is given, and calls the optional
 * after-login hook before passing the request on. init must run first: it loads the login URL, the
 * skip and default-privilege patterns, the hooks, the SSO client, the Spring context and the
 * privilege service. appCode, loginURL, the buffer switch and privilegeService are static, so
 * every instance shares the values set by the last init.
 */
package com.dalvonor.golden.inf.sso.filter;

import com.dalvonor.golden.inf.sso.client.IssoClient;
import com.dalvonor.golden.inf.sso.client.RefreshSSOThread;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.privilege.PrivilegeData;
import com.dalvonor.golden.inf.sso.service.ClientTokenService;
import com.dalvonor.golden.inf.sso.service.ClientUrl;
import com.dalvonor.golden.inf.sso.service.ILoginOK;
import com.dalvonor.golden.inf.sso.service.SsoProperties;
import com.dalvonor.golden.inf.sso.util.CM;
import com.dalvonor.golden.inf.sso.util.SSOUtil;
import com.dalvonor.golden.inf.sso.util.Statistics;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 统一认证过滤器
 * 
 */
public class SsoFilter implements Filter {
	private static Log log = LogFactory.getLog(SsoFilter.class);
	/**
	 * 本过滤器拦截的boss的页面中，除去以下页面，其他页面都要判断是否已经登录
	 */
	private String[] notFilterUrls;

	/**
	 * Sent with every validation as the application code; init replaces it with the appCode init
	 * parameter, which is null when that parameter is absent.
	 */
	private static String appCode="SSODefault";

	/**
	 * Relative values are turned into context-prefixed paths by getWholeUrl before each redirect.
	 */
	private static String loginURL; // 需要跳转的登录地址

	/**是否使用本地的Token缓冲队列.*/
	private static boolean isUseLocalTokenBuffer=false;

	/**
	 * Set in init from SSOUtil.getIssoClient; doFilter uses it for remote validation and to
	 * refresh the remote session after a buffer hit.
	 */
	private IssoClient ssoClient;
	
	/** 默认权限检验，不在权限库登记的功能 */
	private String[] defaultPrivileges;
	
	/** 用户登录成功后的接口*/
	private ILoginOK loginOKFunction;
	
	/** 访问接口*/
	private IVisitFilter visitFilter;
	

	/**
	 * Null when usePrivilege is false or no, which turns off the privilege check in doFilter;
	 * being static, it is shared by all instances.
	 */
	private static PrivilegeData privilegeService;
	
	/**
	 * Web application context from init; doFilter records menu visits only when it is non-null,
	 * and it looks up the data source bean here.
	 */
	private ApplicationContext context = null;
	/**
	 * Bean name of the DataSource for visit logging and PrivilegeData; when empty, doFilter uses
	 * the bean named dataSource.
	 */
	private String dataSourceName;

	public void destroy() {
		notFilterUrls = null;
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// 判断本次请求是否要跳过检查;如果是直接跳过和同门过滤，直接调度到下一个过滤器中；
		// 否则，进行登录验证；
		boolean isSkip = checkSkipFilter(request);
		// A non-skipped request must pass every check below; each failure path redirects or writes
		// a response and returns without calling the chain.
		if (!isSkip) {
			long st=System.currentTimeMillis();
			
			String token = SSOUtil.getToken(request);
			log.debug("获取token：sso token=" + token);
			// A token that fails this check is rejected before any buffer or remote lookup.
			if (!SSOUtil.isValidateToken(token)) {
				log.info("SSO登录验证失败，请重新登录！");
				response.sendRedirect(getWholeUrl(request, loginURL));
				return;
			}
			ValidateTokenResponseDto ssoInfo=null;
			if(isUseLocalTokenBuffer)
			{
				/**从本地缓存进行SSO会话验证，注意，验证通过则通过，不检查权限，权限交由后面的逻辑进行判断*/
				ssoInfo = validateSSOFromBuffer(request, token);
				// A null from the buffer falls through to remote validation below; a non-null
				// invalid answer redirects at once.
				if (ssoInfo != null && !ssoInfo.isValid()) {
					log.info("SSO登录验证失败，请重新登录！");
					response.sendRedirect(getWholeUrl(request, loginURL));
					return;
				}
				if(ssoInfo!=null&&ssoInfo.isValid())
				{
					log.debug("validate from local buffer:OK..........");
					/**从本地验证成功后，立即刷新CAS上对应的session会话*/
					RefreshSSOThread.refreshSSOTime(ssoClient, request, token, appCode);
				}
			}
			if(ssoInfo==null)
			{
				/**本地缓冲未进行验证*/
				log.debug("validate from CAS..........");
				// Only valid answers are buffered, so an invalid token is checked remotely again
				// on its next request.
				ssoInfo = ssoClient.validateSSO(request, token, appCode);
				/**CAS验证通过的结果放入本地缓冲，以后的请求从本地缓冲验证*/
				if(isUseLocalTokenBuffer&&ssoInfo!=null&&ssoInfo.isValid())
					ClientTokenService.bufferTokenInfo(token, ssoInfo);
			}
			log.debug("验证SSO登录结果：ssoInfo:"+ssoInfo);
			long ed=System.currentTimeMillis();
			// The elapsed time covers token reading plus buffer or remote validation.
			Statistics.addValidateLog(ed-st);
			// The visit filter runs before the validity check, so it may get a null or invalid
			// ssoInfo and can set cookies even on requests that are then redirected.
			if(visitFilter!=null)
				visitFilter.onVisitProcess(ssoInfo, request, response);
			String defaultUrl=null;
			if(ssoInfo!=null)
			{
				String ssoFlag=request.getParameter("ssoFlag");	
				if("defaultUrl".equals(ssoFlag))
				{
					String str=request.getRequestURL().toString();
					String qstr=request.getQueryString();
					String url=str;
					if(CM.stringIsNotEmpty(qstr))
						url=url+"?"+qstr;
					defaultUrl=url;
					ClientUrl.setClientUrl(token, defaultUrl);
				}
			}
			if(defaultUrl==null)
				defaultUrl=ClientUrl.getClientUrl(token);
			if (ssoInfo == null || !ssoInfo.isValid()) {
				log.info("SSO登录验证失败，请重新登录！");
				// For error code 01010003 the login redirect carries cmd=gotoDefault and the
				// URL-encoded remembered URL, joined with & when the login URL already has a
				// query, e.g. /app/login.jsp becomes /app/login.jsp?cmd=gotoDefault&dfUrl=...
				if(ssoInfo!=null&&"01010003".equals(ssoInfo.getErrorCode()))
				{
					System.out.println("sessionTimeOut:--------------------------");
					String newUrl=getWholeUrl(request, loginURL);
					if(CM.stringIsNotEmpty(defaultUrl))
					{
						String ck=URLEncoder.encode(defaultUrl,"UTF-8");
						if(newUrl.indexOf("?")>0)
							newUrl+="&cmd=gotoDefault&dfUrl="+ck;
						else
							newUrl+="?cmd=gotoDefault&dfUrl="+ck;
					}
					System.out.println("redirectUrl="+newUrl);
					response.sendRedirect(newUrl);
					return;
				}
				response.sendRedirect(getWholeUrl(request, loginURL));
				return;
			}
			
			// The session is created if absent and holds the validated info under
			// IssoClient.SSO_INFO_NAME for later code.
			request.getSession(true).setAttribute(
					IssoClient.SSO_INFO_NAME, ssoInfo);
			// There is no check when usePrivilege was "false"/"no", when the user code is
			// "admin", or for a URL listed in defaultPrivileges.
			if(privilegeService!=null
					&&!"admin".equals(ssoInfo.getUserCode())&&!checkSkipPrivilege(request)){

			boolean bf = privilegeService.hasPrivilege(request,ssoInfo.getUserId(),token);
			// A denied request gets an inline UTF-8 HTML page and the chain is not called.
			if (bf==false) {
				log.info("has no privilege:::::::"+request.getRequestURL()+" userId="+ssoInfo.getUserId());
				StringBuffer sb=new StringBuffer();
				response.setCharacterEncoding("UTF-8");
				sb.append("<html>");
				sb.append("<head>");
				sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
				sb.append("</head>");
				sb.append("<h1>Access Denied</h1>");
				sb.append("您没有该权限");
				sb.append("</html>");
				PrintWriter pw=response.getWriter();
				pw.println(sb.toString());
				pw.close();
				return;
			}
			}
			String menuCode=request.getParameter("ssoMenuCode");
			// Visit counting needs both a non-empty ssoMenuCode parameter and the context from
			// init; errors are logged and do not stop the request.
			if(menuCode!=null&&menuCode.length()>0&&context!=null)
			{
				//如果指定了menuCode，则记录统计信息
				Connection conn=null;
				try
				{
					String dsName="dataSource";
					if(dataSourceName!=null&&dataSourceName.length()>0)
						dsName=dataSourceName;
					DataSource ds=(DataSource)context.getBean(dsName);
					conn=ds.getConnection();

					// Counts are kept per user code, menu code and calendar day, found by
					// formatting visit_time as yyyyMMdd and comparing it with today's date from
					// CM.formatDate.
					String 	sql="select t.visit_count from  seashell.intra_visit_log t where to_char(t.visit_time,'yyyyMMdd')=? and menu_code=? and user_code=?";
					PreparedStatement ps=conn.prepareStatement(sql);
					ps.setString(1, CM.formatDate("yyyyMMdd"));
					ps.setString(2, menuCode);
					ps.setString(3, ssoInfo.getUserCode());
					ResultSet rs=ps.executeQuery();
					int vcnt=0;
					if(rs.next())
						vcnt=rs.getInt(1);
					rs.close();
					ps.close();
					// No row for today (or a stored count of zero) inserts a new row; otherwise
					// today's row is incremented and its update_time set.
					if(vcnt==0)
					{
						sql="insert into seashell.intra_visit_log(user_id,user_code,user_name,menu_code) values(?,?,?,?)";
						PreparedStatement ps2=conn.prepareStatement(sql);
						ps2.setString(1, ssoInfo.getUserId());
						ps2.setString(2, ssoInfo.getUserCode());
						ps2.setString(3, ssoInfo.getUserName());
						ps2.setString(4, menuCode);
						ps2.executeUpdate();
						ps2.close();
					}else
					{
						sql="update  seashell.intra_visit_log t set t.visit_count=t.visit_count+1 ,t.update_time=sysdate  where to_char(t.visit_time,'yyyyMMdd')=? and menu_code=? and user_code=?";
						PreparedStatement ps3=conn.prepareStatement(sql);
						ps3.setString(1, CM.formatDate("yyyyMMdd"));
						ps3.setString(2, menuCode);
						ps3.setString(3, ssoInfo.getUserCode());
						ps3.executeUpdate();
						ps3.close();
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					log.error(e.getMessage(),e);
				}finally
				{
					//出错时也释放连接
					if(conn!=null)
						try{conn.close();}catch(Exception e){log.error(e.getMessage(),e);}
				}
			}
			// The hook runs only after every check has passed, and before the chain, with the
			// validated info.
			if(loginOKFunction!=null)
				loginOKFunction.afterLoginOK(request, ssoInfo);
		}
		// Skipped requests reach the chain directly with no token check.
		filterChain.doFilter(servletRequest, servletResponse);
	}

	/**
	 * Builds the request a remote check would send, with an empty visit URL and privilege
	 * validation off, and asks ClientTokenService to answer from its buffer; privileges are
	 * checked later in doFilter.
	 */
	private ValidateTokenResponseDto validateSSOFromBuffer(HttpServletRequest request,String token) {
		String explorerType = request.getHeader("user-agent");
		String userIp = request.getRemoteHost();
		ValidateTokenRequestDto r = new ValidateTokenRequestDto();
		r.setAppCode(appCode);
		r.setUserIp(userIp);
		r.setExplorerType(explorerType);
		r.setToken(token);
		r.setVisitUrl("");
		r.setValidatePrivilege(false);
		ValidateTokenResponseDto response=ClientTokenService.validateTokenFromBuffer(r);
		return response;
	}
	
	/**
	 * Makes a redirect target relative to this web application: absolute http(s) URLs and URLs
	 * already containing /ctx/ are returned unchanged, and others get the context path prefixed.
	 * With context /app, both login.jsp and /login.jsp become /app/login.jsp; a null url yields
	 * null.
	 */
	private String getWholeUrl(HttpServletRequest req, String url) {
		if (url == null)
			return null;
		if (url.startsWith("http://") ||url.startsWith("https://"))
			return url;
		
		String ctxPath = req.getContextPath();
		if (ctxPath.startsWith("/"))
			ctxPath = ctxPath.substring(1);
		if (ctxPath.endsWith("/"))
			ctxPath = ctxPath.substring(0, ctxPath.length() - 1);
		if (url.indexOf("/" + ctxPath + "/") >= 0) {
			return url;
		}
		if (url.startsWith("/"))
			url = "/" + ctxPath + url;
		else
			url = "/" + ctxPath + "/" + url;
		return url;
	}

	/**
	 * Returns the request URI without the context path, plus the query string, e.g.
	 * /app/user/list.do with a=1 gives /user/list.do?a=1. With checkMethod, a method parameter not
	 * already in the query string, such as one from a POST body, is appended:
	 * /user/list.do?a=1&method=save.
	 */
	private String getVisitUrl(HttpServletRequest req, boolean checkMethod) {
		String sURI = req.getRequestURI();
		String ctxpath = req.getContextPath();
		if (ctxpath.length() > 0 && ctxpath.charAt(ctxpath.length() - 1) == '/')
			ctxpath = ctxpath.substring(0, ctxpath.length() - 1);
		if (ctxpath.length() > 0 && sURI.indexOf(ctxpath) == 0)
			sURI = sURI.substring(ctxpath.length());
		String qstr = req.getQueryString();
		if (qstr != null && qstr.trim().length() > 0)
			sURI = sURI + "?" + qstr;

		if (checkMethod == true) {
			qstr = req.getQueryString();
			if (qstr != null && qstr.indexOf("method=") >= 0)
				return sURI;
			String method = req.getParameter("method");
			if (method != null && !method.trim().equals("")) // 在Request中指定了method参数
			{
				if (sURI.indexOf("?") > 0)
					sURI = sURI + "&method=" + method;
				else
					sURI = sURI + "?method=" + method;
			}
		}
		return sURI;
	}

	/**
	 * Reads all configuration; the container calls it once before any doFilter.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// With isIntra set, the login URL may come from the properties resource named by
		// casProperty, or from a fixed file path when that is empty; a missing resource is only
		// logged.
		String isIntra=filterConfig.getInitParameter("isIntra");
		if(CM.stringIsNotEmpty(isIntra))
		{
			String casProperty =filterConfig.getInitParameter("casProperty");
			if(CM.stringIsEmpty(casProperty))
			{
				casProperty="file:////nfs/envconfig/pmd/if/sso/99billSSO.properties";
			}
			DefaultResourceLoader resourceLoader=new DefaultResourceLoader();
			Resource resource =resourceLoader.getResource(casProperty);
			if(resource.exists())
			{
				try {
					Properties props = PropertiesLoaderUtils.loadProperties(resource);
					String casUrl=props.getProperty("sso.casUrl");
					SsoProperties ssopro=new SsoProperties();
					if(CM.stringIsNotEmpty(casUrl))
					{
						ssopro.setCasUrl(casUrl.trim());
					}
					String loginUrl=props.getProperty("sso.ssoLoginUrl");
					if(CM.stringIsNotEmpty(loginUrl))
					{
						ssopro.setSsoLoginUrl(loginUrl.trim());
					}
					loginURL=SsoProperties.getSsoLoginUrl();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else
			{
				log.info("not found resource:99billSSO.properties");
			}
		}

		// Comma-separated, trimmed patterns; an absent or blank parameter gives an empty array, so
		// checkSkipFilter returns false.
		String notFilterFiles = filterConfig.getInitParameter("notFilterFiles");
		
		if (notFilterFiles == null || notFilterFiles.trim().equals("")) {
			notFilterUrls = new String[0];
		} else {
			notFilterUrls = notFilterFiles.split(",");
		}
		for(int i=0;i<notFilterUrls.length;i++)
		{
			notFilterUrls[i]=notFilterUrls[i].trim();
		}

		String dpStr = filterConfig.getInitParameter("defaultPrivileges");
		if (dpStr == null || dpStr.trim().equals("")) {
			defaultPrivileges = new String[0];
		} else {
			defaultPrivileges = dpStr.split(",");
		}
		for(int i=0;i<notFilterUrls.length;i++)
		{
			notFilterUrls[i]=notFilterUrls[i].trim();
		}
		for(int i=0;i<defaultPrivileges.length;i++)
		{
			defaultPrivileges[i]=defaultPrivileges[i].trim();
		}
		appCode = filterConfig.getInitParameter("appCode");
		// The SsoProperties login URL wins; the loginURL init parameter is used only when that is
		// empty.
		loginURL=SsoProperties.getSsoLoginUrl();
		if(CM.stringIsEmpty(loginURL))
			loginURL = filterConfig.getInitParameter("loginURL");
		// Buffering is on only for true or yes, ignoring case.
		isUseLocalTokenBuffer="true".equalsIgnoreCase(filterConfig.getInitParameter("useLocalTokenBuffer"))||"yes".equalsIgnoreCase(filterConfig.getInitParameter("useLocalTokenBuffer"));
		String afterLoginBeanName=filterConfig.getInitParameter("afterLoginBeanName");
		String visitFilterBeanName=filterConfig.getInitParameter("visitFilterBeanName");
		
		String afterLoginOKClass=filterConfig.getInitParameter("afterLoginOKClass");
		String visitFilterClass=filterConfig.getInitParameter("visitFilterClass");
		// Hooks named by class are built with a no-arg constructor, and a failure leaves them
		// null; hooks named by bean in the try below are assigned later, so a bean name overrides
		// a class name.
		if(CM.stringIsNotEmpty(afterLoginOKClass))
		{
			try
			{
			Class cls=Class.forName(afterLoginOKClass);
			loginOKFunction=(ILoginOK)cls.newInstance();
			}catch(Exception e)
			{
				loginOKFunction=null;
				e.printStackTrace();
			}
		}
		
		if(CM.stringIsNotEmpty(visitFilterClass))
		{
			try
			{
			Class cls=Class.forName(visitFilterClass);
			visitFilter=(IVisitFilter)cls.newInstance();
			}catch(Exception e)
			{
				visitFilter=null;
				e.printStackTrace();
			}
		}
		System.out.println("!!!!!SsoFilter Init..............................");
		// ssoClient is assigned first. A failure, such as no web application context, stops init.
		try {
			ssoClient = SSOUtil.getIssoClient(filterConfig.getServletContext());
			if(CM.stringIsNotEmpty(afterLoginBeanName))
			{
				ApplicationContext context = WebApplicationContextUtils
				.getRequiredWebApplicationContext(filterConfig.getServletContext());
				loginOKFunction=(ILoginOK)context.getBean(afterLoginBeanName);
			}
			if(CM.stringIsNotEmpty(visitFilterBeanName))
			{
				ApplicationContext context = WebApplicationContextUtils
				.getRequiredWebApplicationContext(filterConfig.getServletContext());
				visitFilter=(IVisitFilter)context.getBean(visitFilterBeanName);
			}
			context = WebApplicationContextUtils
					.getRequiredWebApplicationContext(filterConfig
							.getServletContext());
			dataSourceName = filterConfig
					.getInitParameter("dataSourceName");
			
			String usePrivilege=filterConfig.getInitParameter("usePrivilege");
			// Any other value, including an absent parameter, creates PrivilegeData from the
			// context and data source name, which turns the privilege check on.
			if("false".equalsIgnoreCase(usePrivilege)||"no".equalsIgnoreCase(usePrivilege))
			{
				privilegeService=null;
			}else
			{
				privilegeService = new PrivilegeData(context,dataSourceName);				
			}
		} catch (Exception e) {
			log.error("初始化Bean配置s错误！",e);

			e.printStackTrace();
			throw new ServletException("初始化Bean配置错误！",e);
		}
	}

	/**
	 * Each pattern becomes a regex by doubling backslashes and replacing * with a run of URL
	 * characters; everything else stays regex syntax. The query string is cut off first, and only
	 * a match spanning the whole path counts, so /login* matches /login.do but not /x/login.do.
	 */
	private boolean checkSkipFilter(HttpServletRequest req) {
		if(notFilterUrls==null||notFilterUrls.length<=0)
			return false;
		String sURI=getVisitUrl(req, false);
		int qpos = sURI.indexOf('?');
		if (qpos >= 0)
			sURI = sURI.substring(0, qpos);
		String all = "[a-zA-Z0-9_./?=&\\\\\\-%$@#]*";
		for(int i=0;i<notFilterUrls.length;i++)
		{
			String urlStr=notFilterUrls[i];				
			if (urlStr == null || urlStr.length() < 1) {
				continue;
			}
			String regex = urlStr.replace("\\", "\\\\");
			regex = regex.replace("*", all);
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(sURI);
			if (m.find()) {
				int st = m.start();
				int end = m.end();
				if (st == 0 && end == sURI.length()) {
					return true;
				}
			}
		}
		
		return false;
	}

	private boolean checkSkipPrivilege(HttpServletRequest req) {
		
		if (defaultPrivileges == null || defaultPrivileges.length <= 0) {
			return false;
		}
		String sURI=getVisitUrl(req, true);
		String all = "[a-zA-Z0-9_./?=&\\\\\\-%$@#]*";
		for(int i=0;i<defaultPrivileges.length;i++)
		{
			String urlStr=defaultPrivileges[i];
			if (urlStr == null || urlStr.length() < 1) {
				continue;
			}
			String regex = urlStr.replace("\\", "\\\\");
			regex = regex.replace("*", all);
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(sURI);
			if (m.find()) {
				int st = m.start();
				int end = m.end();
				if (st == 0 && end == sURI.length()) {
					return true;
				}
			}			
		}
		return false;
	}


	/**
	 * These static accessors return the values last set by any instance's init.
	 */
	public static String getAppCode() {
		return appCode;
	}

	public static String getLoginURL() {
		return loginURL;
	}

	public static boolean isUseLocalTokenBuffer() {
		return isUseLocalTokenBuffer;
	}

	/**
	 * Overwrites the shared login URL for every instance until the next init resets it.
	 */
	public static void setLoginURL(String loginURL) {
		SsoFilter.loginURL = loginURL;
	}
}
