/*
 * Describes a component by the interfaces it is reachable through, the dependencies it declares
 * and the factory that creates it. Builder gathers these into mutable hash sets, and build hands
 * copies to a Component, which wraps each copy in an unmodifiable view.
 */
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A factory reachable through one or more interfaces, with the dependencies it may ask for.
 */
public final class Component<T> {
    final Set<Class<? super T>> interfaces;
    final Set<Dependency> dependencies;
    final ComponentFactory<T> factory;

    private Component(Set<Class<? super T>> interfaces, Set<Dependency> dependencies, ComponentFactory<T> factory) {
        // build passes fresh copies, so later builder calls cannot reach these sets through the
        // wrappers.
        this.interfaces = Collections.unmodifiableSet(interfaces);
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.factory = factory;
    }

    @SafeVarargs
    public static <T> Builder<T> builder(Class<T> anInterface, Class<? super T>... additionalInterfaces) {
        return new Builder<>(anInterface, additionalInterfaces);
    }

    @SafeVarargs
    public static <T> Component<T> of(T instance, Class<T> anInterface, Class<? super T>... additionalInterfaces) {
        // The factory ignores its context and returns the same instance on every call.
        return builder(anInterface, additionalInterfaces).factory(context -> instance).build();
    }

    @Override
    public String toString() {
        // Reads as "Component" followed by the interface set in the set's own format.
        return "Component" + interfaces;
    }

    public static final class Builder<T> {
        private final Set<Class<? super T>> interfaces = new HashSet<>();
        private final Set<Dependency> dependencies = new HashSet<>();
        private ComponentFactory<T> factory;

        @SafeVarargs
        private Builder(Class<T> anInterface, Class<? super T>... additionalInterfaces) {
            interfaces.add(anInterface);
            interfaces.addAll(Arrays.asList(additionalInterfaces));
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            // Copying means later add calls on this builder leave components already built
            // unchanged.
            return new Component<>(new HashSet<>(interfaces), new HashSet<>(dependencies), factory);
        }
    }
}
