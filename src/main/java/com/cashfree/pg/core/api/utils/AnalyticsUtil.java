/*
 * Records user events in memory as their enum name, followed by the params map's text when given,
 * and logs each entry at debug level; the Vector keeps appends from different threads consistent.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.hidden.analytics.UserEvents;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AnalyticsUtil {

    private static final List<String> events = new Vector<>();

    public static void addEvent(UserEvents event) {
        addEvent(event, null);
    }

    public static void addEvent(UserEvents event, Map<String, String> params) {
        String entry = params == null ? event.name() : event.name() + " " + params;
        events.add(entry);
        CFLoggerService.getInstance().d("AnalyticsUtil", entry);
    }
}
