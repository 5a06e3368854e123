/*
 * Implements IssoClient over HTTP. Each public method reads the user-agent header and remote host
 * from the servlet request, fills a request DTO and hands it to a new SsoServiceHttpImpl built
 * from SsoProperties.getCasUrl(). The class keeps no state, so calls are independent. Validate and
 * destroy first check the token with SSOUtil.isValidateToken and skip the remote call when that
 * check fails.
 */
package com.dalvonor.golden.inf.sso.client;

import com.dalvonor.golden.inf.sso.http.SsoServiceHttpImpl;
import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.service.SsoProperties;
import com.dalvonor.golden.inf.sso.util.SSOUtil;

import javax.servlet.http.HttpServletRequest;

public class SsoClientHttp implements IssoClient
{
    /**
     * 登录成功产生token值
     */
    public String registerSSO(HttpServletRequest request, CreateTokenRequestDto createRequestDto)
    {
        String explorerType = request.getHeader("user-agent");
        String userIp = request.getRemoteHost();
        // Writes the browser and IP into the caller's DTO, so that object is changed after the
        // call.
        createRequestDto.setExplorerType(explorerType);
        createRequestDto.setUserIp(userIp);
        return this.registerSSO(createRequestDto);
    }

    /**
     * 校验token值
     */
    public ValidateTokenResponseDto validateSSO(HttpServletRequest request, String token,
            String appCode)
    {
        // A token that fails the local check gets a not-valid response with error code 01010001,
        // without contacting the server.
        if (!SSOUtil.isValidateToken(token))
        {
            ValidateTokenResponseDto resp = new ValidateTokenResponseDto();
            resp.setValid(false);
            resp.setErrorCode("01010001");
            return resp;
        }
        String explorerType = request.getHeader("user-agent");
        String userIp = request.getRemoteHost();
        String vUrl = this.getVisitUrl(request, true);
        return this.validateSSO(appCode, token, userIp, explorerType, vUrl);
    }

    /**
     * 撤销成功注销token值
     */
    public void destroySSO(HttpServletRequest request, String token, String appCode)
    {
        if (!SSOUtil.isValidateToken(token))
        {
            // An invalid token is dropped silently; nothing is sent and no error is raised.
            return;
        }
        String explorerType = request.getHeader("user-agent");
        String userIp = request.getRemoteHost();
        this.destroySSO(appCode, token, userIp, explorerType);
    }

    /**
     * 登录成功产生token值
     */
    private String registerSSO(CreateTokenRequestDto createRequestDto)
    {
        SsoServiceHttpImpl ssoTokenService = new SsoServiceHttpImpl(SsoProperties.getCasUrl());
        /**
         * 远程过程调用创建TOKEN
         */
        String token = ssoTokenService.createToken(createRequestDto);
        return token;
    }

    /**
     * 校验token值
     */
    private ValidateTokenResponseDto validateSSO(String appCode, String token, String userIp,
            String explorerType, String visitUrl)
    {
        ValidateTokenRequestDto r = new ValidateTokenRequestDto();
        r.setAppCode(appCode);
        r.setUserIp(userIp);
        r.setExplorerType(explorerType);
        r.setToken(token);
        r.setVisitUrl(visitUrl);
        // Every validation from this class asks for privilege checking on the visit URL built by
        // getVisitUrl.
        r.setValidatePrivilege(true);

        SsoServiceHttpImpl ssoTokenService = new SsoServiceHttpImpl(SsoProperties.getCasUrl());
        ValidateTokenResponseDto response = ssoTokenService.validateToken(r);
        return response;
    }

    /**
     * 撤销成功注销token值
     */
    private void destroySSO(String appCode, String token, String userIp, String explorerType)
    {
        DestroyTokenRequestDto r = new DestroyTokenRequestDto();
        r.setAppCode(appCode);
        r.setUserIp(userIp);
        r.setExplorerType(explorerType);
        r.setToken(token);

        SsoServiceHttpImpl ssoTokenService = new SsoServiceHttpImpl(SsoProperties.getCasUrl());
        ssoTokenService.destroyToken(r);
    }

    /**
     * Example: URI /app/user/list.do, context /app, query page=2 and a posted method=view give
     * /user/list.do?page=2&method=view. A query that already contains method= is returned with no
     * addition.
     */
    private String getVisitUrl(HttpServletRequest req, boolean checkMethod)
    {
        // 去掉上下文路径，附加查询串，并在需要时补上method参数
        String sURI = req.getRequestURI();
        String ctxpath = req.getContextPath();
        // Cutting a trailing slash keeps the leading slash on the path left after the prefix strip
        // below.
        if (ctxpath.length() > 0 && ctxpath.charAt(ctxpath.length() - 1) == '/')
            ctxpath = ctxpath.substring(0, ctxpath.length() - 1);
        if (ctxpath.length() > 0 && sURI.indexOf(ctxpath) == 0)
            sURI = sURI.substring(ctxpath.length());
        String qstr = req.getQueryString();
        if (qstr != null && qstr.trim().length() > 0)
        {
            sURI += "?" + qstr;
        }
        if (checkMethod)
        {
            qstr = req.getQueryString();
            // An existing method= in the query string means the URL already carries it, so it is
            // not added twice.
            if (qstr != null && qstr.indexOf("method=") >= 0)
                return sURI;

            // getParameter also sees posted form fields, so a method sent in the body reaches the
            // URL here.
            String method = req.getParameter("method");
            if (method != null && !method.trim().equals(""))
            {
                if (sURI.indexOf("?") > 0)
                    sURI += "&method=" + method;
                else
                    sURI += "?method=" + method;
            }
        }

        return sURI;
    }

    /**
     * RefreshSSOThread invokes this for each batched token; like the other methods, it opens a
     * fresh service per call.
     */
    public void refreshTokenTime(RefreshTokenTimeRequestDto r)
    {
        SsoServiceHttpImpl ssoTokenService = new SsoServiceHttpImpl(SsoProperties.getCasUrl());
        ssoTokenService.refreshToken(r);
    }
}
