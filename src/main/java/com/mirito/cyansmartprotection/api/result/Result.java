/*
 * Holds the code and description fields that the subclasses share, and interprets them: isOk looks
 * only at the code, while the other two checks compare descriptionCode with fixed strings.
 */
package com.mirito.cyansmartprotection.api.result;

/**
 * Base of the Cyan server's JSON replies: a result code, and for failures a description code and text
 */
public class Result {
    public static final String DESCRIPTION_CODE_RE_AUTHENTICATION_REQUIRED = "RE_AUTHENTICATION_REQUIRED";
    public static final String DESCRIPTION_CODE_AUTHENTICATED_USER_NOT_SUBSCRIBED_FOR_PRODUCT = "AUTHENTICATED_USER_NOT_SUBSCRIBED_FOR_PRODUCT";

    private ResultCode resultCode;
    private String descriptionCode;
    private String description;

    /**
     * Leaves resultCode null, so isOk stays false until whatever fills the fields sets a code.
     */
    public Result() {
    }

    public Result(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getDescriptionCode() {
        return descriptionCode;
    }

    public void setDescriptionCode(String descriptionCode) {
        this.descriptionCode = descriptionCode;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOk() {
        return resultCode == ResultCode.OK;
    }

    /**
     * Calling equals on the constant makes a null descriptionCode give false instead of throwing.
     */
    public boolean isReauthenticationRequired() {
        return DESCRIPTION_CODE_RE_AUTHENTICATION_REQUIRED.equals(descriptionCode);
    }

    public boolean isAuthenticatedUserNotSubscribedForProduct() {
        return DESCRIPTION_CODE_AUTHENTICATED_USER_NOT_SUBSCRIBED_FOR_PRODUCT.equals(descriptionCode);
    }
}
