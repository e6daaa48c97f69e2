/*
 * Sets and reads an object's fields by reflection, choosing a conversion from the field's declared
 * type. setValueToFiled turns a string into that type and stores it, and getValueFromField runs
 * the same kind of type checks when reading. Both make the field accessible first, so private
 * fields work too.
 */
package com.dorratia.merchant.ui.sharepreferences.util;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FieldUtils {

	/**
	 * 根据属性类型反射给属性值赋值
	 * 
	 * @param field
	 * @param t
	 * @param result
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void setValueToFiled(Field field, Object t, String result)
			throws IllegalArgumentException, IllegalAccessException {
		// Needed before set so that private or otherwise inaccessible fields do not raise
		// IllegalAccessException.
		field.setAccessible(true);// 设为可访问
		Class<?> type = field.getType();

		// Each numeric branch parses the string and boxes it; for example "12" on an int field
		// stores 12. A non-numeric string throws NumberFormatException out of the method, while a
		// type matching no branch, such as primitive boolean, leaves the field unchanged.
		if (int.class == type || Integer.class == type) {
			Integer intValue = Integer.parseInt(result);
			field.set(t, intValue);
		} else if (String.class == type) {
			field.set(t, result);
		} else if (long.class == type || Long.class == type) {
			Long longValue = Long.parseLong(result);
			field.set(t, longValue);
		} else if (float.class == type || Float.class == type) {
			Float floatValue = Float.parseFloat(result);
			field.set(t, floatValue);
		} else if (short.class == type || Short.class == type) {
			Short shortValue = Short.parseShort(result);
			field.set(t, shortValue);
		} else if (double.class == type || Double.class == type) {
			Double doubleValue = Double.parseDouble(result);
			field.set(t, doubleValue);
		} else if (char.class == type) {
			// Only the first character is kept, and an empty string throws
			// StringIndexOutOfBoundsException.
			Character charValue = result.charAt(0);
			field.set(t, charValue);
		} else if (Date.class == type) {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// A string that does not match the pattern is caught here and printed, so the field
			// keeps its old value.
			try {
				Date date = formatter.parse(result);
				field.set(t, date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Boolean.class == type) {
			// Gives true only for "true" in any letter case, and false for anything else,
			// including a null result.
			field.set(t, Boolean.valueOf(Boolean.parseBoolean(String.valueOf(result))));
		}
	}

	/**
	 * 通过属性类型来获取属性值
	 * 
	 * @param field
	 *            属性
	 * @param t
	 *            对象
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void getValueFromField(Field field, Object t)
			throws IllegalArgumentException, IllegalAccessException {
		field.setAccessible(true);// 设为可访问
		Class<?> type = field.getType();
		if (int.class == type || Integer.class == type) {
			Integer intValue = (Integer) field.get(t);
		} else if (String.class == type) {
			String value = String.valueOf(field.get(t));
		} else if (Short.class == type) {
			Short shortValue = (Short) field.get(t);
		} else if (Long.class == type) {
			Long longValue = (Long) field.get(t);
		} else if (Float.class == type) {
			Float floatValue = (Float) field.get(t);
		} else if (Double.class == type) {
			Double doubleValue = (Double) field.get(t);
		} else if (Character.class == type) {
			Character charValue = (Character) field.get(t);
		} else if (Date.class == type) {
			String value = String.valueOf(field.get(t));
		} else if (Boolean.class == type) {
			Boolean value = (Boolean) field.get(t);
		}
	}

}
