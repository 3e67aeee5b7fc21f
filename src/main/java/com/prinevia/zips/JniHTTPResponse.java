package com.prinevia.zips;

/**
 * A wrapper around an HTTP response filled in from JNI.
 *
 */
public class JniHTTPResponse {

    /**
     * Fields are package-private so native code can fill them; until it does, status stays 0 and
     * the rest stay null.
     */
    int status = 0;
    String[] headers = null;
    byte[] body = null;
    String exception = null;
    byte[] cert = null;

    /**
     * The body of this JniHTTPResponse
     * @return byte array
     */
    public byte[] getBody() {
        return body;
    }

    /** The certificate data received with this response. */
    public byte[] getCert(){
        return this.cert;
    }

    /**
     * The exception generated from this JniHTTPResponse
     * @return String
     */
    public String getException() {
        // A non-null exception text is the only sign here that the request failed instead of
        // returning a status.
        return exception;
    }

    /**
     * The headers field within this JniHTTPResponse
     * @return String[]
     */
    public String[] getHeaders() {
        return headers;
    }

    /**
     * The HttpStatus code.
     * @return int
     */
    public int getStatus() {
        return status;
    }

}
