/*
 * Servlet that takes the SSO center's logout notice by POST. When cmd is "logout", it copies
 * appCode, userIp, explorerType and token from the request parameters into a
 * DestroyTokenRequestDto. It then drops the token from the local token buffer and destroys the
 * local session keyed by the same token. Any other cmd is only logged as an error. Only doPost is
 * overridden, so other HTTP methods get HttpServlet's default handling.
 */
package com.dalvonor.golden.inf.sso.http;

import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.service.ClientTokenService;
import com.dalvonor.golden.inf.sso.session.SessionService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 应用端接收SSO中心注销通知(cmd=logout)的HTTP COMMAND接口：<br>
 * 从本地token缓冲中删除token，并销毁其本地会话
 * 
 */
public class ClientTokenServiceHttp extends HttpServlet {
    private static Log log = LogFactory.getLog(ClientTokenServiceHttp.class);
    private static final long serialVersionUID = 3390176455281736902L;

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                                                                           IOException {
        String cmd = req.getParameter("cmd");
        if ("logout".equals(cmd)) {
            // 注销令牌
            DestroyTokenRequestDto r = new DestroyTokenRequestDto();
            r.setAppCode(req.getParameter("appCode"));
            r.setUserIp(req.getParameter("userIp"));
            r.setExplorerType(req.getParameter("explorerType"));
            r.setToken(req.getParameter("token"));
            // The buffer entry is removed before the session is destroyed, and both steps use the
            // token parameter, which is null when the request has no token parameter.
            ClientTokenService.destroyTokenFromBuffer(r);
            SessionService.destroySession(r.getToken());
            log.debug("注销令牌：" + r);
        } else {
            // Nothing is written to the response on an unknown command, so the caller gets no sign
            // of the rejection beyond the log.
            log.error("ClientTokenServiceHttp操作命令类型错误：cmd=" + cmd);
        }
    }
}
