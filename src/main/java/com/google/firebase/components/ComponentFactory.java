/*
 * Creates a component's instance, taking dependencies from the given context.
 */
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContext context);
}
