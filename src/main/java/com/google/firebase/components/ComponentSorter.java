/*
 * Orders components with a depth-first search so that each comes after its providers. sort indexes
 * every component under each interface it exposes, then visits the components in input order.
 * visit recurses into all providers of each dependency before appending the component itself. A
 * dependency with no provider is skipped, and reaching a component still in progress raises
 * DependencyException.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders components so that each comes after the components providing its dependencies.
 */
final class ComponentSorter {
    private ComponentSorter() {
    }

    static List<Component<?>> sort(List<Component<?>> components) {
        Map<Class<?>, List<Component<?>>> providers = new HashMap<>();
        for (Component<?> component : components) {
            for (Class<?> iface : component.interfaces) {
                // An interface exposed by several components maps to all of them, and visit places
                // each one before any component depending on it.
                providers.computeIfAbsent(iface, k -> new ArrayList<>()).add(component);
            }
        }
        List<Component<?>> sorted = new ArrayList<>();
        Map<Component<?>, Boolean> visiting = new HashMap<>();
        for (Component<?> component : components) {
            visit(component, providers, visiting, sorted);
        }
        return sorted;
    }

    /** visiting maps a component to false while its dependencies are visited, true once done. */
    private static void visit(Component<?> component, Map<Class<?>, List<Component<?>>> providers,
                              Map<Component<?>, Boolean> visiting, List<Component<?>> sorted) {
        Boolean done = visiting.get(component);
        if (done != null) {
            // False means the component is on the current recursion path, so reaching it again
            // closes a cycle: if A needs B and B needs A, visiting A marks it false, B then
            // reaches A and this throws.
            if (!done) throw new DependencyException("Dependency cycle detected at " + component);
            return;
        }
        visiting.put(component, false);
        for (Dependency dependency : component.dependencies) {
            List<Component<?>> list = providers.get(dependency.anInterface);
            // Interfaces that no listed component provides are skipped and not reported.
            if (list == null) continue;
            for (Component<?> provider : list) {
                visit(provider, providers, visiting, sorted);
            }
        }
        visiting.put(component, true);
        sorted.add(component);
    }
}
