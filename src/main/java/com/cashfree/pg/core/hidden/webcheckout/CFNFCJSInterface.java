/*
 * JavaScript bridge through which the page asks whether NFC exists and is on, backed by a host
 * interface; the constructor registers a receiver for adapter state changes through that host, and
 * it stays registered until unregisterNFCBroadcastListener is called.
 */
package com.cashfree.pg.core.hidden.webcheckout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.webkit.JavascriptInterface;

public class CFNFCJSInterface {

    public interface CFNFCFeatureInterface {
        boolean isNFCAvailable();

        boolean isNFCEnabled();

        void setNFCBroadcastListener(BroadcastReceiver nfcReceiver, IntentFilter ndefIntentFilter);

        void unregisterNFCBroadcast(BroadcastReceiver nfcReceiver);

        void setNFCEnabled(boolean enabled);
    }

    private final CFNFCFeatureInterface cfNFCFeatureInterface;

    private final BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as STATE_OFF, and the turning-on and turning-off states are
            // ignored, so the host hears only settled on or off values.
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
                cfNFCFeatureInterface.setNFCEnabled(state == NfcAdapter.STATE_ON);
            }
        }
    };

    public CFNFCJSInterface(CFNFCFeatureInterface cfNFCFeatureInterface) {
        this.cfNFCFeatureInterface = cfNFCFeatureInterface;
        // The host field is assigned on the line before and the receiver field is set before the
        // constructor body runs, so a broadcast arriving at once finds both in place.
        cfNFCFeatureInterface.setNFCBroadcastListener(
                nfcReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    }

    @JavascriptInterface
    public boolean isNFCAvailable() {
        return cfNFCFeatureInterface.isNFCAvailable();
    }

    @JavascriptInterface
    public boolean isNFCEnabled() {
        return cfNFCFeatureInterface.isNFCEnabled();
    }

    public void unregisterNFCBroadcastListener() {
        cfNFCFeatureInterface.unregisterNFCBroadcast(nfcReceiver);
    }
}
