/*
 * First step of adding a customer: the screen collects a name and a mobile number, and tapping the
 * top-right button posts them, with the stored login's token, user id and company id, to the
 * member-adding service. On success, AddMemberHttpListener chains into isExistUser, which posts
 * the same name and mobile to the existence check. CustomAddSecondActivity is opened only when
 * that check succeeds. The loading dialog shown when the add request is prepared is kept in
 * loadDialog2 and dismissed by whichever callback ends the chain, while TextChangeListener filters
 * the name field as it changes.
 */
package com.dorratia.merchant.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户添加第一步填写客户姓名和手机号码
 */
public class CustomAddActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Stays null if the preference read throws, and both requests are skipped while it is null.
	 */
	Login userInfo;//用户的登录信息
	EditText etName;// 输入姓名
	EditText etPhone;// 输入手机号码
	/**
	 * Assigned only in AddMemberHttpListener.onRequestPrepared and dismissed by the callbacks of
	 * both requests, so one dialog spans the add request and the follow-up existence check.
	 */
	Dialog loadDialog2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_add);
		init();
	}

	/**
	 * @Title: init 
	 * @Description: 初始化控件和类
	 * @return void
	 */
	private void init() {
		// A failed preference read is logged and leaves userInfo null instead of ending the
		// activity.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("客户添加");
		RelativeLayout rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setVisibility(View.VISIBLE);
		rlEditor.setOnClickListener(this);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("下一步");
		etName = (EditText) findViewById(R.id.et_name);
		etName.addTextChangedListener(new TextChangeListener());
		etPhone = (EditText) findViewById(R.id.et_phone);
		

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_editor:
			addMember();//调用接口验证客户是是否能够成功添加会员
			break;
		default:
			break;
		}
		
	}

	
	// 添加会员
	private void addMember(){
		
		// Offline, only a toast is shown and no request is made; online without login info,
		// nothing happens at all.
		if(!ConnectivityUtil.isOnline(this)){
			ToastUtil.showmToast(this, getString(R.string.isOnline), 1);
		}else{
			if(userInfo != null){
				ApiCaller apiCaller = new ApiCaller(new AddMemberHttpListener(this));
				// 文本参数
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("token", userInfo.token);
				textFields.put("userId", userInfo.id);
				textFields.put("name", etName.getText().toString());
				textFields.put("mobile", etPhone.getText().toString());
				textFields.put("companyid", userInfo.companyid);
				RequestEntity entity = new RequestEntity("http://service.example:10000/CommercialService.asmx/AddMember",
						1, textFields);
				apiCaller.call(entity, this);
			}
		}
	}

	// 判断是否会为会员
	public void isExistUser() {
		// Reached in this class only from AddMemberHttpListener after a successful add; unlike the
		// add request it sends only name and mobile, without token or ids.
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(this,
					getString(R.string.isOnline), 1);
		} else {
			if (userInfo != null) {
				// 设置参数
				ApiCaller apiCaller = new ApiCaller(
						new IsExistUserHttpListener(this));
				// 文本参数
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("name", etName.getText().toString());
				textFields.put("mobile", etPhone.getText().toString());
				RequestEntity entity = new RequestEntity(
						"http://service.example:10000/CommercialService.asmx/IsExistUser",
						1, textFields);
				apiCaller.call(entity, this);
			}
		}
	}

	/**
	 * @Title: AddMemberHttpListener 
	 * @Description: 添加会员接口回调 
	 */
	class AddMemberHttpListener extends DefaultHttpCallback {
		public AddMemberHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			// The dialog is created and shown before the add request goes out; the later callbacks
			// dismiss it only if it exists.
			loadDialog2 = DialogUtil.createLoadingDialog(
					CustomAddActivity.this, getString(R.string.wait));
			loadDialog2.show();
			
		}

		@Override
		public void onResponseSuccess(String result) {
			// A successful add does not open the next screen by itself; the existence check runs
			// next and the dialog stays up until it answers.
			isExistUser();
		}

		@Override
		public void onResponseFailed(String result) {
			// The failure text is shown unchanged in the toast.
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
			}
            ToastUtil.showmToast(CustomAddActivity.this,result, 1);
		}
	}
	
	/**
	 * @Title: IsExistUserHttpListener 
	 * @Description: 判断用户是否为会员接口回调 
	 */
	class IsExistUserHttpListener extends DefaultHttpCallback {

		public IsExistUserHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Navigation depends on loadDialog2 being set, which in the add-then-check sequence
			// happened in AddMemberHttpListener.onRequestPrepared.
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
                Intent intent = new Intent(CustomAddActivity.this, CustomAddSecondActivity.class);
                startActivity(intent);
			}

		}

		@Override
		public void onResponseFailed(String result) {
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
			}
			// The failure body is read as JSON, and only status "-1" produces a toast; any other
			// failure just closes the dialog.
			String state = JsonUtil.getJsonValueByKey(result, "status");
			if (StringUtil.isSame("-1", state)) {
				ToastUtil.showmToast(getApplicationContext(), "不是通达用户", 500);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		super.checkToken();
		// Umeng analytics page tracking, paired with onPageEnd and onPause in onPause.
		MobclickAgent.onPageStart("CustomAddActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CustomAddActivity");
		MobclickAgent.onPause(this);
	}
	class TextChangeListener implements TextWatcher {
		/**
		 * Characters stripped from the name: slash, backslash, colon, asterisk, question mark,
		 * angle brackets, pipe, double quote, newline, tab, hyphen, single quote, plus and equals.
		 */
		String digits = "/\\:*?<>|\"\n\t-\"\'+=";
		/**
		 * Text before the current edit, recorded by beforeTextChanged and then overwritten with
		 * the filtered result.
		 */
		String tmp = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Moves the cursor to the end after every change, including the programmatic setText
			// below, so an edit in the middle of the name still leaves the cursor at its end.
			etName.setSelection(s.length());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			tmp = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			// Any edit makes str differ from tmp, so filtering and setText run on every keystroke,
			// not only when a stripped character was typed. Example: with "ab" in the field,
			// typing "*" gives tmp "ab" and str "ab*", which filters to "ab".
			if (!str.equals(tmp)) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < str.length(); i++) {
					if (digits.indexOf(str.charAt(i)) < 0) {
						sb.append(str.charAt(i));
					}
				}
				tmp = sb.toString();
				// setText re-enters this watcher: beforeTextChanged records the current text, and
				// the nested passes stop once afterTextChanged sees the text just recorded, which
				// takes one nested pass for plain typing and two when characters were removed.
				etName.setText(tmp);
			}
			return;
		}
    }
}
