package com.prinevia.zdetection.internal;

/**
 * The subscription status the cloud reports with COMMAND_UPDATE_SUBSCRIPTION_STATE.
 */
public enum SubscriptionState {
    /**
     * Only these two states are modelled; any other status has no constant.
     */
    SUBSCRIBED,
    TRIAL
}
