/*
 * Base activity that loads the stored feature config on create and can listen for incoming SMS,
 * pulling the first code of 4 to 8 digits out of each message and passing it to the listener set
 * by setOtpListener. registerAndStartReceiver replaces any earlier receiver and onDestroy
 * unregisters the current one, so at most one receiver is live per activity.
 */
package com.cashfree.pg.core.api.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cashfree.pg.core.api.ConfigResponse;
import com.cashfree.pg.core.api.persistence.CFPersistence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CoreBaseActivity extends AppCompatActivity {

    public interface OTPListener {
        void onOTPReceived(String otp);
    }

    /**
     * Word boundaries make a run count only when it stands alone: "Ref 123 or 123456789" has a
     * 3-digit and a 9-digit run, so nothing matches.
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("\\b\\d{4,8}\\b");

    @Nullable protected ConfigResponse configResponse;
    @Nullable private OTPListener otpListener;
    @Nullable private BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configResponse = CFPersistence.getInstance().getConfigResponse();
    }

    protected void setOtpListener(OTPListener otpListener) {
        this.otpListener = otpListener;
    }

    protected void registerAndStartReceiver() {
        // Unregistering first keeps repeated starts from leaving an older receiver registered and
        // delivering each code twice.
        deregisterSMSReceiver();
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder body = new StringBuilder();
                // A long SMS arrives as several parts, so their bodies are joined before
                // searching, which also finds a code split across parts.
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    body.append(message.getMessageBody());
                }
                String otp = extractOTP(body.toString());
                if (otp != null && otpListener != null) {
                    otpListener.onOTPReceived(otp);
                }
            }
        };
        ContextCompat.registerReceiver(
                this,
                smsReceiver,
                new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
                ContextCompat.RECEIVER_EXPORTED
        );
    }

    protected void deregisterSMSReceiver() {
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Nullable
    static String extractOTP(String text) {
        Matcher matcher = OTP_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    @Override
    protected void onDestroy() {
        deregisterSMSReceiver();
        super.onDestroy();
    }
}
