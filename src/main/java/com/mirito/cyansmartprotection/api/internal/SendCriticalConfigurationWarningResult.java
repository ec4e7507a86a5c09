package com.mirito.cyansmartprotection.api.internal;

import com.mirito.cyansmartprotection.api.result.Result;

/**
 * The server's answer to a critical configuration warning
 */
public class SendCriticalConfigurationWarningResult extends Result {
}
