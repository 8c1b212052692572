package com.fo.ion.ble_library.utils;

/**
 * Implemented by objects that can represent a null value themselves.
 */
public interface UsesCustomNull {

    /**
     * True when this object stands for an absent value in place of null.
     */
    boolean isNull();
}
