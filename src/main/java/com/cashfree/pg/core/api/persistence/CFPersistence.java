/*
 * Process-wide singleton holding the active checkout's session, theme and feature config, replaced
 * as a whole by setCheckout and read by the activity, the web view and the tests.
 */
package com.cashfree.pg.core.api.persistence;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.ConfigResponse;

public class CFPersistence {

    private static final CFPersistence INSTANCE = new CFPersistence();

    private CFSession cfSession;
    private CFTheme cfTheme;
    private ConfigResponse configResponse;

    public static CFPersistence getInstance() {
        return INSTANCE;
    }

    public void setCheckout(CFSession cfSession, CFTheme cfTheme, ConfigResponse configResponse) {
        this.cfSession = cfSession;
        this.cfTheme = cfTheme;
        this.configResponse = configResponse;
    }

    /**
     * Each session getter dereferences the stored session, so setCheckout must have run first or
     * these throw NullPointerException.
     */
    public String getPaymentSessionID() {
        return cfSession.getPaymentSessionID();
    }

    public CFSession.Environment getEnvironment() {
        return cfSession.getEnvironment();
    }

    public String getOrderId() {
        return cfSession.getOrderId();
    }

    public CFTheme getTheme() {
        return cfTheme;
    }

    public ConfigResponse getConfigResponse() {
        return configResponse;
    }
}
