package net.elrivex.mysos.dto.team;

/**
 * Base of the replies of the team account requests that WebAPI hands to a BaseResponseListener:
 * the HTTP status code of the reply.
 */
public class BaseResponseDto {
    public int statusCode;
}
