package net.elrivex.mysos.dto;

import java.util.Map;

/**
 * The HTTP reply of a failed request as an ErrorResponse carries it: status code, body and
 * headers.
 */
public class NetworkResponse {

    /** HTTP status code. */
    public final int statusCode;
    /** Raw body of the reply. */
    public final byte[] data;
    public final Map<String, String> headers;
    /** True when the server answered 304 Not Modified. */
    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
    }
}
