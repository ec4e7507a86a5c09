package com.mirito.cyansmartprotection.api.internal;

import com.mirito.cyansmartprotection.api.result.Result;

/**
 * The server's answer to a child's request to unlock an app
 */
public class RequestUnlockForChildResult extends Result {
}
