/*
 * Supplies the product code, which goes out as a request header before login, and turns server
 * replies the client could not classify into an error result. getDefaultAuthHeaders builds a new
 * map on every call, so callers may add to it freely.
 */
package com.lanrinex.kinderschutz.util;

import com.mirito.providerintegrationapi.api.ProductCode;
import com.mirito.providerintegrationapi.api.ProviderErrorResult;
import com.mirito.providerintegrationapi.api.ProviderIntegration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The vendor's side of the provider integration: the product this app is sold as, the headers the
 * servers get before a parent's login gave others, and the reading of server replies the client
 * could not use.
 */
public class VendorProviderIntegration implements ProviderIntegration {
    public static final ProductCode PRODUCT_CODE = new ProductCode(1);

    private static final String PRODUCT_CODE_HEADER = "X-CYAN-PRODUCT-CODE";
    private static final String AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";

    public static Map<String, String> getDefaultAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The header value is the numeric id as text, so id 1 gives "1".
        headers.put(PRODUCT_CODE_HEADER, String.valueOf(PRODUCT_CODE.getId()));
        return headers;
    }

    /**
     * A reply whose description code tells of a failed authentication asks for a new login.
     */
    @Override
    public ProviderErrorResult handleUnknownServerResponse(String url, Map<String, String> headers, String jsonRequest, String jsonResponse) {
        try {
            // Only a JSON object whose descriptionCode is exactly that string counts. optString
            // yields "" when the field is absent, so such replies end as UNKNOWN, like non-JSON
            // text and JSON arrays, which throw JSONException.
            if (AUTHENTICATION_FAILED.equals(new JSONObject(jsonResponse).optString("descriptionCode"))) {
                return ProviderErrorResult.AUTHENTICATION_FAILED;
            }
        } catch (JSONException e) {
            // not JSON: nothing to read
        }
        return ProviderErrorResult.UNKNOWN;
    }
}
