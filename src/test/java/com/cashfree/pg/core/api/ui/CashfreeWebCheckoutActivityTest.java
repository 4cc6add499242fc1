package com.cashfree.pg.core.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CashfreeWebCheckoutActivityTest {

    /** What reached the host's callback, as "verify:<order>" or "failure:<order>:<code>". */
    private final List<String> results = new ArrayList<>();

    /** Starts a checkout as a host app does: store the session and callback, then start. */
    private ActivityController<CashfreeWebCheckoutActivity> start(String sessionId, CFSession.Environment environment) {
        CFPersistence.getInstance().setCheckout(
                new CFSession(sessionId, environment, "order_1"),
                new CFTheme("#6A3FD3", "#6A3FD3"),
                new ConfigResponse(new ConfigResponse.FeatureConfig(new ConfigResponse.CFFeaturesConfig(
                        false, false, new ConfigResponse.AutoOTPReadConfig(true)))));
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
        return Robolectric.buildActivity(CashfreeWebCheckoutActivity.class).setup();
    }

    private static ShadowWebView webView(CashfreeWebCheckoutActivity activity) {
        return shadowOf((CFWebView) activity.findViewById(R.id.cf_web_checkout_web_view));
    }

    /** Calls a bridge method by name as the page's script would. */
    static Object callBridge(CashfreeWebCheckoutActivity activity, String bridge, String method, Object... args) throws Exception {
        Object target = webView(activity).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The README's start command: -DsessionId=.. -Denvironment=SANDBOX|PRODUCTION pick the session. */
    @Test
    public void startLoadsTheSessionsCheckoutPage() {
        String sessionId = System.getProperty("sessionId", "session_abc");
        CFSession.Environment environment = CFSession.Environment.valueOf(System.getProperty("environment", "SANDBOX"));
        String url = webView(start(sessionId, environment).get()).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        assertTrue(url, url.contains("payment_session_id=" + sessionId));
        String other = webView(start("session_xyz", CFSession.Environment.PRODUCTION).get()).getLastLoadedUrl();
        assertTrue(other, other.contains("session_xyz") && !other.equals(url));
    }

    @Test
    public void pageResultFinishesAndReachesTheHostCallback() throws Exception {
        CashfreeWebCheckoutActivity activity = start("session_abc", CFSession.Environment.SANDBOX).get();
        callBridge(activity, "AndroidPaymentInterface", "onVerify", "order_1");
        assertTrue(activity.isFinishing());

        activity = start("session_abc", CFSession.Environment.SANDBOX).get();
        callBridge(activity, "AndroidPaymentInterface", "onFailure", "{\"status\":\"FAILED\",\"code\":\"payment_failed\"}");
        assertTrue(activity.isFinishing());
        assertEquals(List.of("verify:order_1", "failure:order_1:payment_failed"), results);
    }
}
