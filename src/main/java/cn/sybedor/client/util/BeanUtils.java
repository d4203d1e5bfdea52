/*
 * Fills Java beans from maps by reflection. mapToBean creates an instance and passes each map
 * entry to setProperty. setProperty finds the declared field of that name, converts the value from
 * its string form by the field's type, and calls the matching public setter through invoke. A map
 * value for a field of any other type becomes a nested bean, built recursively.
 */
package cn.sybedor.client.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class BeanUtils {

	public static void setProperty(Object bean, String propertyName,
			Object value) {
		SimpleDateFormat smt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Only fields declared on the bean's own class are found, not inherited ones; a
			// missing field ends in the silent NoSuchFieldException catch.
			Field f = bean.getClass().getDeclaredField(propertyName);
			if (f != null) {
				// Types are matched by simple name, and values pass through toString: the number
				// 42 becomes "42" and is parsed back, for example to an int by Integer.parseInt.
				String type = f.getType().getSimpleName();
				if ("String".equals(type)) {
					invoke(bean, propertyName, value.toString(),
							new Class<?>[] { String.class });
				}
				if ("char".equals(type)) {
					invoke(bean, propertyName, value.toString().charAt(0),
							new Class<?>[] { char.class });
				} else if ("byte".equals(type)) {
					invoke(bean, propertyName, Byte.parseByte(value.toString()),
							new Class<?>[] { byte.class });
				} else if ("int".equals(type)) {
					invoke(bean, propertyName,
							Integer.parseInt(value.toString()),
							new Class<?>[] { int.class });
				} else if ("short".equals(type)) {
					invoke(bean, propertyName,
							Short.parseShort(value.toString()),
							new Class<?>[] { short.class });
				} else if ("long".equals(type)) {
					invoke(bean, propertyName,
							Long.parseLong(value.toString()),
							new Class<?>[] { long.class });
				} else if ("boolean".equals(type)) {
					invoke(bean, propertyName,
							Boolean.parseBoolean(value.toString()),
							new Class<?>[] { boolean.class });
				} else if ("double".equals(type)) {
					invoke(bean, propertyName,
							Double.parseDouble(value.toString()),
							new Class<?>[] { double.class });
				} else if ("float".equals(type)) {
					invoke(bean, propertyName,
							Float.parseFloat(value.toString()),
							new Class<?>[] { float.class });
				} else if ("Integer".equals(type)) {
					invoke(bean, propertyName,
							Integer.parseInt(value.toString()),
							new Class<?>[] { Integer.class });
				} else if ("Long".equals(type)) {
					invoke(bean, propertyName,
							Long.parseLong(value.toString()),
							new Class<?>[] { Long.class });
				} else if ("Boolean".equals(type)) {
					invoke(bean, propertyName,
							Boolean.parseBoolean(value.toString()),
							new Class<?>[] { Boolean.class });
				} else if ("Date".equals(type)) {
					// The text must follow the yyyy-MM-dd HH:mm:ss pattern above, or parse throws
					// and the field stays unset.
					invoke(bean, propertyName,
							smt.parse(value.toString()),
							new Class<?>[] { Date.class });
				} else if (value instanceof Map<?, ?>) {
					// A nested map becomes a new bean of the field's type, built by the same
					// mapToBean path.
					Object o = mapToBean((Map<String, ?>) value, f.getType());
					invoke(bean, propertyName, o, new Class<?>[] { f.getType() });
				}
			}
		} catch (NoSuchFieldException e) {

		} catch (NoSuchMethodException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Map转bean的方法
	 */
	public static Object mapToBean(Map<String, ?> map, Class<?> cl) {
		if (cl == null || map == null) {
			return null;
		}
		Object bean = null;
		try {
			// The class needs an accessible no-argument constructor.
			bean = cl.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each entry is set on its own, so a failure in one leaves the other entries unaffected.
		for (String key : map.keySet()) {
			setProperty(bean, key, map.get(key));
		}
		return bean;
	}

	private static void invoke(Object bean, String key, Object value,
			Class<?>[] paramTypes) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// The setter name upper-cases the key's first letter, so "userName" maps to setUserName.
		String name = "set" + Character.toUpperCase(key.charAt(0))
				+ key.substring(1);
		// getMethod finds only public setters, inherited ones included, whose parameter types
		// match exactly, so a setter taking Integer is not found for an int field.
		Method m = bean.getClass().getMethod(name, paramTypes);
		m.invoke(bean, value);
	}
}
