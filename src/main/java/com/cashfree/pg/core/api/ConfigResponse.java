/*
 * Immutable feature-flag tree read by the checkout activity: ConfigResponse wraps FeatureConfig,
 * which wraps CFFeaturesConfig, whose flags and nested AutoOTPReadConfig decide per checkout
 * whether screen recording is allowed, whether tapped cards are read over NFC and whether SMS
 * codes are passed to the page. The whole chain is stored through CFPersistence.setCheckout before
 * the activity starts, because CoreBaseActivity.onCreate reads it from there.
 */
package com.cashfree.pg.core.api;

public class ConfigResponse {

    private final FeatureConfig featureConfig;

    public ConfigResponse(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    public FeatureConfig getFeatureConfig() {
        return featureConfig;
    }

    public static class FeatureConfig {

        private final CFFeaturesConfig cfFeaturesConfig;

        public FeatureConfig(CFFeaturesConfig cfFeaturesConfig) {
            this.cfFeaturesConfig = cfFeaturesConfig;
        }

        public CFFeaturesConfig getCFFeaturesConfig() {
            return cfFeaturesConfig;
        }
    }

    public static class CFFeaturesConfig {

        /**
         * When false, the page's addSecureFlag request sets the window's secure flag; when true,
         * that request leaves the flag unset, as the tests check.
         */
        private final boolean recordingAllowed;
        private final boolean nfcCardReadEnabled;
        private final AutoOTPReadConfig autoOTPReadConfig;

        public CFFeaturesConfig(boolean recordingAllowed, boolean nfcCardReadEnabled, AutoOTPReadConfig autoOTPReadConfig) {
            this.recordingAllowed = recordingAllowed;
            this.nfcCardReadEnabled = nfcCardReadEnabled;
            this.autoOTPReadConfig = autoOTPReadConfig;
        }

        public boolean isRecordingAllowed() {
            return recordingAllowed;
        }

        public boolean isNfcCardReadEnabled() {
            return nfcCardReadEnabled;
        }

        public AutoOTPReadConfig getAutoOTPReadConfig() {
            return autoOTPReadConfig;
        }
    }

    public static class AutoOTPReadConfig {

        private final boolean otpAutoReadWebEnabled;

        public AutoOTPReadConfig(boolean otpAutoReadWebEnabled) {
            this.otpAutoReadWebEnabled = otpAutoReadWebEnabled;
        }

        public boolean isOTPAutoReadWebEnabled() {
            return otpAutoReadWebEnabled;
        }
    }
}
