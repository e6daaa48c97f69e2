/*
 * Lets the user enter a phone number for the member passed in the intent's "member" extra and send
 * it to the update-member-info endpoint. init loads the logged-in Login from shared preferences
 * and fills the header with the member's car licence and name. Tapping the done button runs
 * alterTelphone, which checks connectivity, both objects and non-empty input before posting token,
 * user id, user name, mobile and member id. On success the callback stores the submitted number in
 * the AppContext singleton, sets a flag and closes the screen; on failure it shows the response
 * text.
 */
package com.dorratia.merchant.ui.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 类说明：添加电话
 */
public class PhoneNumberAddActivity extends BaseActivity implements
		View.OnClickListener {
	EditText etTel;
	/**
	 * Stays null if reading preferences throws, and then tapping done sends nothing.
	 */
	Login userInfo;
	/**
	 * Null when the screen is opened without a "member" extra; the header is then left unfilled
	 * and saving does nothing.
	 */
	Member member = null;
	/**
	 * Set just before the request and read again by the success callback, so the stored value is
	 * exactly the number that was submitted.
	 */
	String alterTel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_number_add);
		init();
	}

	private void init() {
		// Any failure while reading preferences is logged and swallowed rather than ending the
		// screen.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		Intent intent = getIntent();
		if (intent != null) {
			member = (Member) intent.getSerializableExtra("member");
		}

		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		RelativeLayout rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setVisibility(View.VISIBLE);
		rlEditor.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("添加电话");
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("完成");
		TextView tvCar = (TextView) findViewById(R.id.tv_car);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		etTel = (EditText) findViewById(R.id.et_tel);
		if (member != null) {
			tvCar.setText(member.carlicence);
			tvName.setText(member.name);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_editor:
			// 修改电话
			alterTelphone();
			break;
		default:
			break;
		}
	}

	/**
	 * The order of checks is connectivity first, then the two required objects, then empty input.
	 * Only a missing connection or empty input gives feedback; a null userInfo or member returns
	 * silently.
	 */
	private void alterTelphone() {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(this, getString(R.string.isOnline), 1);
		} else {
			if (userInfo != null && member != null) {
				alterTel = etTel.getText().toString();
				if (StringUtil.isEmpty(alterTel)) {
					ToastUtil.showmToast(getApplicationContext(), "电话号码不能为空", 1);
				} else {
					ApiCaller apiCaller = new ApiCaller(
							new AlterTelphoneHttpListener(this));
					Map<String, Object> textFields = new HashMap<String, Object>();
					textFields.put("token", userInfo.token);
					textFields.put("userId", userInfo.id);
					textFields.put("name", userInfo.name);
					textFields.put("mobile", alterTel);
					textFields.put("memberid", member.id);
					RequestEntity entity = new RequestEntity(
							"http://api.merchant-service.example:10000/CommercialService.asmx/UpdateMemberInfo", 1,
							textFields);
					apiCaller.call(entity, this);
				}
			}
		}
	}

	/**
	 * Shows a loading dialog when the request is prepared and dismisses it in either outcome.
	 */
	class AlterTelphoneHttpListener extends DefaultHttpCallback {
		Dialog loadDialog2;

		public AlterTelphoneHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			loadDialog2 = DialogUtil
					.createLoadingDialog(PhoneNumberAddActivity.this,
							getString(R.string.wait));
			loadDialog2.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// The AppContext writes and finish() happen only when onRequestPrepared created the
			// dialog.
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
				// The same number goes under two keys, and "1" under a third, for other screens to
				// read from the shared AppContext.
				AppContext.getInstance().put("customCustomAdd3", alterTel);
				AppContext.getInstance().put("customCustomAdd2", alterTel);
				AppContext.getInstance().put("customCustomAdd", "1");
				finish();
			}
		}

		@Override
		public void onResponseFailed(String result) {
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
			}
			// The raw failure text is shown as the toast message.
			ToastUtil.showmToast(PhoneNumberAddActivity.this, result, 1);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		super.checkToken();
		MobclickAgent.onPageStart("PhoneNumberAddActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PhoneNumberAddActivity");
		MobclickAgent.onPause(this);
	}

}
