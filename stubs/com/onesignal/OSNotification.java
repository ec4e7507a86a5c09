/*
 * Holds only the payload's extra data, while the SDK's notification carries many more fields.
 */
package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push SDK's notification (see OneSignal): the payload's extra data.
 */
public class OSNotification {
    public Payload payload;

    public static class Payload {
        public JSONObject additionalData;
    }
}
