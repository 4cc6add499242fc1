/*
 * Process-wide logger that forwards debug and error messages to Android's Log, turning a null
 * message into the text "null" through String.valueOf.
 */
package com.cashfree.pg.base.logger;

import android.util.Log;

public class CFLoggerService {

    private static final CFLoggerService INSTANCE = new CFLoggerService();

    public static CFLoggerService getInstance() {
        return INSTANCE;
    }

    public void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
