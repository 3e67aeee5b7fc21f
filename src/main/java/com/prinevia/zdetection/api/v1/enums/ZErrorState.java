package com.prinevia.zdetection.api.v1.enums;

/**
 * The last error of the login and licence checks, NO_ERROR when there is none.
 */
public enum ZErrorState {
    /**
     * NO_ERROR comes first, so it has ordinal zero.
     */
    NO_ERROR,
    AUTH_FAILED,
    CONNECTION_ERROR,
    LICENSE_EXPIRED,
    LICENSE_INVALID,
    LICENSE_LIMIT_EXCEEDED,
    LOGGED_OUT,
    LOGIN_CANCELLED
}
