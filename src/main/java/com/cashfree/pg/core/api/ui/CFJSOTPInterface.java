package com.cashfree.pg.core.api.ui;

import android.webkit.JavascriptInterface;

/**
 * The page's "AndroidOTPInterface" bridge: the page starts the SMS OTP receiver with the name of
 * its callback function, and stops it.
 */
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

    /**
     * The script that hands the code to the page, with one %s for the escaped code.
     */
    public String getCallbackFunction() {
        return callbackFunction + "('%s')";
    }
}
