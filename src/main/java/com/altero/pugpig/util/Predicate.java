/*
 * A one-method test on a value, usable as a lambda target.
 */
package com.altero.pugpig.util;

public interface Predicate<T>
{
    boolean test(T object);
}
