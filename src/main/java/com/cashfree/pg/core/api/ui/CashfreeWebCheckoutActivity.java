/*
 * Hosts a payment session's checkout page in a CFWebView and serves the page's JavaScript bridges
 * for UPI app launch, OTP autofill, NFC card reading, screen-capture blocking and cancellation.
 * onCreate wires the bridges, the result callback and NFC before calling startPayment, so the page
 * finds them on its first load. A result leaves through the WebViewCallback or
 * transactionCancelled, which finish the activity and then report through CFCallbackUtil. OTP
 * autofill, NFC setup and the secure flag all check configResponse from the base activity and do
 * nothing when it is null or their feature flag is off. Native data goes back to the page through
 * evaluateJavascript, with string arguments passed through escapeJsString.
 */
package com.cashfree.pg.core.api.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.nfc.NfcCardManager;
import com.cashfree.pg.core.hidden.nfc.NfcCardReader;
import com.cashfree.pg.core.hidden.nfc.NfcCardResponse;
import com.cashfree.pg.core.hidden.utils.PhonePeUtil;
import com.cashfree.pg.core.hidden.webcheckout.CFNFCJSInterface;
import com.cashfree.pg.core.hidden.webcheckout.CFWebIntentJSInterface;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CashfreeWebCheckoutActivity extends CoreBaseActivity implements
        CFWebIntentJSInterface.CFWebIntentInterface,
        CFNFCJSInterface.CFNFCFeatureInterface,
        CoreBaseActivity.OTPListener,
        CFJSOTPInterface.OTPReceiver {

    private static final String TAG = "CashfreeWebCheckoutActivity";

    /**
     * Shared store read for the session ID, environment, theme and order ID; nothing in this class
     * writes to it.
     */
    private final CFPersistence cfPersistence = CFPersistence.getInstance();

    private CFWebView cfWebView;

    /**
     * Kept as a field so onStop can dismiss a dialog that is still showing.
     */
    @Nullable private AlertDialog exitDialog;
    /**
     * All three stay null unless checkAndInitNFCFlow runs with NFC card reading enabled in the
     * config. The adapter is also null on a device with no NFC hardware, which is what
     * isNFCAvailable reports.
     */
    @Nullable private NfcAdapter adapter;
    @Nullable private NfcCardManager nfcCardManager;
    @Nullable private NfcCardReader nfcCardReader;

    @Nullable
    private CFJSOTPInterface cfJSOTPInterface;

    @Nullable
    private CFNFCJSInterface cfNFCJSInterface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cf_web_checkout);

        cfWebView = findViewById(R.id.cf_web_checkout_web_view);
        // The transparent background lasts until the page calls setDefaultTheme, which switches it
        // to white.
        setWebViewTransparentBackground();

        // JavaScript interfaces only take effect on a later page load, so bridges, callback and
        // NFC are set up before startPayment below.
        setJsBridges();
        setWebViewCallback();
        checkAndInitNFCFlow();
        setTheme();
        
        cfWebView.startPayment(cfPersistence.getPaymentSessionID(), cfPersistence.getEnvironment());
    }

    private void setWebViewTransparentBackground() {
        // Transparent background, switching the layer type from hardware to software
        try {
            cfWebView.setBackgroundColor(Color.TRANSPARENT);
            cfWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            cfWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            // ignore
        }
    }

    private void setJsBridges() {
        CFWebIntentJSInterface cfWebIntentJSInterface = new CFWebIntentJSInterface(this);
        // The page calls these objects by the names given here, so renaming a name breaks the
        // page's scripts.
        cfWebView.addJavascriptInterface(cfWebIntentJSInterface, "Android");

        cfJSOTPInterface = new CFJSOTPInterface(this);
        cfWebView.addJavascriptInterface(cfJSOTPInterface, "AndroidOTPInterface");
    }

    private void setWebViewCallback() {
        cfWebView.setWebViewCallback(new WebViewCallback() {
            @Override
            public void onVerify(String orderId) {
                if(cfWebView != null) {
                    // Null check is needed because onDestroy clears cfWebView. The true argument
                    // also deletes the cache files on disk.
                    cfWebView.clearCache(true);
                }
                // The activity finishes before the merchant callback fires, so the callback runs
                // while this screen is closing.
                CashfreeWebCheckoutActivity.this.finish();
                CFCallbackUtil.sendOnVerify(orderId);
            }

            @Override
            public void onFailure(CFErrorResponse response, String orderId) {
                CashfreeWebCheckoutActivity.this.finish();
                CFCallbackUtil.sendOnFailure(orderId, response);
            }
        });
    }

    @Override
    public void onOTPReceived(String otp) {
        // The OTP is inserted into the callback template from cfJSOTPInterface with String.format.
        // Escaping it first keeps quotes or newlines in the SMS text from breaking the script. The
        // script's result is discarded.
        if (configResponse != null &&
                configResponse.getFeatureConfig().getCFFeaturesConfig().getAutoOTPReadConfig().isOTPAutoReadWebEnabled()) {
            if (cfJSOTPInterface != null) {
                cfWebView.evaluateJavascript(
                        String.format(cfJSOTPInterface.getCallbackFunction(), escapeJsString(otp)),
                        jsResponse -> {
                        }
                );
            }
        }
    }

    @Override
    public void startOTPReceiver() {
        // The SMS receiver starts only when web OTP auto-read is enabled. Registering this
        // activity as the OTPListener is what routes received codes into onOTPReceived.
        if (configResponse != null &&
                configResponse.getFeatureConfig().getCFFeaturesConfig().getAutoOTPReadConfig().isOTPAutoReadWebEnabled()) {
            registerAndStartReceiver();
            setOtpListener(CashfreeWebCheckoutActivity.this);
        }
    }

    @Override
    public void stopOTPReceiver() {
        deregisterSMSReceiver();
    }

    @Override
    public List<ResolveInfo> getAppList(String packageName) {
        Intent intent =  new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("upi://pay"));
        return getPackageManager().queryIntentActivities(intent, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NFC dispatch is on only while the activity is in the foreground, matched by
        // disableDispatch in onPause.
        if (nfcCardManager != null) {
            nfcCardManager.enableDispatch();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcCardManager != null) {
            nfcCardManager.disableDispatch();
        }
    }

    @Override
    public String getAppName(ApplicationInfo applicationInfo) {
        PackageManager packageManager = getPackageManager();
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    @Override
    public void openApp(String packageName, String deepLinkString) {
        // The event is recorded before any lookup, so it is logged even when no app is launched.
        AnalyticsUtil.addEvent(UserEvents.WEB_UPI_APP_OPENED);
        Intent intent =  new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLinkString));

        PackageManager packageManager = getPackageManager();
        ResolveInfo resolveInfo = null;
        boolean packagePresent = false;

        List<ResolveInfo> resList = packageManager.queryIntentActivities(intent, 0);

        // Picks the first activity that handles the deep link and belongs to the requested
        // package. If none matches, nothing is launched and the page gets no signal back.
        for (ResolveInfo info : resList) {
            if (info.activityInfo.packageName.equals(packageName)) {
                packagePresent = true;
                resolveInfo = info;
                break;
            }
        }
        if(packagePresent){
            try {
                // An explicit class name sends the intent straight to that app's activity. The
                // reply comes back to onActivityResult under REQ_CODE_UPI.
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                startActivityForResult(intent, REQ_CODE_UPI);
            }catch (Exception exception){
                AnalyticsUtil.addEvent(UserEvents.WEB_UPI_INTENT_LAUNCHING_ACTIVITY_NOT_FOUND);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An NFC tag intent delivered to the running activity arrives here and is handled as a
        // possible card read.
        handleNFCIntent(intent);
    }

    private void handleNFCIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The error is logged both when the tag is missing and when the reader was never created
        // because NFC is off in the config.
        if (tag != null && nfcCardReader != null) {
            NfcCardResponse response = nfcCardReader.readCard(tag);
            // Only a response with an EMV card is used; a failed read is dropped silently.
            if (response != null && response.getEmvCard() != null) {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("card_type", response.getEmvCard().getType().getName());
                AnalyticsUtil.addEvent(UserEvents.NFC_CARD_INFO_ENTRY_DONE, eventMap);
                enterCardDetails(
                        response.getEmvCard().getCardNumber(),
                        response.getEmvCard().getExpireDate()
                );
            }
        } else {
            CFLoggerService.getInstance().e(TAG, "NFC Tag is NULL");
        }
    }


    @Override
    public String getPhonePeInfo() {
        CFSession.Environment environment = cfPersistence.getEnvironment();
        String appPackage = PhonePeUtil.getPhonePePackage(environment);
        // versionCode stays empty unless the installed PhonePe app supports the SDK-less wallet
        // intent, for example {"versionCode":"","appPackage":"<package>"}.
        String versionCode = "";

        if (PhonePeUtil.doesPhonePeAppSupportSDKLessWalletIntent(this, environment)) {
            versionCode = PhonePeUtil.getPhonePeVersionCode(this, environment);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("appPackage", appPackage);
        } catch (Exception e) {
            // If put fails, the keys added so far are still returned.
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public void onUserCancelTransaction() {
        // JavaScript bridge methods run on a WebView background thread, so finishing and reporting
        // are posted to the UI thread.
        runOnUiThread(this::transactionCancelled);
    }

    @Override
    public void addSecureFlag() {
        runOnUiThread(() -> {
            try {
                // FLAG_SECURE blocks screenshots and screen recording. It is added only when the
                // config forbids recording; when recording is allowed, both this and
                // clearSecureFlag do nothing.
                if (configResponse != null &&
                        !configResponse.getFeatureConfig().getCFFeaturesConfig().isRecordingAllowed()) {
                    Window window = getWindow();
                    if (window != null) {
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_SECURE,
                                WindowManager.LayoutParams.FLAG_SECURE
                        );
                    }
                }
            } catch (Exception e) {
                // A failure here, such as an exception from the config lookup, is recorded as an
                // analytics event instead of crashing the activity.
                AnalyticsUtil.addEvent(UserEvents.WEB_ADD_SECURE_FLAG_EXCEPTION);
            }
        });
    }

    @Override
    public void clearSecureFlag() {
        runOnUiThread(() -> {
            try {
                if (configResponse != null &&
                        !configResponse.getFeatureConfig().getCFFeaturesConfig().isRecordingAllowed()) {
                    Window window = getWindow();
                    if (window != null) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
            } catch (Exception e) {
                AnalyticsUtil.addEvent(UserEvents.WEB_CLEAR_SECURE_FLAG_EXCEPTION);
            }
        });
    }

    @Override
    public boolean isNFCAvailable() {
        // True only if NFC reading was set up from the config and the device has an adapter.
        // isNFCEnabled also reports whether the user has switched NFC on.
        return adapter != null;
    }

    @Override
    public void setNFCBroadcastListener(BroadcastReceiver nfcReceiver, IntentFilter ndefIntentFilter) {
        try {
            // RECEIVER_EXPORTED lets broadcasts from outside the app reach the receiver. A
            // registration failure is logged only at debug level.
            ContextCompat.registerReceiver(
                    this,
                    nfcReceiver, ndefIntentFilter,
                    ContextCompat.RECEIVER_EXPORTED
            );
        } catch (Exception e) {
            CFLoggerService.getInstance().d(TAG, "Error registering NFC Broadcast");
        }
    }

    @Override
    public void unregisterNFCBroadcast(BroadcastReceiver nfcReceiver) {
        try {
            unregisterReceiver(nfcReceiver);
        } catch (Exception e) {
            CFLoggerService.getInstance().d(TAG, "Error unregistering NFC Broadcast");
        }
    }

    @Override
    public boolean isNFCEnabled() {
        if (adapter != null) {
            return adapter.isEnabled();
        } else {
            return false;
        }
    }

    @Override
    public void setNFCEnabled(boolean enabled) {
        runOnUiThread(() -> {
            // The boolean is written into the script as the literal true or false.
            cfWebView.evaluateJavascript(
                    "window.updateNFCEnabled(" + enabled + ")",
                    null
            );
        });
    }

    @Override
    public void openFullCheckout() {
        try {
            if (cfWebView != null && cfPersistence != null) {
                // The null check is repeated inside the posted task because onDestroy may clear
                // cfWebView before the task runs.
                runOnUiThread(() -> {
                    if (cfWebView != null) {
                        AnalyticsUtil.addEvent(UserEvents.WEB_JS_FULL_CHECKOUT);
                        // This reloads the payment with the same session and environment. The
                        // extra false argument is what separates it from the first load in
                        // onCreate.
                        cfWebView.startPayment(
                                cfPersistence.getPaymentSessionID(),
                                cfPersistence.getEnvironment(),
                                false
                        );
                    }
                });
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, "Error in resubmitCheckoutPage::" + e.getMessage());
        }
    }

    @Override
    public void setDefaultTheme() {
        try {
            if (cfWebView != null) {
                runOnUiThread(() -> {
                    if (cfWebView != null) {
                        // Replaces the transparent background set in onCreate.
                        cfWebView.setBackgroundColor(Color.WHITE);
                    }
                });
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, "Error in setDefaultTheme::" + e.getMessage());
        }
    }

    private void enterCardDetails(String strCardNumber, String strCardExpiry) {
        try {
            runOnUiThread(() -> {
                // Both values go inside single-quoted JavaScript literals, so escapeJsString must
                // escape single quotes. A value containing O'Brien becomes O\'Brien.
                cfWebView.evaluateJavascript(
                        "window.showNFCDetails('" + escapeJsString(strCardNumber) + "','"
                                + escapeJsString(strCardExpiry) + "')",
                        null
                );
            });

        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, "Error in showNFCDetails::" + e.getMessage());
        }
    }


    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '<':
                case '>':
                    sb.append(String.format("\\u%04X", (int) c));
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private void checkAndInitNFCFlow() {
        try {
            // The NFC bridge is added only here, before startPayment loads the page. Any exception
            // is logged and leaves later fields unset, so the NFC methods report it as
            // unavailable.
            if (configResponse != null && configResponse.getFeatureConfig().getCFFeaturesConfig().isNfcCardReadEnabled()) {
                NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                adapter = manager.getDefaultAdapter();
                nfcCardManager = new NfcCardManager(this);
                nfcCardReader = new NfcCardReader();

                cfNFCJSInterface = new CFNFCJSInterface(this);
                cfWebView.addJavascriptInterface(cfNFCJSInterface, "AndroidNFCInterface");
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, "Error in checkAndInitNFCFlow::" + e.getMessage());
        }
    }

    private void setTheme() {
        try {
            CFTheme cfTheme = cfPersistence.getTheme();
            if (cfTheme == null) {
                return;
            }
            // Color.parseColor throws on a malformed theme string. The catch below logs it and
            // leaves the status bar unchanged.
            int navigationBarBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());

            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(navigationBarBackgroundColor);
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses a dialog that is still showing so it does not stay attached to a stopped
        // activity.
        hideExitDialog();
    }

    private void hideExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing cfWebView makes the null checks in the callbacks and posted tasks skip work
        // that arrives after destruction.
        cfWebView = null;
        cfJSOTPInterface = null;
        deregisterNFC();
        super.onDestroy();
    }

    private void deregisterNFC() {
        // Cleanup runs only if the config still has NFC enabled. adapter is not cleared.
        if(cfNFCJSInterface != null &&
                configResponse != null &&
                configResponse.getFeatureConfig().getCFFeaturesConfig().isNfcCardReadEnabled()) {
            cfNFCJSInterface.unregisterNFCBroadcastListener();
            cfNFCJSInterface = null;
            nfcCardReader = null;
            nfcCardManager = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page's history; the exit dialog appears only once there is
        // none left.
        if (cfWebView.canGoBack()) {
            cfWebView.goBack();
            return;
        }
        exitDialog = new AlertDialog.Builder(this)
                .setTitle("Exiting payment")
                .setMessage("Are you sure you want to exit payment?")
                .setPositiveButton("Yes", (dialog, i) -> transactionCancelled())
                .setNegativeButton("No", null)
                .create();

        // Buttons are colored after show because AlertDialog creates them only when shown. Both
        // use the theme's button background color as text color.
        if (!isFinishing()) {
            exitDialog.show();
            CFTheme cfTheme = cfPersistence.getTheme();
            if (cfTheme != null) {
                Button button = exitDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(Color.parseColor(cfTheme.getButtonBackgroundColor()));
                }
                button = exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setTextColor(Color.parseColor(cfTheme.getButtonBackgroundColor()));
                }
            }
        }
    }

    /**
     * Links the UPI launch in openApp to onActivityResult.
     */
    private static final int REQ_CODE_UPI = 1003;
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            @Nullable
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are not checked, so any return from the UPI app asks the page to
        // show its verify UI.
        if (requestCode == REQ_CODE_UPI) {
            AnalyticsUtil.addEvent(UserEvents.WEB_UPI_VERIFY_TRIGGERED);
            cfWebView.evaluateJavascript("window.showVerifyUI()", s -> {
            });
        }
    }

    private void transactionCancelled() {
        // The failure callback with the cancelled response is sent only when an order ID is
        // stored. The analytics event is always recorded.
        finish();
        String orderId = cfPersistence.getOrderId();
        if (orderId != null) {
            CFCallbackUtil.sendOnFailure(
                    orderId,
                    CFUtil.getResponseFromError(CFUtil.getCancelledResponse())
            );
        }
        AnalyticsUtil.addEvent(UserEvents.USER_CANCELLED_TRANSACTION);
    }

}
