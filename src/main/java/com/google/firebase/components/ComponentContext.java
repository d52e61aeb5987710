/*
 * Gives a component's factory instances of the interfaces it needs.
 */
package com.google.firebase.components;

public interface ComponentContext {
    <T> T get(Class<T> anInterface);
}
