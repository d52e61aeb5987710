/*
 * Provider that calls a component factory on the first get and caches the result, using
 * double-checked locking on volatile fields. The sentinel lets a null result be cached. After a
 * successful call the factory is dropped so it can be garbage-collected; a factory that throws
 * leaves the sentinel in place and is retried on the next get.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class LazyProvider<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider<T> provider;
    private volatile Object value = UNINITIALIZED;

    LazyProvider(ComponentFactory<T> factory, ComponentContext context) {
        provider = () -> factory.create(context);
    }

    @SuppressWarnings("unchecked") @Override public final T get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    value = result;
                    provider = null;
                }
            }
        }
        return (T) result;
    }
}
