/*
 * Host-side receiver of checkout results: a verify carrying the order ID, or a failure carrying
 * its parsed error and the order ID.
 */
package com.cashfree.pg.core.api.ui;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

public interface WebViewCallback {

    void onVerify(String orderId);

    void onFailure(CFErrorResponse response, String orderId);
}
