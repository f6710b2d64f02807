package net.elrivex.mysos.dto.team.authorregister;

import net.elrivex.mysos.dto.team.BaseResponseDto;

/**
 * Reply of the authOrRegister request: the team id signed in to or registered, and its session
 * id.
 */
public class AuthOrRegisterResponseDto extends BaseResponseDto {
    public String teamId;
    public String sessionId;
}
