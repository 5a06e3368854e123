/*
 * Implements IssoClient by delegating to an injected SsoTokenService. Public methods take the
 * user-agent and remote host from the servlet request, build the matching DTO and pass it on.
 * setSsoTokenService must be called before any other method, because every remote step goes
 * through that field. Validate and destroy reject tokens that fail SSOUtil.isValidateToken before
 * any service call, and validation carries the visit URL from getVisitUrl.
 */
package com.dalvonor.golden.inf.sso.client;

import com.dalvonor.golden.inf.sso.mdp.SsoTokenService;
import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.util.SSOUtil;

import javax.servlet.http.HttpServletRequest;

public class SsoClientMdp implements IssoClient
{
    /**
     * Package-private and set only through setSsoTokenService; shared by all calls on this
     * instance.
     */
    SsoTokenService ssoTokenService;

    /**
     * 登录成功产生token值
     */
    public String registerSSO(HttpServletRequest request, CreateTokenRequestDto createRequestDto)
    {
        String explorerType = request.getHeader("user-agent");
        String userIp = request.getRemoteHost();
        // Mutates the caller's DTO with the browser and IP before it is sent.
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
        // An invalid format yields a not-valid response with error code 01010001 and no service
        // call.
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
            // Nothing is sent for a token that fails the check, and the caller is not told.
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
        // Each validation from this client asks for privilege checking on visitUrl.
        r.setValidatePrivilege(true);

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
        ssoTokenService.destroyToken(r);
    }

    /**
     * Example: /app/a.do?x=1 under context /app, with a posted method=save, gives
     * /a.do?x=1&method=save; with checkMethod false it gives /a.do?x=1.
     */
    private String getVisitUrl(HttpServletRequest req, boolean checkMethod)
    {
        // 去掉上下文路径，附加查询串，并在需要时补上method参数
        String sURI = req.getRequestURI();
        String ctxpath = req.getContextPath();
        // Dropping a trailing slash from the context keeps the leading slash of the remaining
        // path.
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
            // An existing method= in the query string ends processing, so the parameter is not
            // duplicated.
            if (qstr != null && qstr.indexOf("method=") >= 0)
                return sURI;

            String method = req.getParameter("method");
            if (method != null && !method.trim().equals(""))
            {
                // An index above zero means a query string is already present, so & is used
                // instead of ?.
                if (sURI.indexOf("?") > 0)
                    sURI += "&method=" + method;
                else
                    sURI += "?method=" + method;
            }
        }

        return sURI;
    }

    public void setSsoTokenService(SsoTokenService ssoTokenService)
    {
        this.ssoTokenService = ssoTokenService;
    }

    /**
     * Target of RefreshSSOThread's batched calls; visitTimeSpan here is elapsed milliseconds, not
     * a timestamp.
     */
    public void refreshTokenTime(RefreshTokenTimeRequestDto r)
    {
        ssoTokenService.refreshTokenTime(r);
    }
}
