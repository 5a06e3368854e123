/*
 * Visit hook that copies a non-blank defaultUrlId request parameter into a urlId cookie; it
 * ignores the SSO info and only prints any exception.
 */
package com.dalvonor.golden.inf.sso.filter;

import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.util.SSOUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultVisitFilter implements IVisitFilter {

	public void onVisitProcess(ValidateTokenResponseDto ssoInfo,
			HttpServletRequest req, HttpServletResponse resp) {
		try {
			String defaultUrlId = req.getParameter("defaultUrlId");
			// Whitespace-only values are skipped.
			if (defaultUrlId != null && defaultUrlId.trim().length() > 0) {
				SSOUtil.setCookie(resp, "urlId", defaultUrlId, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
