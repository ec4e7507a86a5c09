package com.mirito.cyansmartprotection.api.internal;

import com.mirito.cyansmartprotection.api.result.Result;

/**
 * The server's answer to a failed login warning
 */
public class SendFailedLoginWarningResult extends Result {
}
