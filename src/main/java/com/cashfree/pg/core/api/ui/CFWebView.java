/*
 * WebView that opens the hosted checkout for a payment session and exposes AndroidPaymentInterface
 * so the page can report the outcome. startPayment builds the sandbox or production URL with the
 * percent-encoded session id, adding full_checkout=true for the full flow, and the page's onVerify
 * and onFailure calls are posted to the UI thread and handed to the callback set by
 * setWebViewCallback.
 */
package com.cashfree.pg.core.api.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.CFUtil;

public class CFWebView extends WebView {

    private static final String SANDBOX_CHECKOUT_URL = "https://sandbox.cashfree.com/pg/checkout";
    private static final String PRODUCTION_CHECKOUT_URL = "https://api.cashfree.com/pg/checkout";

    private WebViewCallback webViewCallback;

    public CFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // JavaScript and DOM storage are switched on before any page loads, since the checkout
        // page runs as script and reaches the app only through the bridge.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new PaymentInterface(), "AndroidPaymentInterface");
    }

    public void setWebViewCallback(WebViewCallback webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    public void startPayment(String paymentSessionID, CFSession.Environment environment) {
        startPayment(paymentSessionID, environment, true);
    }

    public void startPayment(String paymentSessionID, CFSession.Environment environment, boolean quickCheckout) {
        String url = (environment == CFSession.Environment.PRODUCTION ? PRODUCTION_CHECKOUT_URL : SANDBOX_CHECKOUT_URL)
                + "?payment_session_id=" + Uri.encode(paymentSessionID);
        loadUrl(quickCheckout ? url : url + "&full_checkout=true");
    }

    private class PaymentInterface {

        @JavascriptInterface
        public void onVerify(String orderId) {
            // Bridge calls arrive off the UI thread, so post() moves delivery there; the callback
            // is read when the runnable runs, so it must be set before the page reports.
            post(() -> webViewCallback.onVerify(orderId));
        }

        @JavascriptInterface
        public void onFailure(String errorJson) {
            post(() -> webViewCallback.onFailure(
                    CFUtil.getResponseFromError(errorJson),
                    CFPersistence.getInstance().getOrderId()
            ));
        }
    }
}
