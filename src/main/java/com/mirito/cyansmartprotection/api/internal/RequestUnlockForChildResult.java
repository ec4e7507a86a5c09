/*
 * A Result subclass with no fields of its own; the constructor only passes the code on to Result.
 */
package com.mirito.cyansmartprotection.api.internal;

import com.mirito.cyansmartprotection.api.result.Result;
import com.mirito.cyansmartprotection.api.result.ResultCode;

/**
 * The server's answer to a child's request to unlock an app
 */
public class RequestUnlockForChildResult extends Result {
    public RequestUnlockForChildResult(ResultCode resultCode) {
        super(resultCode);
    }
}
