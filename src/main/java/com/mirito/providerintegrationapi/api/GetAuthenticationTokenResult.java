/*
 * Holds the same header map as AuthenticationResult, but with a getter only, so nothing here can
 * set it.
 */
package com.mirito.providerintegrationapi.api;

import java.util.Map;

/**
 * The setup server's reply to getAuthenticationToken
 */
public class GetAuthenticationTokenResult extends Result {
    private Map<String, String> authenticationHeaders;

    public Map<String, String> getAuthenticationHeaders() {
        return authenticationHeaders;
    }
}
