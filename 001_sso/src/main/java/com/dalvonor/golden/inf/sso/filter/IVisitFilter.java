/*
 * Hook called by SsoFilter on each checked request before the validity check, so ssoInfo may be
 * null or invalid.
 */
package com.dalvonor.golden.inf.sso.filter;

import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IVisitFilter {
	public void onVisitProcess(ValidateTokenResponseDto ssoInfo,HttpServletRequest req,HttpServletResponse resp);

}
