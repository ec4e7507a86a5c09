/*
 * The constructor sets only the result code and nothing assigns subscribers, so on a result built
 * locally getSubscribers returns null.
 */
package com.mirito.cyansmartprotection.api.result;

import java.util.List;

/**
 * The children the logged-in parent may protect
 */
public class GetProtectionCandidatesResult extends Result {
    private List<InternetSubscriber> subscribers;

    public GetProtectionCandidatesResult(ResultCode resultCode) {
        super(resultCode);
    }

    public List<InternetSubscriber> getSubscribers() {
        return subscribers;
    }
}
