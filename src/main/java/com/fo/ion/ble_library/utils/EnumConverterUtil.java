/*
 * Maps an integer back to the enum constant whose named integer getter returns it, using
 * reflection; the one-argument form uses getParamType as the getter.
 */
package com.fo.ion.ble_library.utils;

import java.lang.reflect.Method;

public class EnumConverterUtil {

    /*
     * Finds the enum constant whose integer getter returns the given value
     */

    private EnumConverterUtil() {
    }

    public static <E> E toEntityAttribute(final Class<E> caller, final Integer paramType) {
        return toEntityAttribute(caller, "getParamType", paramType);
    }

    public static <E> E toEntityAttribute(final Class<E> caller, final String schemaName, final Integer paramType) {
        if (paramType == null)
            return null;

        final E[] listEvento = caller.getEnumConstants();

        try {
            Method m = caller.getMethod(schemaName);
            for (E evento : listEvento) {
                Object paramTypeE = m.invoke(evento);
                // The getter's result is cast to Integer, so a getter of another type throws and
                // the lookup ends with null.
                if (((Integer) paramTypeE).equals(paramType))
                    return evento;
            }
        } catch (Exception ex) {
            // Any reflection failure, such as a missing getter, is printed and falls through to
            // null, the same as no match.
            ex.printStackTrace();
        }

        return null;
    }

}
