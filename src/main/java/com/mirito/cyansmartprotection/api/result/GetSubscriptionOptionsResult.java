/*
 * getSubscriptionOptions returns null unless the field was filled from outside, since nothing here
 * assigns it.
 */
package com.mirito.cyansmartprotection.api.result;

/**
 * The protection features the device's subscription grants
 */
public class GetSubscriptionOptionsResult extends Result {
    private SubscriptionOptions subscriptionOptions;

    public SubscriptionOptions getSubscriptionOptions() {
        return subscriptionOptions;
    }
}
