package com.prinevia.zdetection.internal;

/**
 * Told when the cloud reports a new subscription state.
 */
public interface SubscriptionChangedCallback {
    /**
     * Receives one of SubscriptionState's constants, currently SUBSCRIBED or TRIAL.
     */
    void onSubscriptionStateChange(SubscriptionState subscriptionState);
}
