/*
 * Runs one request per call on a new thread and reports the outcome on the main thread through a
 * DefaultHttpCallback.
 */
package com.dorratia.merchant.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;

import org.json.JSONObject;

/**
 * 调用服务：先在主线程调 onRequestPrepared，再在后台线程发请求，回复交回主线程。
 * 回复为 {"state","table"}：state 为 "1" 时把 table 的 JSON 文本交给 onResponseSuccess，
 * 否则整个回复交给 onResponseFailed；网络出错时也交给 onResponseFailed，形状相同。
 */
public class ApiCaller {
	private final DefaultHttpCallback callback;

	public ApiCaller(DefaultHttpCallback callback) {
		this.callback = callback;
	}

	public void call(final RequestEntity entity, Context context) {
		// Runs on the calling thread, before the request thread starts.
		callback.onRequestPrepared();
		new Thread() {
			@Override
			public void run() {
				String reply;
				try {
					reply = entity.send();
				} catch (Exception e) {
					LogFactory.createLog().e(e);
					// A send failure becomes a reply shaped like a service failure; quote escapes
					// the message so the reply stays valid JSON and DefaultHttpCallback can show
					// it as its table.
					reply = "{\"state\":\"0\",\"table\":" + JSONObject.quote("网络连接失败") + "}";
				}
				final String body = reply;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if ("1".equals(JsonUtil.getJsonValueByKey(body, "state"))) {
							callback.onResponseSuccess(JsonUtil.getJsonValueByKey(body, "table"));
						} else {
							callback.onResponseFailed(body);
						}
					}
				});
			}
		}.start();
	}

	/** 设置了系统属性 merchant.server 时，用它换掉服务地址的协议、主机和端口 */
	public static String toServer(String url) {
		String server = System.getProperty("merchant.server");
		return server == null || server.length() == 0 ? url : url.replaceFirst("^https?://[^/]*", server);
	}
}
