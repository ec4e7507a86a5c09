/*
 * Base of the reply objects: a result code and a description code, read through isOk and
 * isReauthenticationRequired.
 */
package com.mirito.providerintegrationapi.api;

/**
 * Base of the provider integration results, as the server's JSON replies carry them
 */
public class Result {
    public static final String DESCRIPTION_CODE_RE_AUTHENTICATION_REQUIRED = "RE_AUTHENTICATION_REQUIRED";

    private ResultCode resultCode;
    private String descriptionCode;

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getDescriptionCode() {
        return descriptionCode;
    }

    public void setDescriptionCode(String descriptionCode) {
        this.descriptionCode = descriptionCode;
    }

    /**
     * A code that was never set stays null and counts as not OK.
     */
    public boolean isOk() {
        return resultCode == ResultCode.OK;
    }

    public boolean isReauthenticationRequired() {
        // The constant is the receiver of equals, so a null description code gives false.
        return DESCRIPTION_CODE_RE_AUTHENTICATION_REQUIRED.equals(descriptionCode);
    }
}
