/*
 * Implements SsoTokenService by forwarding each call to the static TokenService methods. For
 * create, validate and destroy it also measures the elapsed wall-clock milliseconds and hands them
 * to the matching Statistics method. Refresh is forwarded without timing.
 */
package com.dalvonor.golden.inf.sso.mdp.service;

import com.dalvonor.golden.inf.sso.mdp.SsoTokenService;
import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;
import com.dalvonor.golden.inf.sso.service.TokenService;
import com.dalvonor.golden.inf.sso.util.Statistics;

public class SsoTokenServiceImpl implements SsoTokenService {
    
    @Override
    public String createToken(CreateTokenRequestDto dto) {
        // The duration is recorded only after the delegate returns normally; if TokenService
        // throws, no Statistics entry is made and the exception propagates to the caller.
        long st = System.currentTimeMillis();
        String token = TokenService.createToken(dto);
        long ed = System.currentTimeMillis();
        Statistics.addCreateLog(ed - st);
        return token;
    }

    @Override
    public ValidateTokenResponseDto validateToken(ValidateTokenRequestDto dto) {
        long st = System.currentTimeMillis();
        ValidateTokenResponseDto rt = TokenService.validateToken(dto);
        long ed = System.currentTimeMillis();
        // The resolution is that of System.currentTimeMillis, so very fast calls can be recorded
        // as 0.
        Statistics.addValidateLog(ed - st);
        return rt;
    }

    @Override
    public void destroyToken(DestroyTokenRequestDto dto) {
        long st = System.currentTimeMillis();
        TokenService.destroyToken(dto);
        long ed = System.currentTimeMillis();
        Statistics.addDestroyLog(ed - st);
    }

    @Override
    public void refreshTokenTime(RefreshTokenTimeRequestDto dto) {
        TokenService.refreshToken(dto);
    }

}
