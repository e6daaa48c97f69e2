/*
 * Stores strings in the "ACache" preferences as "expiryMillis\nvalue" and drops an entry on the
 * first read after it has expired.
 */
package com.dorratia.merchant.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 带有效期的字符串缓存；过期后读到 null
 */
public class ACache {
	private final SharedPreferences sp;

	private ACache(SharedPreferences sp) {
		this.sp = sp;
	}

	public static ACache get(Context context) {
		return new ACache(context.getSharedPreferences("ACache", Context.MODE_PRIVATE));
	}

	/** 保存 saveTime 秒 */
	public void put(String key, String value, int saveTime) {
		// Example: saveTime 60 at time T stores T + 60000, so reads up to T + 60000 return the
		// value.
		sp.edit().putString(key, (System.currentTimeMillis() + saveTime * 1000L) + "\n" + value).commit();
	}

	public String getAsString(String key) {
		String s = sp.getString(key, null);
		if (s == null) {
			return null;
		}
		// Only the first newline splits, so the value itself may contain newlines.
		int i = s.indexOf('\n');
		if (System.currentTimeMillis() > Long.parseLong(s.substring(0, i))) {
			sp.edit().remove(key).commit();
			return null;
		}
		return s.substring(i + 1);
	}
}
