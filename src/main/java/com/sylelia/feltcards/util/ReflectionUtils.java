/*
 * Reads a public static String field of a class by name through reflection, returning null when
 * the lookup, access or cast fails.
 */
package com.sylelia.feltcards.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static String getStaticString(Class clazz, String fieldName) {
        try {
            Field field = clazz.getField(fieldName);
            return (String) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
