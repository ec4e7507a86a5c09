/*
 * A getter-only record of one child's id, msisdn and pushChannelId. Nothing here assigns the
 * fields, so an unfilled id reads 0 and the strings read null.
 */
package com.mirito.cyansmartprotection.api.result;

/**
 * A child of the logged-in parent whose device can be protected
 */
public class InternetSubscriber {
    private long id;
    private String msisdn;
    private String pushChannelId;

    public long getId() {
        return id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getPushChannelId() {
        return pushChannelId;
    }
}
