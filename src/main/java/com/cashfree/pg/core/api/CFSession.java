/*
 * Immutable holder of one checkout's payment session id, target environment and order id;
 * CFPersistence keeps the current one, and the environment picks both the checkout URL and the
 * wallet package looked up.
 */
package com.cashfree.pg.core.api;

public class CFSession {

    public enum Environment {
        SANDBOX, PRODUCTION
    }

    private final String paymentSessionID;
    private final Environment environment;
    private final String orderId;

    public CFSession(String paymentSessionID, Environment environment, String orderId) {
        this.paymentSessionID = paymentSessionID;
        this.environment = environment;
        this.orderId = orderId;
    }

    public String getPaymentSessionID() {
        return paymentSessionID;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getOrderId() {
        return orderId;
    }
}
