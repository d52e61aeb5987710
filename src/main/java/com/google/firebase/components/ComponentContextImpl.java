package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Gives a component only the dependencies it declared.
 */
final class ComponentContextImpl implements ComponentContext {
    private final Component<?> component;
    private final ComponentContainer container;

    ComponentContextImpl(Component<?> component, ComponentContainer container) {
        this.component = component;
        this.container = container;
    }

    @Override
    public <T> T get(Class<T> anInterface) {
        for (Dependency dependency : component.dependencies) {
            // Exact class identity: a dependency on a supertype or subtype of anInterface does not
            // match.
            if (dependency.anInterface == anInterface) {
                // An optional dependency may have no provider: it is then null.
                Provider<T> provider = container.getProvider(anInterface);
                return provider == null ? null : provider.get();
            }
        }
        // Anything not declared throws, even if the container could provide it.
        throw new IllegalArgumentException("Undeclared dependency " + anInterface + " of " + component);
    }
}
