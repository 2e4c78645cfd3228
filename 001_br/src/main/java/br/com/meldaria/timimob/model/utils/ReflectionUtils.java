/*
 * Prints to standard output an object's class name and each declared field with its value, walking
 * up every superclass. A null object prints nothing, and unreadable fields are skipped.
 */
package br.com.meldaria.timimob.model.utils;

import java.lang.reflect.Field;

public class ReflectionUtils {
	
	public static void dump(Object obj) {
		if(obj == null) {
			return;
		}
		Class<?> clazz = obj.getClass();
		System.out.println("Dump: " + obj.getClass().getName() + ".class");
		while(clazz != null) {
			for(Field field: clazz.getDeclaredFields()) {
				try {
					field.setAccessible(true);
					System.out.println("Field Name: "+field.getName()+"="+field.get(obj));
				}catch(Exception e) {
					
				}
			}
			clazz = clazz.getSuperclass();
		}
	}

}
