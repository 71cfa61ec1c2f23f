/*
 * Hands one value of type T to whoever receives it.
 */
package com.zalterix.util;

public interface Callback<T> {
    void call(T obj);
}
