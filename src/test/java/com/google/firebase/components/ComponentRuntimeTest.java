/*
 * Tests ComponentRuntime. Components are declared with builders, dependencies and factories, and
 * each is reached through a provider for any interface it registers. Instances are made only on
 * first get, and one instance per component is shared across its interfaces. Missing or cyclic
 * required dependencies fail when the runtime is built, a declared but unregistered dependency
 * here gives null, and asking for an undeclared type throws. Published events reach only
 * subscribers of the event's type. Runnable::run as the executor runs work on the calling thread,
 * so results can be checked right away.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComponentRuntimeTest {

    interface Clock { long now(); }

    interface Ticker { }

    static final class FixedClock implements Clock, Ticker {
        /**
         * Static count of constructions, reset just before the runtime is built so the test counts
         * only its own.
         */
        static int created;

        FixedClock() {
            created++;
        }

        public long now() {
            return 42;
        }
    }

    static final class Report {
        final long time;

        Report(long time) {
            this.time = time;
        }
    }

    @Test
    public void componentsAreReachedByEachInterfaceAndMadeOnce() {
        Component<Report> report = Component.builder(Report.class)
                .add(Dependency.required(Clock.class))
                .factory(context -> new Report(context.get(Clock.class).now()))
                .build();
        // One component registered under three types; all three must lead to the same instance.
        Component<FixedClock> clock = Component.builder(FixedClock.class, Clock.class, Ticker.class)
                .factory(context -> new FixedClock())
                .build();
        FixedClock.created = 0;
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(), report, clock);

        // Building the runtime alone made no clock.
        assertEquals(0, FixedClock.created);
        // Report's factory asks for Clock, which makes the clock; its fixed time 42 ends up in the
        // report.
        assertEquals(42, runtime.getProvider(Report.class).get().time);
        assertSame(runtime.getProvider(Clock.class).get(), runtime.getProvider(Ticker.class).get());
        // Still one construction after Report, Clock and Ticker were all reached.
        assertEquals(1, FixedClock.created);
        // Report was passed first and clock second, and the runtime's list holds clock at index 1.
        assertEquals(clock, runtime.components.get(1));
    }

    @Test
    public void unsatisfiedOrCyclicDependenciesFail() {
        Component<Report> report = Component.builder(Report.class)
                .add(Dependency.required(Clock.class)).factory(context -> new Report(0)).build();
        try {
            // Clock is required but no registered component provides it.
            new ComponentRuntime(Runnable::run, Collections.emptyList(), report);
            fail();
        } catch (DependencyException expected) {
        }
        Component<FixedClock> clock = Component.builder(FixedClock.class, Clock.class)
                .add(Dependency.required(Report.class)).factory(context -> new FixedClock()).build();
        try {
            // Report requires Clock and the clock component requires Report, so they form a cycle.
            new ComponentRuntime(Runnable::run, Collections.emptyList(), report, clock);
            fail();
        } catch (DependencyException expected) {
        }
    }

    @Test
    public void optionalDependencyLeftUnregisteredIsNullAndUndeclaredFails() {
        Component<Report> report = Component.builder(Report.class)
                .add(new Dependency(Clock.class, 0))
                .factory(context -> {
                    try {
                        // Ticker was never declared by this component, so get on it throws
                        // IllegalArgumentException.
                        context.get(Ticker.class);
                        fail();
                    } catch (IllegalArgumentException expected) {
                    }
                    // Clock is declared but never registered, so get returns null and the report's
                    // time is -1.
                    return new Report(context.get(Clock.class) == null ? -1 : 0);
                })
                .build();
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(), report);
        assertEquals(-1, runtime.getProvider(Report.class).get().time);
    }

    @Test
    public void publishedEventsReachTheirTypesSubscribers() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList());
        List<String> seen = new ArrayList<>();
        // The Integer subscriber must receive nothing, so seen ends up holding only "hello".
        runtime.getProvider(Subscriber.class).get().subscribe(String.class, event -> seen.add(event.payload));
        runtime.getProvider(Subscriber.class).get().subscribe(Integer.class, event -> seen.add("int"));

        runtime.getProvider(Publisher.class).get().publish(new Event<>(String.class, "hello"));
        assertEquals(Collections.singletonList("hello"), seen);
    }
}
