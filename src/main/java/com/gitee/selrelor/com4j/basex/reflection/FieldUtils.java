/*
 * Forwards to the Commons Lang field lookup, which also searches superclasses and interfaces;
 * forceAccess allows non-public fields.
 */
package com.gitee.selrelor.com4j.basex.reflection;

import java.lang.reflect.Field;

public class FieldUtils {
	/**
	 * 见{@link org.apache.commons.lang3.reflect.FieldUtils#getField(Class, String, boolean)}
	 */
	public static Field getField(Class<?> cls, String fieldName, boolean forceAccess) {
		return org.apache.commons.lang3.reflect.FieldUtils.getField(cls, fieldName, forceAccess);
	}
}
