/*
 * Copies an array into a new one of the given array class and length. For example, with 3 elements
 * and newLength 5 the last two slots stay null, and with newLength 2 the third element is dropped.
 */
package com.norvenia.photolab.utils;

import java.lang.reflect.Array;

public class SupportArrays {

    @SuppressWarnings("unchecked")
    public static <T, U> T[] copyArray(U[] original, int newLength, Class<? extends T[]> newType) {
        // Object[] gets a plain array. Any other class is built by reflection from its component
        // type, so the result has the requested runtime type.
        T[] copy = ((Object) newType == (Object) Object[].class)
                ? (T[]) new Object[newLength]
                : (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }
}
