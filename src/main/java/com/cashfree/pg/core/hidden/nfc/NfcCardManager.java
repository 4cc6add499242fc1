/*
 * Routes tag discoveries to the given activity while it is in front, limited to tags that support
 * IsoDep; on a device without an NFC adapter both calls do nothing.
 */
package com.cashfree.pg.core.hidden.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import androidx.annotation.Nullable;

public class NfcCardManager {

    private final Activity activity;
    @Nullable private final NfcAdapter adapter;

    public NfcCardManager(Activity activity) {
        this.activity = activity;
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public void enableDispatch() {
        if (adapter != null) {
            // Relaunching the same activity as single-top hands the tag to the existing instance
            // through onNewIntent; FLAG_MUTABLE lets the system add the tag extras to the intent.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            adapter.enableForegroundDispatch(activity, pendingIntent, null, new String[][]{{IsoDep.class.getName()}});
        }
    }

    public void disableDispatch() {
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }
}
