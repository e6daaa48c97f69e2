/*
 * Lets a signed-in merchant change their password. init reads the stored Login from preferences
 * and wires the title bar. onClick checks that both fields are filled before getServerData posts
 * the mobile number, the old password and the new password. The inner ServerHttpListener handles
 * the reply: on success it writes the new password back into the stored Login and closes the
 * screen. onResume and onPause report page start and end to analytics.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UpdatePassActivity extends Activity implements View.OnClickListener {

	EditText et_original_password;
	EditText et_new_password;
	/**
	 * Stays null if reading preferences throws or returns nothing, and then getServerData sends no
	 * request.
	 */
	Login userInfo;
	/**
	 * Captured on each submit tap and read again by the listener when the reply arrives.
	 */
	String oldpass;
	String newpass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pass);
		init();
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					UpdatePassActivity.this);
			// Exceptions are logged and swallowed, so the screen still builds without a stored
			// login.
			userInfo = (Login) preferencesUtils
					.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("修改密码");
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		// The right-hand title button acts as the submit action, so it is made visible and routed
		// to onClick.
		RelativeLayout rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setOnClickListener(this);
		rlEditor.setVisibility(View.VISIBLE);

		TextView textView = (TextView) findViewById(R.id.tv_editor);
		textView.setText("完成");
		et_original_password = (EditText) findViewById(R.id.et_original_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_editor:
			oldpass = et_original_password.getText().toString();
			newpass = et_new_password.getText().toString();
			// The original password is checked first, so with both fields empty only the
			// original-password toast appears.
			if (!StringUtil.isEmpty(oldpass)) {
				if (!StringUtil.isEmpty(newpass)) {
					getServerData();
				} else {
					ToastUtil.showmToast(UpdatePassActivity.this, "请输入新密码",
							100);
				}

			} else {
				ToastUtil.showmToast(UpdatePassActivity.this, "请输入原先密码",
						100);
			}
			
			break;
		}

	}

	private void getServerData() {
		// Without a stored login the tap does nothing: there is no request and no toast.
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(
					new UpdatePassActivity.ServerHttpListener(
							UpdatePassActivity.this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			// These field names form the request body and must match what the service reads.
			textFields.put("mobile", userInfo.mobile);
			textFields.put("oldPassword",oldpass);
			textFields.put("newPassword",newpass);
			RequestEntity request = new RequestEntity(
					"http://merchant-service.example:10000/CommercialService.asmx/AlterPassword",
					1, textFields);
			apiCaller.call(request, UpdatePassActivity.this);

		}
	}

	/**
	 * An inner class, so the callbacks can reach userInfo, newpass and finish() on the activity.
	 */
	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Updating the cached Login keeps the stored password in step with the one just
			// accepted.
			userInfo.password = newpass;
			new PreferencesUtils(UpdatePassActivity.this).save(userInfo);
			ToastUtil.showmToast(UpdatePassActivity.this, "修改成功",
					100);
			finish();
		}
        
		@Override
		public void onResponseFailed(String result) {
			// Every failed response shows this same original-password message, whatever the
			// reason.
			ToastUtil.showmToast(UpdatePassActivity.this, "原始密码有误", 100);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Started here and ended in onPause under the same page name, so each visit is timed as
		// one page view.
		MobclickAgent.onPageStart("UpdatePassActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UpdatePassActivity");
		MobclickAgent.onPause(this);
	}
}
