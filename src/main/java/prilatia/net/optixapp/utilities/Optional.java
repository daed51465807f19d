/*
 * A wrapper that tolerates null: of() turns null into the one shared empty instance, so every
 * empty Optional is the same object. get() then returns null, while getOrThrow() fails with
 * NoSuchElementException.
 */
package prilatia.net.optixapp.utilities;

import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * Holds a value that may be null, so that a reactive stream can carry "no value" as an item.
 */
public final class Optional<T> {
    /**
     * Every call to empty() returns this object; the unchecked cast is sound because it holds no
     * value of any type.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Returns the value, or null when empty.
     */
    public T get() {
        return value;
    }

    public T getOrThrow() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
