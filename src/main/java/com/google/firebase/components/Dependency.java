/*
 * Value object describing one interface a component depends on, with an int flag where 1 means
 * required. Equality and hashing use the interface, the flag and the direct field. The constructor
 * sets direct to 0, so isDirect returns true for every instance.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

public final class Dependency {
    final Class<?> anInterface;
    final int required;
    private final int direct;

    public Dependency(Class<?> anInterface, int required) {
        this.anInterface = Preconditions
                .checkNotNull(anInterface, "Null dependency anInterface.");
        this.required = required;
        direct = 0;
    }

    public static Dependency required(Class<?> cls) {
        return new Dependency(cls, 1);
    }

    public final boolean isDirect() {
        return direct == 0;
    }

    @SuppressWarnings("SimplifiableIfStatement") @Override public final boolean equals(Object obj) {
        if (!(obj instanceof Dependency)) {
            return false;
        }
        Dependency other = (Dependency) obj;
        return anInterface == other.anInterface
                && required == other.required
                && direct == other.direct;
    }

    @Override public final int hashCode() {
        // Mixes the three fields by xor and multiplication with 1000003, so dependencies that are
        // equal also hash equally.
        return (((((anInterface.hashCode() ^ 1000003) * 1000003) ^ required) * 1000003) ^ direct);
    }

    @Override public final String toString() {
        return "Dependency{anInterface="
                + anInterface + ", required=" + (required == 1) + ", direct=" + (direct == 0) + "}";
    }
}
