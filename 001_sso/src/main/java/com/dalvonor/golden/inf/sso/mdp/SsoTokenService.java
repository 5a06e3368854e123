/*
 * Declares the four token operations (create, validate, destroy and refresh), each taking one
 * request DTO. Creation returns the token string and validation returns a response object; destroy
 * and refresh return nothing.
 */
package com.dalvonor.golden.inf.sso.mdp;

import com.dalvonor.golden.inf.sso.mdp.dto.CreateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.DestroyTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.RefreshTokenTimeRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenRequestDto;
import com.dalvonor.golden.inf.sso.mdp.dto.ValidateTokenResponseDto;

/**
 * Implemented by SsoTokenServiceImpl, which times every operation except refresh.
 */
public interface SsoTokenService {
    
    /**
     * 生成token
     * @param dto
     * @return token字符串
     */
    String createToken(CreateTokenRequestDto dto);

    /**
     * 验证token
     * @param dto
     * @return 验证结果
     */
    ValidateTokenResponseDto validateToken(ValidateTokenRequestDto dto);

    /**
     * 销毁token
     * @param dto
     */
    void destroyToken(DestroyTokenRequestDto dto);

    /**
     * 刷新token时间
     * @param dto
     */
    void refreshTokenTime(RefreshTokenTimeRequestDto dto);
}
