/*
 * Converts between JSON text and objects through their public fields using org.json. toObject and
 * toObjectList build objects in fill, and the two serialisers build JSON in toJson. Failures are
 * logged and give null or an empty list, or "" from getJsonValueByKey, instead of throwing.
 */
package com.dorratia.merchant.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON 与模型对象（公有字段）之间的转换
 */
public class JsonUtil {

	/** 取顶层键的值：字符串取其内容，数字取其文本，对象和数组取 JSON 文本，JSON null 为 "null"；没有该键为 "" */
	public static String getJsonValueByKey(String json, String key) {
		try {
			Object value = new JSONObject(json).opt(key);
			// opt returns null only for a missing key. JSON null comes back as JSONObject.NULL,
			// whose text is "null".
			return value == null ? "" : value.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** JSON 对象按字段名填入新对象，多余的键不管；解析不了时返回 null */
	public static <T> T toObject(String json, Class<T> c) {
		try {
			return fill(new JSONObject(json), c);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
			return null;
		}
	}

	/** JSON 数组转成对象列表；从不返回 null，""、"null" 得到空列表 */
	public static <T> List<T> toObjectList(String json, Class<T> c) {
		List<T> list = new ArrayList<T>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				// An element that is not an object stops the loop: for three elements with a bad
				// second one, the list holds only the first.
				list.add(fill(array.getJSONObject(i), c));
			}
		} catch (Exception e) {
			LogFactory.createLog().i(e);
		}
		return list;
	}

	public static String changeArrayDateToJson(List<?> list) {
		JSONArray array = new JSONArray();
		for (Object o : list) {
			array.put(toJson(o));
		}
		return array.toString();
	}

	public static String changeNotArrayDateToJson(Object o) {
		return toJson(o).toString();
	}

	private static JSONObject toJson(Object o) {
		JSONObject json = new JSONObject();
		try {
			for (Field f : o.getClass().getFields()) {
				Object value = f.get(o);
				// A null field is written as JSON null, so its key still appears in the output.
				json.put(f.getName(), value == null ? JSONObject.NULL : value);
			}
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		return json;
	}

	private static <T> T fill(JSONObject json, Class<T> c) throws Exception {
		T t = c.newInstance();
		for (Field f : c.getFields()) {
			String name = f.getName();
			Class<?> type = f.getType();
			// A missing key leaves the field with whatever value the constructor gave it.
			if (!json.has(name)) {
				continue;
			}
			if (type == String.class) {
				// Non-string JSON values are stored as their text, so 12 becomes "12".
				f.set(t, json.isNull(name) ? null : json.get(name).toString());
			} else if (type == int.class) {
				// optInt and optLong give 0 for null or non-numeric values, and optDouble gives
				// NaN. Fields of any other type, such as boolean or a nested object, are never
				// filled.
				f.setInt(t, json.optInt(name));
			} else if (type == long.class) {
				f.setLong(t, json.optLong(name));
			} else if (type == double.class) {
				f.setDouble(t, json.optDouble(name));
			}
		}
		return t;
	}
}
