package com.lanrinex.kinderschutz.util;

import android.os.Handler;
import android.os.Message;

/**
 * The codes CyanApplication reports to the UI handler, each as the what of a Message.
 */
public enum UiMsg {
    LOGIN_SUCCESS,
    LOGIN_FAILURE,
    LOGIN_FAILURE_CHILD_ATTEMPT,
    LOGIN_FAILURE_WRONG_ACCOUNT,
    SUBSCRIBERS_LOADED,
    REAUTHENTICATION_REQUIRED,
    PRODUCT_NOT_SUBSCRIBED,
    REQUEST_ERROR,
    ACTIVATED,
    ACTIVATION_FAILURE,
    UNLOCK_REQUEST_SENT,
    UNLOCK_REQUEST_FAILED,
    DEACTIVATED;

    /**
     * Without a handler the Message is made but goes nowhere.
     */
    public Message send(Handler handler) {
        // The ordinal becomes msg.what, which LoginActivity turns back into a constant through
        // values(). Reordering these constants therefore changes what every code means. The
        // Message is returned whether or not it was sent.
        Message message = Message.obtain(handler, ordinal());
        if (handler != null) {
            handler.sendMessage(message);
        }
        return message;
    }
}
