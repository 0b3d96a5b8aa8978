/* Stand-in for the shaded Guava Optional that the game's commons library carries: only the members the project calls, handing on to java.util.Optional. */
package com.linecorp.game.commons.android.shaded.google.common.base;

public final class Optional<T> {
    private final java.util.Optional<T> value;

    private Optional(java.util.Optional<T> value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T reference) {
        return new Optional<T>(java.util.Optional.of(reference));
    }

    public static <T> Optional<T> absent() {
        return new Optional<T>(java.util.Optional.<T>empty());
    }
}
