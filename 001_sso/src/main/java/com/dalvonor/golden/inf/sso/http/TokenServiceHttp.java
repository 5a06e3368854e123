/*
 * Server side of the same form-post protocol: doPost reads the cmd parameter and picks one of four
 * branches. Each branch copies request parameters into a request DTO and calls the matching static
 * TokenService method. Registration, validation and destruction time the call into Statistics, and
 * registration and validation write a UTF-8 plain-text answer through writeResponse. Parameter
 * names and the !@! field order here must match SsoServiceHttpImpl, which parses the reply by
 * position; doGet only returns a fixed HTML page, and main is a standalone String.split
 * demonstration.
 */
package com.dalvonor.golden.inf.sso.http;

import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.service.TokenService;
import com.dalvonor.golden.inf.sso.util.CM;
import com.dalvonor.golden.inf.sso.util.Statistics;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 提供调用令牌服务的HTTP COMMAND接口<br>
 * 
 */
public class TokenServiceHttp extends HttpServlet {
    private static Log log = LogFactory.getLog(TokenServiceHttp.class);
    private static final long serialVersionUID = -6923302211065874969L;

    /**
     * Fixed HTML page for GET requests; no token command is handled on this path.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                                                                          IOException {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        out.println("<HTML>");
        out.println("  <HEAD><TITLE>ACME CAS SERVLET</TITLE></HEAD>");
        out.println("  <BODY>");
        out.print("    This is ");
        out.print("ACME CAS SERVLET");
        out.println(", using the GET method");
        out.println("  </BODY>");
        out.println("</HTML>");
        out.flush();
        out.close();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                                                                           IOException {
        // A missing cmd is null, which matches none of the equals checks and ends in the error log
        // at the bottom, with no body written.
        String cmd = req.getParameter("cmd");
        if ("registerSSO".equals(cmd)) {
            // 创建令牌
            long st = System.currentTimeMillis();
            CreateTokenRequestDto r = new CreateTokenRequestDto();
            r.setAppCode(req.getParameter("appCode"));
            r.setUserId(req.getParameter("userId"));
            r.setUserIp(req.getParameter("userIp"));
            r.setExplorerType(req.getParameter("explorerType"));
            r.setUserCode(req.getParameter("userCode"));
            r.setUserName(req.getParameter("userName"));
            r.setOrgId(req.getParameter("orgId"));
            r.setOrgCode(req.getParameter("orgCode"));
            r.setOrgName(req.getParameter("orgName"));
            r.setDepartmentId(req.getParameter("departmentId"));
            r.setDepartmentCode(req.getParameter("departmentCode"));
            r.setDepartmentName(req.getParameter("departmentName"));
            r.setMemo(req.getParameter("memo"));
            r.setUserType(req.getParameter("userType"));
            r.setOtherInfo1(req.getParameter("otherInfo1"));
            r.setOtherInfo2(req.getParameter("otherInfo2"));
            r.setOtherInfo3(req.getParameter("otherInfo3"));
            r.setOtherInfo4(req.getParameter("otherInfo4"));
            String token = TokenService.createToken(r);
            // The clock stops before writeResponse, so the create statistic excludes output time,
            // unlike the validate branch.
            long ed = System.currentTimeMillis();
            Statistics.addCreateLog(ed - st);
            log.debug("创建令牌成功");
            writeResponse(token, resp);
        } else if ("validateSSO".equals(cmd)) {
            // 验证令牌
            long st = System.currentTimeMillis();
            ValidateTokenRequestDto r = new ValidateTokenRequestDto();
            r.setAppCode(req.getParameter("appCode"));
            r.setUserIp(req.getParameter("userIp"));
            r.setExplorerType(req.getParameter("explorerType"));
            r.setToken(req.getParameter("token"));
            // Only the text true, in any case, turns on the privilege check; a missing parameter
            // gives false.
            r.setValidatePrivilege("true".equalsIgnoreCase(req.getParameter("validatePrivilege")));
            r.setVisitUrl(req.getParameter("visitUrl"));
            ValidateTokenResponseDto rt = TokenService.validateToken(r);
            // Each of the 18 fields is followed by !@!, the last one included, so the reply ends
            // with the separator; the client reads indexes 0 to 17 and the order must not change.
            // A null value is appended as the text null.
            StringBuffer sb = new StringBuffer();
            sb.append(rt.isValid()).append("!@!");
            sb.append(rt.getErrorCode()).append("!@!");
            sb.append(rt.getToken()).append("!@!");
            sb.append(rt.getUserId()).append("!@!");
            sb.append(rt.getUserCode()).append("!@!");
            sb.append(rt.getUserName()).append("!@!");
            sb.append(rt.getOrgId()).append("!@!");
            sb.append(rt.getOrgCode()).append("!@!");
            sb.append(rt.getOrgName()).append("!@!");
            sb.append(rt.getDepartmentId()).append("!@!");
            sb.append(rt.getDepartmentCode()).append("!@!");
            sb.append(rt.getDepartmentName()).append("!@!");
            sb.append(rt.getMemo()).append("!@!");
            sb.append(rt.getUserType()).append("!@!");
            sb.append(rt.getOtherInfo1()).append("!@!");
            sb.append(rt.getOtherInfo2()).append("!@!");
            sb.append(rt.getOtherInfo3()).append("!@!");
            sb.append(rt.getOtherInfo4()).append("!@!");
            writeResponse(sb.toString(), resp);
            // Taken after writeResponse, so this time includes sending the reply.
            long ed = System.currentTimeMillis();
            Statistics.addValidateLog(ed - st);
            log.debug("验证令牌：" + r);
        } else if ("destroySSO".equals(cmd)) {
            // 销毁令牌
            long st = System.currentTimeMillis();
            DestroyTokenRequestDto r = new DestroyTokenRequestDto();
            r.setAppCode(req.getParameter("appCode"));
            r.setUserIp(req.getParameter("userIp"));
            r.setExplorerType(req.getParameter("explorerType"));
            r.setToken(req.getParameter("token"));
            // Nothing is written back; the client only checks the HTTP status, which stays at the
            // container default of 200 when no error is raised.
            TokenService.destroyToken(r);
            long ed = System.currentTimeMillis();
            Statistics.addDestroyLog(ed - st);
            log.debug("销毁令牌：" + r);
        } else if ("refreshSSO".equals(cmd)) {
            // 刷新令牌
            RefreshTokenTimeRequestDto r = new RefreshTokenTimeRequestDto();
            // This branch records no Statistics entry and writes no body.
            r.setAppCode(req.getParameter("appCode"));
            r.setUserIp(req.getParameter("userIp"));
            r.setExplorerType(req.getParameter("explorerType"));
            r.setToken(req.getParameter("token"));
            r.setVisitTimeSpan(CM.toLongObj(req.getParameter("timeSpan")));
            TokenService.refreshToken(r);
            log.debug("刷新令牌：" + r);
        } else {
            log.error("TokenServiceHttp操作命令类型错误：cmd=" + cmd);
        }
    }

    /**
     * Content type and encoding are set before getWriter so that the writer encodes in UTF-8. The
     * length is the UTF-8 byte count rather than str.length(), so multi-byte characters are
     * counted in full.
     */
    private void writeResponse(String str, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("UTF-8");
        resp.setContentLength(str.getBytes("UTF-8").length);
        PrintWriter out = resp.getWriter();
        out.print(str);
        out.flush();
        out.close();
    }

    /**
     * Shows that String.split with limit 0 drops trailing empty strings but keeps leading ones:
     * the sample prints size=4 with the pieces empty, avc, empty and OK, while the three trailing
     * empty fields vanish.
     */
    public static void main(String[] args) {
        String str = "!@!avc!@!!@!OK!@!!@!!@!";
        String[] t = str.split("!@!", 0);
        System.out.println("size=" + t.length);
        for (int i = 0; i < t.length; i++) {
            System.out.println(i + ":" + t[i]);
        }
    }
}
