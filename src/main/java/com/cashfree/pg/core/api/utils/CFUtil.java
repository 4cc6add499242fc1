/*
 * Builds checkout failure values: a fixed cancellation JSON and a parser for the page's error
 * text.
 */
package com.cashfree.pg.core.api.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CFUtil {

    public static String getCancelledResponse() {
        return "{\"status\":\"FAILED\",\"message\":\"payment has been cancelled\",\"code\":\"action_cancelled\"}";
    }

    /**
     * Missing keys become empty strings through optString, so {"code":"x"} gives empty status and
     * message with code x; text that is not JSON becomes the message, with status FAILED and an
     * empty code.
     */
    public static CFErrorResponse getResponseFromError(String error) {
        try {
            JSONObject json = new JSONObject(error);
            return new CFErrorResponse(json.optString("status"), json.optString("message"), json.optString("code"));
        } catch (JSONException e) {
            return new CFErrorResponse("FAILED", error, "");
        }
    }
}
