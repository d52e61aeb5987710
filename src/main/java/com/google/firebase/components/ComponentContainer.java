/*
 * Abstract lookup of a provider for a requested interface type.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public abstract class ComponentContainer {
    public abstract <T> Provider<T> getProvider(Class<T> anInterface);
}
