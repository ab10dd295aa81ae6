/*
 * Maps each registered record's broker event type name to the record's namespace name, in one
 * shared registry reached through current().
 */
package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

import com.wm.util.Name;

/**
 * The publishable document types of the server, by their broker event type name.
 */
public class EventTypeRegistry {

    private static final EventTypeRegistry current = new EventTypeRegistry();

    private final ConcurrentHashMap<Name, NSName> types = new ConcurrentHashMap<Name, NSName>();

    public static EventTypeRegistry current() {
        return current;
    }

    public void register(NSRecord record) {
        // A record whose event type name is already registered replaces the earlier entry.
        types.put(record.getEventDescription().getBrokerEventTypeName(), record.getNSName());
    }

    public void unregister(NSRecord record) {
        types.remove(record.getEventDescription().getBrokerEventTypeName());
    }
}
