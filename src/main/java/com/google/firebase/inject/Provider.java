/*
 * Supplies a value of type T each time get is called.
 */
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
