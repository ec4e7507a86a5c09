/*
 * LOG_LEVEL and OSInFocusDisplayOption offer one value each here, where the SDK has several.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the OneSignal push SDK, whose push service can't be had here. It keeps the device's
 * tags in the app's private preferences (one set per device) and hands a notification the person
 * opens to the handler registered at init. Nothing is shown and nothing is logged.
 */
public class OneSignal {
    private static final String PREFS_TAGS = "onesignal_tags";

    private static SharedPreferences s_tags;
    private static NotificationOpenedHandler s_openedHandler;

    public enum LOG_LEVEL {
        NONE
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        private final Context m_context;
        private NotificationOpenedHandler m_openedHandler;

        Builder(Context context) {
            m_context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            m_openedHandler = handler;
            return this;
        }

        public void init() {
            s_tags = m_context.getSharedPreferences(PREFS_TAGS, Context.MODE_PRIVATE);
            s_openedHandler = m_openedHandler;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * The stand-in writes no log, so the levels change nothing.
     */
    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
    }

    /**
     * The stand-in shows no notification, so the option changes nothing.
     */
    public static void setInFocusDisplaying(OSInFocusDisplayOption option) {
    }

    public static void sendTag(String key, String value) {
        // Tags go only into local preferences here, whereas the SDK sends them to OneSignal's
        // servers.
        s_tags.edit().putString(key, value).apply();
    }

    public static void deleteTag(String key) {
        s_tags.edit().remove(key).apply();
    }

    /**
     * The push service's side: the tags this device is reached by.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getTags() {
        // Returns the tags at once, while the SDK's getTags hands them to a handler asynchronously
        // instead.
        return (Map<String, String>) s_tags.getAll();
    }

    /**
     * The push service's side: the person opens a notification carrying the given data.
     */
    public static void openNotification(JSONObject additionalData) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotification.Payload();
        result.notification.payload.additionalData = additionalData;
        s_openedHandler.notificationOpened(result);
    }
}
