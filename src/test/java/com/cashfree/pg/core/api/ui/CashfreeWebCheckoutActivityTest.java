/*
 * Robolectric tests that start the checkout activity with chosen feature flags and then act as its
 * page, calling the registered JavaScript bridges by reflection and reading back loaded URLs,
 * evaluated script, window flags, dialogs and host callbacks. Each start stores a fresh session,
 * theme and config in CFPersistence and registers a callback that appends to results, so the flag
 * fields must be set before start and results accumulate across starts within one test.
 * ScriptedIsoDep replaces card transceive with queued answers so NFC reads run without hardware.
 */
package com.cashfree.pg.core.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.ConfigResponse;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class CashfreeWebCheckoutActivityTest {

    /**
     * These feed CFFeaturesConfig on each start; a test flips one between starts to compare both
     * settings, and webOtpRead starts true so SMS reading is on by default.
     */
    private boolean recordingAllowed;
    private boolean nfcCardRead;
    private boolean webOtpRead = true;

    /**
     * Outcomes in arrival order, as verify:orderId or failure:orderId:code.
     */
    private final List<String> results = new ArrayList<>();

    private ActivityController<CashfreeWebCheckoutActivity> start(String sessionId, CFSession.Environment environment) {
        // Stored before the activity is built, because CoreBaseActivity.onCreate reads the config
        // from CFPersistence.
        CFPersistence.getInstance().setCheckout(
                new CFSession(sessionId, environment, "order_1"),
                new CFTheme("#6A3FD3", "#6A3FD3"),
                new ConfigResponse(new ConfigResponse.FeatureConfig(new ConfigResponse.CFFeaturesConfig(
                        recordingAllowed, nfcCardRead, new ConfigResponse.AutoOTPReadConfig(webOtpRead)))));
        CFCallbackUtil.setCheckoutCallback(new WebViewCallback() {
            @Override
            public void onVerify(String orderId) {
                results.add("verify:" + orderId);
            }

            @Override
            public void onFailure(CFErrorResponse response, String orderId) {
                results.add("failure:" + orderId + ":" + response.getCode());
            }
        });
        // setup() runs the activity through create, start, resume and visible, so the bridges are
        // registered and the first page is loaded on return.
        return Robolectric.buildActivity(CashfreeWebCheckoutActivity.class).setup();
    }

    private CashfreeWebCheckoutActivity start() {
        return start("session_abc", CFSession.Environment.SANDBOX).get();
    }

    private static ShadowWebView webView(CashfreeWebCheckoutActivity activity) {
        return shadowOf((CFWebView) activity.findViewById(R.id.cf_web_checkout_web_view));
    }

    private static String script(CashfreeWebCheckoutActivity activity) {
        return webView(activity).getLastEvaluatedJavascript();
    }

    /** Calls a bridge as the page would. */
    static Object callBridge(CashfreeWebCheckoutActivity activity, String bridge, String method, Object... args) throws Exception {
        Object target = webView(activity).getJavascriptInterface(bridge);
        // The first public method with the right name and argument count is used, so overloads of
        // equal arity cannot be told apart.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Needed because a public method of a private inner class, such as CFWebView's
                // PaymentInterface, cannot otherwise be invoked by reflection from here.
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                // Runs work the bridge posted to the main thread, such as the web view's
                // callbacks, before the caller asserts.
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The README's start command: -DsessionId and -Denvironment pick the session. */
    @Test
    public void startLoadsTheSessionsCheckoutPage() {
        String sessionId = System.getProperty("sessionId", "session_abc");
        // valueOf accepts only SANDBOX or PRODUCTION; any other name throws
        // IllegalArgumentException before the activity starts.
        CFSession.Environment environment = CFSession.Environment.valueOf(System.getProperty("environment", "SANDBOX"));
        String url = webView(start(sessionId, environment).get()).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        // Only the session parameter is checked, so this passes in either environment; a session
        // id that Uri.encode changes would not match the raw text.
        assertTrue(url, url.contains("payment_session_id=" + sessionId));
    }

    @Test
    public void pageResultFinishesAndReachesTheHostCallback() throws Exception {
        CashfreeWebCheckoutActivity activity = start();
        callBridge(activity, "AndroidPaymentInterface", "onVerify", "order_1");
        assertTrue(activity.isFinishing());

        activity = start();
        // The reported order id comes from the stored session, not from the page's JSON, which
        // carries none.
        callBridge(activity, "AndroidPaymentInterface", "onFailure", "{\"status\":\"FAILED\",\"code\":\"payment_failed\"}");
        assertTrue(activity.isFinishing());
        // One list spans both starts, so the entries appear in call order.
        assertEquals(List.of("verify:order_1", "failure:order_1:payment_failed"), results);
    }

    @Test
    public void upiAppsAreListedAndTheReturnFromOneAsksThePageToVerify() throws Exception {
        CashfreeWebCheckoutActivity activity = start();
        var packages = shadowOf(activity.getPackageManager());
        // Each fake app gets an activity that views upi: links; its label is the package from
        // index 8, so com.upi.one shows as one.
        for (String app : new String[]{"com.upi.one", "com.upi.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.nonLocalizedLabel = app.substring(8);
            packages.installPackage(info);
            ComponentName component = new ComponentName(app, app + ".Pay");
            packages.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addDataScheme("upi");
            packages.addIntentFilterForActivity(component, filter);
        }
        String apps = (String) callBridge(activity, "Android", "getAppList", "");
        assertTrue(apps, apps.contains("\"appName\":\"one\"") && apps.contains("\"appPackage\":\"com.upi.two\""));

        // The app is expected to be launched for a result, since returning RESULT_OK is what makes
        // the page run showVerifyUI.
        callBridge(activity, "Android", "openApp", "com.upi.two", "upi://pay?pa=shop@upi");
        var launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.upi.two", launched.intent.getComponent().getPackageName());
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, null);
        assertEquals("window.showVerifyUI()", script(activity));
    }

    @Test
    public void phonePeInfoHasAVersionCodeOnlyWhenTheInstalledAppIsNewEnough() throws Exception {
        CashfreeWebCheckoutActivity activity = start();
        var packages = shadowOf(activity.getPackageManager());
        PackageInfo phonePe = new PackageInfo();
        // The sandbox session from start() makes the pre-production package the one looked up.
        phonePe.packageName = "com.phonepe.app.preprod";
        phonePe.setLongVersionCode(399999);
        packages.installPackage(phonePe);
        // 399999 is below the 400000 threshold, so versionCode is empty while appPackage is still
        // given; reinstalling with 400000 replaces the info, and the exact threshold passes.
        assertEquals("{\"versionCode\":\"\",\"appPackage\":\"com.phonepe.app.preprod\"}", callBridge(activity, "Android", "getPhonePeInfo"));
        phonePe.setLongVersionCode(400000);
        packages.installPackage(phonePe);
        assertEquals("{\"versionCode\":\"400000\",\"appPackage\":\"com.phonepe.app.preprod\"}", callBridge(activity, "Android", "getPhonePeInfo"));
    }

    @Test
    public void cancelAndBackWithoutHistoryReportTheCancelledFailure() throws Exception {
        CashfreeWebCheckoutActivity activity = start();
        callBridge(activity, "Android", "onUserCancelTransaction");
        assertTrue(activity.isFinishing());

        activity = start();
        // Two history entries let the first back press go back in the page instead of prompting.
        webView(activity).pushEntryToHistory("https://checkout/1");
        webView(activity).pushEntryToHistory("https://checkout/2");
        activity.onBackPressed();
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());
        // With no history left, back asks for confirmation, and its positive button takes the
        // theme's button colour.
        activity.onBackPressed();
        Button yes = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.parseColor("#6A3FD3"), yes.getCurrentTextColor());
        yes.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Both ways out report the same cancelled failure with the stored order id.
        assertEquals(List.of("failure:order_1:action_cancelled", "failure:order_1:action_cancelled"), results);
    }

    @Test
    public void secureFlagIsSetAndClearedOnlyWhenRecordingIsForbidden() throws Exception {
        CashfreeWebCheckoutActivity activity = start();
        callBridge(activity, "Android", "addSecureFlag");
        assertTrue(secure(activity));
        callBridge(activity, "Android", "clearSecureFlag");
        assertFalse(secure(activity));

        // When recording is allowed, the page's request to hide the screen has no effect.
        recordingAllowed = true;
        activity = start();
        callBridge(activity, "Android", "addSecureFlag");
        assertFalse(secure(activity));
    }

    private static boolean secure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void fullCheckoutLoadsAnotherPageAndDefaultThemeTurnsWhite() throws Exception {
        CashfreeWebCheckoutActivity activity = start();
        String first = webView(activity).getLastLoadedUrl();
        callBridge(activity, "Android", "openFullCheckout");
        String full = webView(activity).getLastLoadedUrl();
        // Full checkout must load the same session at a different URL, as the full_checkout
        // parameter in startPayment gives.
        assertTrue(full, full.contains("payment_session_id=session_abc") && !full.equals(first));
        callBridge(activity, "Android", "setDefaultTheme");
        assertEquals(Color.WHITE, webView(activity).getBackgroundColor());
    }

    @Test
    public void smsCodeReachesThePagesCallbackWhileTheReceiverRuns() throws Exception {
        CashfreeWebCheckoutActivity activity = start();
        // The callback name becomes the template window.fillOtp('%s') in CFJSOTPInterface.
        callBridge(activity, "AndroidOTPInterface", "startOTPReceiver", "window.fillOtp");
        sms(activity, "Your OTP is 482913");
        assertEquals("window.fillOtp('482913')", script(activity));
        sms(activity, "Use 7715 to sign in");
        // A message without a code evaluates nothing, so the last script still shows the earlier
        // code.
        sms(activity, "No code here");
        assertEquals("window.fillOtp('7715')", script(activity));
        callBridge(activity, "AndroidOTPInterface", "stopOTPReceiver");
        // After stop, codes no longer reach the page.
        sms(activity, "Your OTP is 555555");
        assertEquals("window.fillOtp('7715')", script(activity));

        // With web OTP reading off in the config, starting the receiver leads to no evaluated
        // script at all.
        webOtpRead = false;
        activity = start();
        callBridge(activity, "AndroidOTPInterface", "startOTPReceiver", "window.fillOtp");
        sms(activity, "Your OTP is 482913");
        assertNull(script(activity));
    }

    /** An incoming SMS: a submit PDU after an empty service centre parses like a delivered one. */
    private static void sms(Activity activity, String text) {
        // pdu[0] stays zero from array creation; that byte is the empty service-centre length.
        byte[] encoded = SmsMessage.getSubmitPdu(null, "5550100", text, false).encodedMessage;
        byte[] pdu = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, pdu, 1, encoded.length);
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // Delivers the broadcast to the activity's receiver before the caller checks the script.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void otpIsTheFirstStandaloneRunOfFourToEightDigits() {
        // Only the first standalone run counts: 4829 comes before 10, which is too short anyway,
        // and 123456789 has no run of 4 to 8 digits with word boundaries on both sides.
        assertEquals("4829", CoreBaseActivity.extractOTP("4829 is your code, valid for 10 minutes"));
        assertEquals("12345678", CoreBaseActivity.extractOTP("OTP:12345678."));
        assertNull(CoreBaseActivity.extractOTP("Ref 123 or 123456789"));
    }

    /** IsoDep giving the scripted answers in turn. */
    @Implements(IsoDep.class)
    public static class ScriptedIsoDep extends ShadowIsoDep {
        /**
         * Static and shared, so leftover answers would carry into the next read; an empty queue
         * makes remove throw, which readCard turns into null.
         */
        static final Queue<byte[]> answers = new ArrayDeque<>();

        @Implementation
        protected byte[] transceive(byte[] command) {
            return answers.remove();
        }
    }

    @Test
    @Config(shadows = ScriptedIsoDep.class)
    public void tappedCardFillsThePageWhileResumedAndAdapterChangesAreTold() throws Exception {
        // With NFC card reading off in the config, no NFC bridge is registered.
        assertNull(webView(start()).getJavascriptInterface("AndroidNFCInterface"));
        nfcCardRead = true;
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Hardware and feature are set before the next start so an adapter exists; the resumed
        // activity is then expected to hold foreground dispatch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<CashfreeWebCheckoutActivity> controller = start("session_abc", CFSession.Environment.SANDBOX);
        CashfreeWebCheckoutActivity activity = controller.get();
        var adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertEquals(activity, adapter.getEnabledActivity());

        // Track 2 in the GPO answer, then PAN and expiry in a record.
        tap(controller, "4F07A00000000310109000", "9000", "770E570C4111111111111111D25122019000");
        assertEquals("window.showNFCDetails('4111111111111111','12/25')", script(activity));
        // Four answers this time, because the processing-options answer holds no track 2 and one
        // record is read.
        tap(controller, "4F07A00000000410109000", "9000", "80061C00080101009000", "70105A0855000000000000045F24032705319000");
        String filled = "window.showNFCDetails('5500000000000004','05/27')";
        assertEquals(filled, script(activity));
        // An answer without the success status fails the first select, so no card is found and the
        // page script stays as it was.
        tap(controller, "6A82");
        assertEquals(filled, script(activity));

        assertEquals(true, callBridge(activity, "AndroidNFCInterface", "isNFCAvailable"));
        // Each settled adapter state reaches the page as updateNFCEnabled with true or false.
        for (int state : new int[]{NfcAdapter.STATE_ON, NfcAdapter.STATE_OFF}) {
            activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
            ShadowLooper.idleMainLooper();
            assertEquals("window.updateNFCEnabled(" + (state == NfcAdapter.STATE_ON) + ")", script(activity));
        }
        // Pausing is expected to release foreground dispatch.
        controller.pause();
        assertEquals(activity, adapter.getDisabledActivity());
    }

    private static void tap(ActivityController<?> controller, String... answers) {
        for (String answer : answers) {
            ScriptedIsoDep.answers.add(HexFormat.of().parseHex(answer));
        }
        // A mock tag offering only ISO_DEP, delivered as a new intent to the running activity as
        // foreground dispatch would, after which the looper runs the read.
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        ShadowLooper.idleMainLooper();
    }
}
