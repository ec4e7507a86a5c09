/*
 * Login outcome that ControlUnit.authenticate reads: isOk from Result, then each header name and
 * value, which are copied onto CyanServerClient for later setup-server calls.
 */
package com.mirito.providerintegrationapi.api;

import java.util.Map;

/**
 * Outcome of a login: on OK, the headers that authenticate the user's later requests
 */
public class AuthenticationResult extends Result {
    private Map<String, String> authenticationHeaders;

    public Map<String, String> getAuthenticationHeaders() {
        return authenticationHeaders;
    }

    public void setAuthenticationHeaders(Map<String, String> authenticationHeaders) {
        this.authenticationHeaders = authenticationHeaders;
    }
}
