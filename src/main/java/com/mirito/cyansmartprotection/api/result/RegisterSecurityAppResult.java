/*
 * Both credentials can only be read here. The constructor sets just the result code, so on a
 * result built locally both getters return null.
 */
package com.mirito.cyansmartprotection.api.result;

/**
 * The credentials the server gave the app registered for a child
 */
public class RegisterSecurityAppResult extends Result {
    private String appUserToken;
    private String appEncryptionKey;

    public RegisterSecurityAppResult(ResultCode resultCode) {
        super(resultCode);
    }

    public String getAppUserToken() {
        return appUserToken;
    }

    public String getAppEncryptionKey() {
        return appEncryptionKey;
    }
}
