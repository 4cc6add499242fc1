/*
 * JavaScript bridge for SMS code reading: startOTPReceiver stores the page's callback name and
 * tells the host to listen, stopOTPReceiver tells it to stop, and getCallbackFunction turns a name
 * such as window.fillOtp into the format template window.fillOtp('%s') that each received code
 * fills.
 */
package com.cashfree.pg.core.api.ui;

import android.webkit.JavascriptInterface;

public class CFJSOTPInterface {

    public interface OTPReceiver {
        void startOTPReceiver();

        void stopOTPReceiver();
    }

    private final OTPReceiver otpReceiver;
    private String callbackFunction;

    public CFJSOTPInterface(OTPReceiver otpReceiver) {
        this.otpReceiver = otpReceiver;
    }

    @JavascriptInterface
    public void startOTPReceiver(String callbackFunction) {
        this.callbackFunction = callbackFunction;
        otpReceiver.startOTPReceiver();
    }

    @JavascriptInterface
    public void stopOTPReceiver() {
        otpReceiver.stopOTPReceiver();
    }

    public String getCallbackFunction() {
        return callbackFunction + "('%s')";
    }
}
