/*
 * Client side of a form-post token protocol. Each of the four public methods builds its own
 * HttpClient, POSTs form parameters to the one configured URL with a cmd value naming the
 * operation, and releases the connection in finally. The cmd values and parameter names are the
 * ones TokenServiceHttp.doPost reads, so the two classes must change together. createToken returns
 * the raw UTF-8 response body, and validateToken splits the body on the !@! separator into an
 * 18-field ValidateTokenResponseDto. destroyToken and refreshToken only log whether the status was
 * 200; no state but ssoURL is kept between calls, and any failure is printed and becomes a null
 * result or a plain return.
 */
package com.dalvonor.golden.inf.sso.http;

import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.util.CM;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TokenService SERVICE实现类（基于HTTP）<br>
 * 
 */
public class SsoServiceHttpImpl  {

    Log log                                                    = LogFactory.getLog(SsoServiceHttpImpl.class);
    /**
     * Endpoint that every command is POSTed to; the operation is chosen by the cmd parameter, not
     * by the path.
     */
    private String            ssoURL;

    public SsoServiceHttpImpl(String ssoURL) {
        this.ssoURL = ssoURL;
    }

    /**
     * Sends every registration field, each passed through CM.stringNoNull, and returns the whole
     * response body decoded as UTF-8 as the token. It returns null both on a non-200 status and on
     * any exception, so a caller cannot tell a refused request from a transport error.
     */
    public String createToken(CreateTokenRequestDto r) {
        HttpClient http = new HttpClient(new SimpleHttpConnectionManager(true)); // 释放时关闭连接
        PostMethod pm = null;
        try {
            // UTF-8 is set for body, headers and credentials so that non-ASCII values such as
            // userName or orgName are sent as UTF-8, matching the UTF-8 decoding of the reply
            // below.
            HttpClientParams ps = http.getParams();
            ps.setContentCharset("UTF-8");
            ps.setHttpElementCharset("UTF-8");
            ps.setCredentialCharset("UTF-8");
            pm = new PostMethod(ssoURL);
            pm.addParameter(new NameValuePair("cmd", "registerSSO"));
            pm.addParameter(new NameValuePair("appCode", CM.stringNoNull(r.getAppCode())));
            pm.addParameter(new NameValuePair("userId", CM.stringNoNull(r.getUserId())));
            pm.addParameter(new NameValuePair("userIp", CM.stringNoNull(r.getUserIp())));
            pm.addParameter(new NameValuePair("explorerType", CM.stringNoNull(r.getExplorerType())));
            pm.addParameter(new NameValuePair("userCode", CM.stringNoNull(r.getUserCode())));
            pm.addParameter(new NameValuePair("userName", CM.stringNoNull(r.getUserName())));
            pm.addParameter(new NameValuePair("orgId", CM.stringNoNull(r.getOrgId())));
            pm.addParameter(new NameValuePair("orgCode", CM.stringNoNull(r.getOrgCode())));
            pm.addParameter(new NameValuePair("orgName", CM.stringNoNull(r.getOrgName())));
            pm.addParameter(new NameValuePair("departmentId", CM.stringNoNull(r
                .getDepartmentId())));
            pm.addParameter(new NameValuePair("departmentCode", CM.stringNoNull(r
                .getDepartmentCode())));
            pm.addParameter(new NameValuePair("departmentName", CM.stringNoNull(r
                .getDepartmentName())));
            pm.addParameter(new NameValuePair("memo", CM.stringNoNull(r.getMemo())));
            pm.addParameter(new NameValuePair("userType", CM.stringNoNull(r.getUserType())));
            pm.addParameter(new NameValuePair("otherInfo1", CM.stringNoNull(r.getOtherInfo1())));
            pm.addParameter(new NameValuePair("otherInfo2", CM.stringNoNull(r.getOtherInfo2())));
            pm.addParameter(new NameValuePair("otherInfo3", CM.stringNoNull(r.getOtherInfo3())));
            pm.addParameter(new NameValuePair("otherInfo4", CM.stringNoNull(r.getOtherInfo4())));
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // gives null.
            int status = http.executeMethod(pm);
            if (status != 200) {
                return null;
            }
            byte[] data = pm.getResponseBody();
            // The full body is the token, taken as is with no trimming or parsing.
            String token = new String(data, "UTF-8");
            log.debug("创建SSO令牌成功");
            return token;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // pm is null only if something failed before it was built; releasing here closes the
            // connection on the success, non-200 and exception paths alike, because of the flag
            // given to the connection manager.
            if (pm != null) {
                pm.releaseConnection();
            }
        }
        return null;
    }

