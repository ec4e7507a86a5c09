package com.mirito.cyansmartprotection.api.internal;

import com.mirito.cyansmartprotection.api.result.Result;

/**
 * The server's answer to a location update
 */
public class UpdateLocationResult extends Result {
}
