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

    private final CFNFCFeatureInterface cfnfcFeatureInterface;

    private final BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
                cfnfcFeatureInterface.setNFCEnabled(state == NfcAdapter.STATE_ON);
            }
        }
    };

    public CFNFCJSInterface(CFNFCFeatureInterface cfnfcFeatureInterface) {
        this.cfnfcFeatureInterface = cfnfcFeatureInterface;
        cfnfcFeatureInterface.setNFCBroadcastListener(
                nfcReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    }

    @JavascriptInterface
    public boolean isNFCAvailable() {
        return cfnfcFeatureInterface.isNFCAvailable();
    }

    @JavascriptInterface
    public boolean isNFCEnabled() {
        return cfnfcFeatureInterface.isNFCEnabled();
    }

    public void unregisterNFCBroadcastListener() {
        cfnfcFeatureInterface.unregisterNFCBroadcast(nfcReceiver);
    }
}
