/*
 * Runnable that delivers one event to one subscriber: it keeps the handler-to-executor map entry
 * and, when run, calls the handler stored as the entry's key with the event; only the key is read
 * here.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

public final class EventNotifier implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private EventNotifier(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    public static Runnable create(Map.Entry entry, Event event) {
        return new EventNotifier(entry, event);
    }

    @Override @SuppressWarnings("unchecked") public final void run() {
        ((EventHandler) entry.getKey()).handle(event);
    }
}
