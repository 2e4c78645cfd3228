/*
 * Prints the fields of an object to standard output by reflection, for diagnostic dumps after a
 * failure; a null object prints nothing.
 */
package org.jboleto.timimob.utils;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static void dump(Object o) {
        if (o == null) return;
        Class<?> clazz = o.getClass();
        System.out.println("Dump: " + o.getClass().getName() + ".class");
        // Walks the superclass chain until it reaches null, so inherited fields are printed after
        // the class's own fields.
        while (clazz != null) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    System.out.println("Field Name: " + field.getName() + "=" + field.get(o));
                } catch (Exception exc) {
                    // A field that cannot be made accessible or read is skipped without any
                    // output.
                    continue;
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

}
