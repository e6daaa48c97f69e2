/*
 * Lets a user set a new password for the phone number and verification code passed in the
 * launching intent, then signs them straight back in with it. Submitting posts the password
 * update; its success callback calls login(), and the login callback saves the returned Login to
 * preferences, re-registers and logs into the EaseMob chat account on a background thread, and
 * opens MainActivity. The fields phone, pass and vcodeStr carry the input from one request to the
 * next. One loading dialog is shown in updateCheck and is closed by whichever later step ends the
 * chain.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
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
import com.dorratia.merchant.view.AppContext;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 *  修改密码
 */
public class SettingPassActivity extends Activity implements  View.OnClickListener {

	EditText et_pass;
	Button btn_submit;
	/**
	 * phone comes from the intent; pass is read on each submit and reused for the login request
	 * and the saved Login.
	 */
	String phone;
	String pass;
	Dialog waitLoadDialog;
	/**
	 * Sent unchanged as the token parameter of the password update request.
	 */
	String xparts="xparts";
	/**
	 * The intent read in onCreate overwrites this with null when the "vcode" extra is missing.
	 */
	String vcodeStr="";
	PreferencesUtils preferencesUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen in the group that clearActivity2 is called on once login succeeds.
		AppContext.getInstance().addActivity2(this);
		setContentView(R.layout.activity_setting_pass);
		preferencesUtils = new PreferencesUtils(this);
		Intent intent = getIntent();
		if (intent != null) {
			phone = intent.getStringExtra("phone");
			vcodeStr = intent.getStringExtra("vcode");
		}
		init();
	}

	private void init() {
		RelativeLayout rlback = (RelativeLayout) findViewById(R.id.rl_back);
		rlback.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("设置密码");
		et_pass = (EditText) findViewById(R.id.et_pass);

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_back:
				finish();
				break;
			case R.id.btn_submit:
				pass = et_pass.getText().toString();
				// An empty password stops here with a toast; any other text goes to the server
				// exactly as typed.
				if (StringUtil.isEmpty(pass)) {
					ToastUtil.showmToast(SettingPassActivity.this, "请输入新密码", 100);
				} else {
					updateCheck();
				}
				break;
		}

	}

	private void updateCheck() {
		// A new dialog is built on every submit and shown only if the activity is not finishing,
		// so an update callback arriving late does not touch a dead window.
		waitLoadDialog = DialogUtil.createLoadingDialog(
				SettingPassActivity.this, getString(R.string.wait));
		if (waitLoadDialog != null && !isFinishing()) {
			waitLoadDialog.show();
		}
		ApiCaller apiCaller = new ApiCaller(new updateCheckHttpcallback(this));
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("token", xparts);
		mapParams.put("mobile", phone);
		mapParams.put("newPassword", pass);
		mapParams.put("vcode", vcodeStr);
		RequestEntity requestEntity = new RequestEntity(
				"http://api.merchant.example:10000/CommercialService.asmx/UpdatePassword", 1, mapParams);
		apiCaller.call(requestEntity, this);

	}

	class updateCheckHttpcallback extends DefaultHttpCallback {
		public updateCheckHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String resultContent) {
			// The dialog is deliberately left open here; login() or its callback dismisses it, so
			// it stays up across both requests.
			ToastUtil.showmToast(SettingPassActivity.this, "修改成功", 100);
			login();
		}

		@Override
		public void onResponseFailed(String resultContent) {
			if (waitLoadDialog != null && !isFinishing()) {
				waitLoadDialog.dismiss();
			}
			ToastUtil.showmToast(SettingPassActivity.this, "修改失败", 100);
		}
	}

	private void login(){

		// The password has already changed on the server at this point; offline, the user only
		// gets a toast and the screen stays open.
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(getApplicationContext(), getResources().getString(R.string.isOnline), Toast.LENGTH_LONG);
			if (waitLoadDialog != null && !isFinishing()) {
				waitLoadDialog.dismiss();
			}
			return;
		}

		ApiCaller apiCaller = new ApiCaller(new LoginHttpListener(SettingPassActivity.this));
		Map<String, Object> mapParams = new HashMap<String, Object>();
		// Logs in with the same phone and the new password, so the session reflects the change.
		mapParams.put("code", phone);
		mapParams.put("password", pass);
		RequestEntity requestEntity = new RequestEntity(
				"http://api.merchant.example:10000/CommercialService.asmx/Login", 1, mapParams);
		apiCaller.call(requestEntity, this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SettingPassActivity"); // 统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingPassActivity");
		MobclickAgent.onPause(this);
	}

	private class LoginHttpListener extends DefaultHttpCallback {
		public LoginHttpListener(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			try {
				if (waitLoadDialog != null && !isFinishing()) {
					waitLoadDialog.dismiss();
				}

				// If parsing yields null, the field write below throws and the outer catch logs
				// it, leaving the user on this screen.
				Login userIn = JsonUtil.toObject(result, Login.class);
				// The entered password is stored on the Login before saving, so preferences hold
				// the new value.
				userIn.password = pass;
				preferencesUtils.save(userIn);
				// Chat failures are swallowed so saving the user and navigating still go ahead.
				try {
					EMChatManager.getInstance().logout();
					// Registration runs on its own thread, so the navigation below does not wait
					// for it.
					regesitHuanxinHandler(userIn.uid);
				}catch (Exception e){
				}

				Intent intent = new Intent(SettingPassActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
				AppContext.getInstance().clearActivity2();
			} catch (Exception e) {
				if (waitLoadDialog != null && !isFinishing()) {
					waitLoadDialog.dismiss();
				}
				LogFactory.createLog().e(e);
			}
		}
		@Override
		public void onResponseFailed(String resultContent) {
			// The base class's failure handling runs first, then the dialog is closed.
			super.onResponseFailed(resultContent);
			if (waitLoadDialog != null && !isFinishing()) {
				waitLoadDialog.dismiss();
			}
		}
	}

	//环信注册
	public void regesitHuanxinHandler(final String uid) {
		// The chat server call blocks, so it runs off the UI thread; every result is posted back
		// with runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// 调用sdk注册方法
					EMChatManager.getInstance().createAccountOnServer(uid, "CHAT_PASSWORD");
					runOnUiThread(new Runnable() {
						public void run() {
							loginHuanxin(uid);
						}
					});
				} catch (final EaseMobException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if(StringUtil.isEmpty(e)){

							}else {
								// Error code -1001 shows a network toast, -1015 still goes on to
								// chat login, -1021 logs the code, and any other code logs the
								// message.
								int zt = e.getErrorCode();
								if (zt == -1001) {
									Toast.makeText(getApplicationContext(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
								} else if (zt == -1015) {
									loginHuanxin(uid);
								} else if (zt == -1021) {
									LogFactory.createLog().e(zt);

								} else {
									LogFactory.createLog().e(e.getMessage());
								}
							}
						}
					});
				}
			}
		}).start();
	}

	//登录环信
	private void loginHuanxin(final String uid){
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(uid, "CHAT_PASSWORD", new EMCallBack() {
			@Override
			public void onSuccess() {
				LogFactory.createLog().i("登录成功" + uid);
				// Records a successful chat login in preferences under "huanxin".
				preferencesUtils.saveValue("huanxin", "sucess", "1");
			}
			@Override
			public void onProgress(int progress, String status) {
			}
			@Override
			public void onError(int code, final String message) {
				LogFactory.createLog().e(message);
			}
		});
	}

}
