package net.elrivex.mysos.dto.team.activate;

import net.elrivex.mysos.dto.team.BaseResponseDto;

/**
 * Reply of the activate request: the activated team id and its session id.
 */
public class ActivateResponseDto extends BaseResponseDto {
    public String teamId;
    public String sessionId;
}
