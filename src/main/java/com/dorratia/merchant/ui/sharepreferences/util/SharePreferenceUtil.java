/*
 * Wraps one private SharedPreferences file for string storage through a fixed "save" key,
 * caller-chosen keys and a second set of login methods. Both handles open the same file name, so
 * keys written from either side are shared and either clear empties the whole file.
 */
package com.dorratia.merchant.ui.sharepreferences.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class SharePreferenceUtil {
	private SharedPreferences mSharedPreferences;
	private SharedPreferences mSharedLoginTime;
	private SharedPreferences.Editor editor;
	private SharedPreferences.Editor editorLoginTime;
	private String ISSAVE = "save";
	
	public SharePreferenceUtil(Context context, String name) {
		mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		mSharedLoginTime = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = mSharedPreferences.edit();
		editorLoginTime = mSharedLoginTime.edit();
		
	}
	
	public void setSave(String json) { 
		editor.putString(ISSAVE, json);
        // commit writes synchronously, so the value is stored when this method returns.
        editor.commit();
	}
	
	public String getSave() {
		// A key never written, or removed by a clear, reads back as an empty string.
		return mSharedPreferences.getString(ISSAVE, "");
	}
	
	public void setKeySave(String key, String json) {
		editor.putString(key, json);
        editor.commit();
	}
	
	public String getKeySave(String key) {
		return mSharedPreferences.getString(key, "");
	}
	
	public void clearSave() {
		editor.clear();
		editor.commit();
	}
	
	public void setKeyLogin(String key, String json) {
		editorLoginTime.putString(key, json);
		editorLoginTime.commit();
	}
	
	public String getKeyLogin(String key) {
		return mSharedLoginTime.getString(key, "");
	}
	
	public void clearLogin() {
		editorLoginTime.clear();
		editorLoginTime.commit();
	}

}
