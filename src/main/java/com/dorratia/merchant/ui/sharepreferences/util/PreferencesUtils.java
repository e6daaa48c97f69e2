/*
 * Stores the public fields of a model object as strings in a private preferences file named after
 * the object's class, and reads them back into a new instance through FieldUtils.setValueToFiled.
 * save and getObjectFromSp only meet when given the same class, because prefs picks the file by
 * the fully qualified class name. exit empties that file, and saveValue writes a single string to
 * any named file.
 */
package com.dorratia.merchant.ui.sharepreferences.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorratia.merchant.util.LogFactory;

import java.lang.reflect.Field;

/**
 * 把模型对象的公有字段存进以其类名命名的 SharedPreferences 文件，并读回
 */
public class PreferencesUtils {
	private final Context context;

	public PreferencesUtils(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs(Class<?> c) {
		return context.getSharedPreferences(c.getName(), Context.MODE_PRIVATE);
	}

	/** 读回保存的对象；没保存过时得到一个字段为空的新对象，从不返回 null */
	public Object getObjectFromSp(Class<?> c) throws Exception {
		// The class needs a public no-argument constructor; if it has none, newInstance throws and
		// the exception goes to the caller.
		Object o = c.newInstance();
		SharedPreferences sp = prefs(c);
		for (Field f : c.getFields()) {
			String value = sp.getString(f.getName(), null);
			if (value != null) {
				FieldUtils.setValueToFiled(f, o, value);
			}
		}
		return o;
	}

	public void save(Object o) {
		// Clearing first means a field that is now null drops out of the file instead of keeping
		// its old value.
		SharedPreferences.Editor editor = prefs(o.getClass()).edit().clear();
		try {
			for (Field f : o.getClass().getFields()) {
				Object value = f.get(o);
				if (value != null) {
					// Every value is kept as its toString text, so reading it back depends on
					// FieldUtils turning that text into the field's type.
					editor.putString(f.getName(), value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			LogFactory.createLog().e(e);
		}
		// If a field cannot be read, commit still runs and saves only the fields put before it.
		editor.commit();
	}

	/** 清除保存的对象（退出登录） */
	public void exit(Class<?> c) {
		prefs(c).edit().clear().commit();
	}

	public void saveValue(String name, String key, String value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
