package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.hidden.analytics.UserEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the checkout's events in memory, in order, and logs each one. Bridge methods add events
 * from WebView threads, so the list is synchronized.
 */
public class AnalyticsUtil {

    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void addEvent(UserEvents event) {
        addEvent(event, null);
    }

    public static void addEvent(UserEvents event, Map<String, String> params) {
        String entry = params == null ? event.name() : event.name() + " " + params;
        events.add(entry);
        CFLoggerService.getInstance().d("AnalyticsUtil", entry);
    }

    public static List<String> getEvents() {
        return events;
    }
}
