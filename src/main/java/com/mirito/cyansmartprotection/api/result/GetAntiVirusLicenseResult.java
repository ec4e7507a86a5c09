/*
 * Nothing in this class assigns the fields, so both getters return null unless the fields are
 * filled reflectively, as by a JSON mapper.
 */
package com.mirito.cyansmartprotection.api.result;

/**
 * The antivirus licence: its data in Base64 and the product it is for
 */
public class GetAntiVirusLicenseResult extends Result {
    private String license;
    private String productId;

    public String getLicense() {
        return license;
    }

    public String getProductId() {
        return productId;
    }
}
