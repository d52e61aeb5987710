/*
 * Dependency-injection container that gathers components, registers each one under its interfaces
 * and checks that required dependencies exist. The constructor puts the event bus first, as a
 * component for EventBus, Subscriber and Publisher. It then adds the registrar components and the
 * explicit ones, sorts them with ComponentSorter and registers them. Validation runs last, after
 * every component is registered. getProvider then serves lazily created instances by interface.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ComponentRuntime extends ComponentContainer {
    private final Map<Class<?>, LazyProvider<?>> componentsByInterface = new HashMap<>();
    public final EventBus eventBus;
    public final List<Component<?>> components;

    public ComponentRuntime(
            Executor executor, Iterable<ComponentRegistrar> registrars, Component<?>... components) {
        eventBus = new EventBus(executor);
        List<Component<?>> componentList = new ArrayList<>();
        componentList.add(Component.of(eventBus, EventBus.class, Subscriber.class, Publisher.class));
        for (ComponentRegistrar registrar: registrars) {
            componentList.addAll(registrar.getComponents());
        }
        Collections.addAll(componentList, components);
        this.components = Collections.unmodifiableList(ComponentSorter.sort(componentList));
        for (Component<?> component: this.components) {
            registerComponent(component);
        }
        validateDependencies();
    }

    private void validateDependencies() {
        for (Component<?> component: components) {
            for (Dependency dependency: component.dependencies) {
                // Only dependencies whose required flag is 1 must be present; others may be
                // missing. The first unmet dependency throws DependencyException naming the
                // component and the interface.
                if (dependency.required == 1
                        && !componentsByInterface.containsKey(dependency.anInterface)) {
                    throw new DependencyException(
                            String.format(
                                    "Unsatisfied dependency for component %s: %s",
                                    component, dependency.anInterface));
                }
            }
        }
    }

    private <T> void registerComponent(Component<T> component) {
        // One LazyProvider per component is shared by all of its interfaces, so each interface
        // yields the same instance. A later component listing the same interface replaces the
        // earlier mapping.
        LazyProvider<T> provider =
                new LazyProvider<>(
                        component.factory, new ComponentContextImpl(component, this));
        for (Class<? super T> iface: component.interfaces) {
            componentsByInterface.put(iface, provider);
        }
    }

    @Override
    public final <T> Provider<T> getProvider(Class<T> anInterface) {
        Preconditions.checkNotNull(anInterface, "Null interface requested.");
        //noinspection unchecked
        return (Provider<T>) componentsByInterface.get(anInterface);
    }
}
