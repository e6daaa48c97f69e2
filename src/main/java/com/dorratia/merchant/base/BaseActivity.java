/*
 * Keeps the service token of the saved user fresh for screens that extend it. checkToken compares
 * the login time stored under "tokentime"/"logintime" with now and, past ten hours, calls
 * GetUserToken, which posts the saved userId and password. On success the callback writes the new
 * token and one shared timestamp into both the saved Login and the "tokentime" preference, so the
 * next check counts from this refresh.
 */
package com.dorratia.merchant.base;

import android.app.Activity;
import android.content.Context;

import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetUserToken;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.ui.sharepreferences.util.SharePreferenceUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录后的页面的基类：token 过期（登录已超过十小时）时重新获取
 */
public class BaseActivity extends Activity {

	/** 登录时间超过十小时就重新获取 token */
	protected void checkToken() {
		String time = new SharePreferenceUtil(this, "tokentime").getKeyLogin("logintime");
		// No stored time reads as 0, and 0 skips the refresh, so no refresh starts before a time
		// has been stored.
		long loginTime = StringUtil.isEmpty(time) ? 0 : Long.parseLong(time);
		if (loginTime > 0 && StringUtil.dateOutTenHours(loginTime, System.currentTimeMillis())) {
			GetUserToken();
		}
	}

	/** 获取用户密钥 */
	protected void GetUserToken() {
		Login userInfo;
		try {
			userInfo = (Login) new PreferencesUtils(this).getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
			return;
		}
		// A saved user without an id sends no request.
		if (StringUtil.isEmpty(userInfo.id)) {
			return;
		}
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("userId", userInfo.id);
		textFields.put("ePassword", userInfo.password);// 登陆密码
		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/GetUserToken", 1, textFields);
		new ApiCaller(new GetUserTokenHttpcallback(this, userInfo)).call(entity, this);
	}

	class GetUserTokenHttpcallback extends DefaultHttpCallback {
		private final Login userInfo;

		GetUserTokenHttpcallback(Context context, Login userInfo) {
			super(context);
			this.userInfo = userInfo;
		}

		@Override
		public void onResponseSuccess(String data) {
			// One timestamp is taken so that the Login object and the preference hold the same
			// time.
			long now = System.currentTimeMillis();
			userInfo.token = JsonUtil.toObject(data, GetUserToken.class).token;
			userInfo.setLoginTime(now);
			new PreferencesUtils(BaseActivity.this).save(userInfo);
			new SharePreferenceUtil(BaseActivity.this, "tokentime").setKeyLogin("logintime", String.valueOf(now));
		}
	}
}
