/*
 * Calls methods and reads or writes fields by name through Java reflection, looking only at
 * members declared on the given class itself, not inherited ones. Every failure is caught and
 * logged through LogUtils, so the methods return null or do nothing instead of throwing. The
 * accessible flag calls setAccessible(true) before use.
 */
package com.priravan.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

	public static <T> T invokeMethod(Class<T> resultClazz, Class<?> clazz, String name,
			Class<?>[] parameterTypes, Object[] args) {
		// Passes clazz itself as the invocation target, which suits static methods because
		// Method.invoke ignores the target for them.
		return invokeMethod(resultClazz, clazz, name, parameterTypes, clazz, args, false);
	}

	public static <T> T invokeMethod(Class<T> resultClazz, Class<?> clazz, String name,
			Class<?>[] parameterTypes, Object target, Object[] args) {
		return invokeMethod(resultClazz, clazz, name, parameterTypes, target, args, false);
	}

	public static <T> T invokeMethod(Class<T> resultClazz, Class<?> clazz, String name,
			Class<?>[] parameterTypes, Object target, Object[] args, boolean accessible) {
		T result = null;
		try {
			Method method = clazz.getDeclaredMethod(name, parameterTypes);
			if (accessible) {
				method.setAccessible(true);
			}
			// The cast is unchecked against resultClazz, so a mismatch surfaces at the caller's
			// assignment; a primitive return arrives boxed and a void method gives null.
			result = (T) method.invoke(target, args);
		} catch (SecurityException e) {
			LogUtils.e(e);
		} catch (NoSuchMethodException e) {
			LogUtils.e(e);
		} catch (IllegalArgumentException e) {
			LogUtils.e(e);
		} catch (IllegalAccessException e) {
			LogUtils.e(e);
		} catch (InvocationTargetException e) {
			LogUtils.e(e);
		} catch (Exception e) {
			// Catches unchecked failures such as the NullPointerException Method.invoke throws for
			// a null target on an instance method.
			LogUtils.e(e);
		} catch (Throwable e) {
			LogUtils.e(e);
		}
		return result;
	}

	public static <T> T getFieldValue(Class<T> resultClazz, Class<?> clazz, String name,
			Object target, boolean accessible) {
		T result = null;
		try {
			Field field = clazz.getDeclaredField(name);
			if (accessible) {
				field.setAccessible(true);
			}
			// A static field ignores target; a primitive value comes back boxed.
			result = (T) field.get(target);
		} catch (SecurityException e) {
			LogUtils.e(e);
		} catch (NoSuchFieldException e) {
			LogUtils.e(e);
		} catch (IllegalArgumentException e) {
			LogUtils.e(e);
		} catch (IllegalAccessException e) {
			LogUtils.e(e);
		} catch (Throwable e) {
			LogUtils.e(e);
		}
		return result;
	}

	/**
	 * Sets a field declared on clazz itself; pass null as target for a static field. Failures are
	 * logged.
	 */
	public static <T> void setValue(Class<T> valueClazz, Class<?> clazz, String name,
			Object target, T value, boolean accessible) {
		try {
			Field field = clazz.getDeclaredField(name);
			if (accessible) {
				field.setAccessible(true);
			}
			field.set(target, value);
		} catch (Throwable e) {
			LogUtils.e(e);
		}
	}
}