    /**
     * Returns null on a non-200 status, on an exception, or when the body splits into fewer than
     * 18 pieces; otherwise every field is copied by position.
     */
    public ValidateTokenResponseDto validateToken(ValidateTokenRequestDto r) {
        HttpClient http = new HttpClient(new SimpleHttpConnectionManager(true)); // 释放时关闭连接
        PostMethod pm = null;
        try {
            HttpClientParams ps = http.getParams();
            ps.setContentCharset("UTF-8");
            ps.setHttpElementCharset("UTF-8");
            ps.setCredentialCharset("UTF-8");
            pm = new PostMethod(ssoURL);
            pm.addParameter(new NameValuePair("cmd", "validateSSO"));
            pm.addParameter(new NameValuePair("appCode", CM.stringNoNull(r.getAppCode())));
            pm.addParameter(new NameValuePair("visitUrl", CM.stringNoNull(r.getVisitUrl())));
            // The flag is sent as the text true or false, which the servlet reads
            // case-insensitively.
            pm.addParameter(new NameValuePair("validatePrivilege", "" + r.isValidatePrivilege()));
            pm.addParameter(new NameValuePair("token", CM.stringNoNull(r.getToken())));
            pm.addParameter(new NameValuePair("userIp", CM.stringNoNull(r.getUserIp())));
            pm.addParameter(new NameValuePair("explorerType", CM.stringNoNull(r.getExplorerType())));
            int status = http.executeMethod(pm);
            if (status != 200) {
                return null;
            }
            byte[] data = pm.getResponseBody();
            String resStr = new String(data, "UTF-8");
            // The servlet writes 18 values, each followed by !@!, in the same order as the setters
            // below, so index 0 is the validity flag and index 17 is otherInfo4.
            String[] t = CM.splitString(resStr, "!@!", true);
            // t.length <= 17 rejects anything shorter than 18 pieces, because t[17] is the last
            // index read; pieces past index 17 are ignored.
            if (t == null || t.length <= 17) {
                return null;
            }
            ValidateTokenResponseDto rt = new ValidateTokenResponseDto();
            // Index 0 holds the boolean the servlet appended, so valid is true only for the text
            // true, in any case.
            rt.setValid("true".equalsIgnoreCase(t[0]));
            rt.setErrorCode(t[1]);
            rt.setToken(t[2]);
            rt.setUserId(t[3]);
            rt.setUserCode(t[4]);
            rt.setUserName(t[5]);
            rt.setOrgId(t[6]);
            rt.setOrgCode(t[7]);
            rt.setOrgName(t[8]);
            rt.setDepartmentId(t[9]);
            rt.setDepartmentCode(t[10]);
            rt.setDepartmentName(t[11]);
            rt.setMemo(t[12]);
            rt.setUserType(t[13]);
            rt.setOtherInfo1(t[14]);
            rt.setOtherInfo2(t[15]);
            rt.setOtherInfo3(t[16]);
            rt.setOtherInfo4(t[17]);
            return rt;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pm != null) {
                pm.releaseConnection();
            }
        }
        return null;
    }

    /**
     * The outcome only reaches the info log, with status 200 taken as success; nothing is
     * returned, and exceptions are printed and swallowed.
     */
    public void destroyToken(DestroyTokenRequestDto r) {
        HttpClient http = new HttpClient(new SimpleHttpConnectionManager(true)); // 释放时关闭连接
        PostMethod pm = null;
        try {
            HttpClientParams ps = http.getParams();
            ps.setContentCharset("UTF-8");
            ps.setHttpElementCharset("UTF-8");
            ps.setCredentialCharset("UTF-8");
            pm = new PostMethod(ssoURL);
            pm.addParameter(new NameValuePair("cmd", "destroySSO"));
            pm.addParameter(new NameValuePair("appCode", CM.stringNoNull(r.getAppCode())));
            pm.addParameter(new NameValuePair("token", CM.stringNoNull(r.getToken())));
            pm.addParameter(new NameValuePair("userIp", CM.stringNoNull(r.getUserIp())));
            pm.addParameter(new NameValuePair("explorerType", CM.stringNoNull(r.getExplorerType())));
            int status = http.executeMethod(pm);
            if (status == 200) {
                log.info("销毁SSO成功！ " + r);
            } else {
                log.info("销毁SSO失败！ " + r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pm != null) {
                pm.releaseConnection();
            }
        }
    }
    
    /**
     * Same pattern as destroyToken with an extra timeSpan parameter, which the servlet turns back
     * into a number with CM.toLongObj.
     */
    public void refreshToken(RefreshTokenTimeRequestDto r) {
        HttpClient http = new HttpClient(new SimpleHttpConnectionManager(true)); // 释放时关闭连接
        PostMethod pm = null;
        try {
            HttpClientParams ps = http.getParams();
            ps.setContentCharset("UTF-8");
            ps.setHttpElementCharset("UTF-8");
            ps.setCredentialCharset("UTF-8");
            pm = new PostMethod(ssoURL);
            pm.addParameter(new NameValuePair("cmd", "refreshSSO"));
            pm.addParameter(new NameValuePair("appCode", CM.stringNoNull(r.getAppCode())));
            pm.addParameter(new NameValuePair("token", CM.stringNoNull(r.getToken())));
            pm.addParameter(new NameValuePair("userIp", CM.stringNoNull(r.getUserIp())));
            pm.addParameter(new NameValuePair("explorerType", CM.stringNoNull(r.getExplorerType())));
            pm.addParameter(new NameValuePair("timeSpan", "" + r.getVisitTimeSpan()));
            int status = http.executeMethod(pm);
            if (status == 200) {
                log.info("刷新SSO成功！ " + r);
            } else {
                log.info("刷新SSO失败！ " + r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pm != null) {
                pm.releaseConnection();
            }
        }
    }
}
