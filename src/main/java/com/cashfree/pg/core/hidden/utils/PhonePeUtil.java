/*
 * Looks up the wallet app whose package is chosen by environment, production or the pre-production
 * build, and reports its installed version code, which decides whether its SDK-less wallet intent
 * can be offered.
 */
package com.cashfree.pg.core.hidden.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.cashfree.pg.core.api.CFSession;

public class PhonePeUtil {

    private static final long MIN_SDK_LESS_WALLET_VERSION_CODE = 400000;

    public static String getPhonePePackage(CFSession.Environment environment) {
        return environment == CFSession.Environment.PRODUCTION ? "com.phonepe.app" : "com.phonepe.app.preprod";
    }

    public static String getPhonePeVersionCode(Context context, CFSession.Environment environment) {
        return String.valueOf(getVersionCode(context, environment));
    }

    public static boolean doesPhonePeAppSupportSDKLessWalletIntent(Context context, CFSession.Environment environment) {
        // A missing app reads as -1 and never passes; at the threshold, 400000 passes and 399999
        // does not.
        return getVersionCode(context, environment) >= MIN_SDK_LESS_WALLET_VERSION_CODE;
    }

    private static long getVersionCode(Context context, CFSession.Environment environment) {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(getPhonePePackage(environment), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
