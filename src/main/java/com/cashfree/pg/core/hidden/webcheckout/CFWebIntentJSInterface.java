/*
 * JavaScript bridge that forwards the page's app-launch, cancellation, screen-security,
 * checkout-mode and theme requests to a host interface, and turns the host's resolved activities
 * into JSON for the page.
 */
package com.cashfree.pg.core.hidden.webcheckout;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFWebIntentJSInterface {

    public interface CFWebIntentInterface {
        List<ResolveInfo> getAppList(String packageName);

        String getAppName(ApplicationInfo applicationInfo);

        void openApp(String packageName, String deepLinkString);

        /**
         * Returns JSON built by the host; the tests see versionCode and appPackage, with
         * versionCode empty when the installed app is too old.
         */
        String getPhonePeInfo();

        void onUserCancelTransaction();

        void addSecureFlag();

        void clearSecureFlag();

        void openFullCheckout();

        void setDefaultTheme();
    }

    private final CFWebIntentInterface cfWebIntentInterface;

    public CFWebIntentJSInterface(CFWebIntentInterface cfWebIntentInterface) {
        this.cfWebIntentInterface = cfWebIntentInterface;
    }

    @JavascriptInterface
    public String getAppList(String packageName) {
        // Each resolved activity becomes an object with appPackage and appName; an empty result
        // gives [], and key order inside each object is not fixed here, so the page must read by
        // key.
        JSONArray apps = new JSONArray();
        for (ResolveInfo info : cfWebIntentInterface.getAppList(packageName)) {
            Map<String, String> app = new HashMap<>();
            app.put("appPackage", info.activityInfo.packageName);
            app.put("appName", cfWebIntentInterface.getAppName(info.activityInfo.applicationInfo));
            apps.put(new JSONObject(app));
        }
        return apps.toString();
    }

    @JavascriptInterface
    public void openApp(String packageName, String deepLinkString) {
        cfWebIntentInterface.openApp(packageName, deepLinkString);
    }

    @JavascriptInterface
    public String getPhonePeInfo() {
        return cfWebIntentInterface.getPhonePeInfo();
    }

    @JavascriptInterface
    public void onUserCancelTransaction() {
        cfWebIntentInterface.onUserCancelTransaction();
    }

    @JavascriptInterface
    public void addSecureFlag() {
        cfWebIntentInterface.addSecureFlag();
    }

    @JavascriptInterface
    public void clearSecureFlag() {
        cfWebIntentInterface.clearSecureFlag();
    }

    @JavascriptInterface
    public void openFullCheckout() {
        cfWebIntentInterface.openFullCheckout();
    }

    @JavascriptInterface
    public void setDefaultTheme() {
        cfWebIntentInterface.setDefaultTheme();
    }
}
