/*
 * Holds one process-wide checkout callback and forwards outcomes to it, dropping them silently
 * when none is set; sendOnFailure takes the order id first but passes it second.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.core.api.ui.WebViewCallback;

public class CFCallbackUtil {

    private static WebViewCallback checkoutCallback;

    public static void setCheckoutCallback(WebViewCallback callback) {
        checkoutCallback = callback;
    }

    public static void sendOnVerify(String orderId) {
        if (checkoutCallback != null) {
            checkoutCallback.onVerify(orderId);
        }
    }

    public static void sendOnFailure(String orderId, CFErrorResponse response) {
        if (checkoutCallback != null) {
            checkoutCallback.onFailure(response, orderId);
        }
    }
}
