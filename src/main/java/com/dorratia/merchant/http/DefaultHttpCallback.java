/*
 * Base of the callbacks ApiCaller calls; the prepare and success hooks do nothing unless a
 * subclass overrides them.
 */
package com.dorratia.merchant.http;

import android.content.Context;

import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.ToastUtil;

import org.json.JSONObject;

/**
 * 服务回调的基类；失败时记下回复，回复的 table 是一段提示文字时把它提示给用户
 */
public class DefaultHttpCallback {
	private final Context context;

	public DefaultHttpCallback(Context context) {
		this.context = context;
	}

	public void onRequestPrepared() {
	}

	public void onResponseSuccess(String result) {
	}

	public void onResponseFailed(String result) {
		LogFactory.createLog().e(result);
		try {
			// opt gives null for a missing table, and the type check skips objects and arrays, so
			// only non-empty text reaches the toast; a result that is not JSON is only logged.
			Object table = new JSONObject(result).opt("table");
			if (context != null && table instanceof String && ((String) table).length() > 0) {
				ToastUtil.showToast(context, (String) table);
			}
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
	}
}
