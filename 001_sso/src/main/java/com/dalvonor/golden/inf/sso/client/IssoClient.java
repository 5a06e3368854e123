/*
 * Contract for a single sign-on client: register a token after login, validate or destroy one for
 * a request and application code, and report token activity.
 */
package com.dalvonor.golden.inf.sso.client;

import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;

import javax.servlet.http.HttpServletRequest;

public interface IssoClient
{
    public static final String SSO_INFO_NAME = "SSO_INFO_NAME@99bill.com";

    public String registerSSO(HttpServletRequest request, CreateTokenRequestDto createRequestDto);

    public ValidateTokenResponseDto validateSSO(HttpServletRequest request, String token, String appCode);

    public void destroySSO(HttpServletRequest request, String token, String appCode);

    /**
     * RefreshSSOThread calls this with visitTimeSpan holding elapsed milliseconds, not a
     * timestamp.
     */
    public void refreshTokenTime(RefreshTokenTimeRequestDto r);
}
