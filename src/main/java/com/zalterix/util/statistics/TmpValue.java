package com.zalterix.util.statistics;

/**
 * A value that is read once: getAndRemove returns it and clears it.
 */
public class TmpValue<T> {
    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T getAndRemove() {
        T v = value;
        value = null;
        return v;
    }
}
