package com.zaldaria.confluence.builder.layouts.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The overlay and underlay rules shared by the settings classes, applied field by field to every
 * field that both objects have: overlay copies each non-null value of the source (lists as
 * copies), underlay clears each value that equals the source's.
 */
class ModelUtils {

	static void overlay(Object target, Object source) {
		merge(target, source, true);
	}

	static void underlay(Object target, Object source) {
		merge(target, source, false);
	}

	private static void merge(Object target, Object source, boolean overlay) {
		try {
			for (Class type = target.getClass(); type != Object.class; type = type.getSuperclass()) {
				if (!type.isInstance(source))
					continue;
				Field[] fields = type.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					if (Modifier.isStatic(field.getModifiers()))
						continue;
					field.setAccessible(true);
					Object value = field.get(source);
					if (overlay && value != null)
						field.set(target, value instanceof ArrayList ? new ArrayList((ArrayList) value) : value);
					else if (!overlay && value != null && value.equals(field.get(target)))
						field.set(target, null);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
