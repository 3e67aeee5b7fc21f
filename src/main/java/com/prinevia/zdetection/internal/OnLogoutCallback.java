package com.prinevia.zdetection.internal;

/**
 * Told when the server ends the session with COMMAND_LOGOUT; the message is the one the server
 * sent for the user.
 */
public interface OnLogoutCallback {
    /**
     * Only the user message is passed; the callback gets no reason code or status.
     */
    void onServerLogout(String userMessage);
}
