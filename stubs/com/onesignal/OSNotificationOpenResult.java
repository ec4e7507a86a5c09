/*
 * Carries only the notification, while the SDK's result also reports the action taken.
 */
package com.onesignal;

/**
 * Stand-in for the OneSignal push SDK's opened-notification event (see OneSignal).
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
