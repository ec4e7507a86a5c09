package com.mirito.cyansmartprotection.api.internal;

import com.mirito.cyansmartprotection.api.result.Result;

/**
 * The server's answer to the reported location settings
 */
public class ReportLocationSettingsResult extends Result {
}
