/*
 * Calls methods and reads fields by reflection. Lookup uses getDeclaredMethod or getDeclaredField,
 * so only members declared on the given class itself are found, not inherited ones. Any failure is
 * logged and becomes a null result, which callers cannot tell apart from a method or field that
 * yields null, or from a void method.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflection {
	
	public static Object invokeStaticMethod(Class retType, Class clz, String methodName, Class[] paramTypes, Object[] params) {
		// The class is passed as the receiver, which reflection ignores for static methods. force
		// is false, so private members are not made accessible.
		return invokeDeclaredMethod(clz, methodName, paramTypes, clz, params, false);
	}
	
	public static Object invokeMethod(Class retType, Class clz, String methodName, Class[] paramTypes, Object obj, Object[] params) {		
		return invokeDeclaredMethod(clz, methodName, paramTypes, obj, params, false);
	}
	
	public static Object invokeDeclaredMethod(Class clz, String methodName, Class[] paramTypes, Object methodObj, Object[] params, boolean force) {		
		Object retObj = null;
        try {
        	Method method = clz.getDeclaredMethod(methodName, paramTypes); 
			if(force) {
				method.setAccessible(true);
			}
			retObj = method.invoke(methodObj, params);
		} catch (SecurityException e) {
			AnzhiLog.exception(e);
		} catch (NoSuchMethodException e) {
			AnzhiLog.exception(e);
		} catch (IllegalArgumentException e) {
			AnzhiLog.exception(e);
		} catch (IllegalAccessException e) {
			AnzhiLog.exception(e);
		} catch (InvocationTargetException e) {
			AnzhiLog.exception(e);
		}catch (Exception e) {
			AnzhiLog.exception(e);
		} catch (Throwable e) {
			AnzhiLog.exception(e);
		}
		return retObj;
	}

	/**
	 * obj may be null when reading a static field; force calls setAccessible so that non-public
	 * fields can be read.
	 */
	public static Object readField(Class clz, String fieldName, Object obj, boolean force) {
		Object retObj = null;
        try {
        	Field field = clz.getDeclaredField(fieldName);
			if(force) {
				field.setAccessible(true);
			}
			retObj = field.get(obj);
		} catch (SecurityException e) {
			AnzhiLog.exception(e);
		} catch (NoSuchFieldException e) {
			AnzhiLog.exception(e);
		} catch (IllegalArgumentException e) {
			AnzhiLog.exception(e);
		} catch (IllegalAccessException e) {
			AnzhiLog.exception(e);
		} catch (Throwable e) {
			AnzhiLog.exception(e);
		}
		return retObj;
	}
}
