/*
 * Publish-subscribe dispatcher keyed by exact event class. subscribe records each handler together
 * with the executor that will run it, defaulting to the one given at construction. publish looks
 * up the handlers for the event's type and posts one EventNotifier per handler to that handler's
 * executor.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class EventBus implements Publisher, Subscriber {
    /**
     * The outer map is guarded by this object's lock; each per-type map is a ConcurrentHashMap,
     * which publish iterates outside the lock.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType =
            new HashMap<>();
    public Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    EventBus(Executor executor) {
        defaultExecutor = executor;
    }

    public final synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(
            Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = subscribersByType.get(event.type);
        if (handlers == null) {
            return Collections.emptySet();
        }
        // Returns the live entry set of the per-type map, not a copy; a type with no subscribers
        // yields an empty set.
        return handlers.entrySet();
    }

    @Override public final <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, defaultExecutor, handler);
    }

    @Override
    public final synchronized <T> void subscribe(
            Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The per-type map is created on the first subscription; subscribing the same handler
        // again replaces its executor.
        if (!subscribersByType.containsKey(type)) {
            subscribersByType.put(type, new ConcurrentHashMap<>());
        }
        //noinspection unchecked
        subscribersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // Handlers run on their own executors. If the type has no subscriber, nothing happens, and
        // subscribers to supertypes of the event class are not notified.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(EventNotifier.create(entry, event));
        }
    }
}
