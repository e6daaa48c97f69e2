/*
 * Signs a merchant in and routes them to the next screen. A click validates the fields and posts
 * the credentials. On success, the parsed Login is kept in userIn, and a chat account is created
 * and signed in on a background thread. A second request then fetches the store profile, and its
 * callback saves both objects. That callback opens StoreInfoActivity when the company name,
 * contact or service phone is blank, and MainActivity otherwise. The loading dialog created when
 * the login request is prepared is shared, and the callback that ends the chain closes it.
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
import com.dorratia.merchant.model.GetUserInfo;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.mine.StoreInfoActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.ui.sharepreferences.util.SharePreferenceUtil;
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
 * 登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	Button btn_login;
	EditText et_account, et_pass;

	String account,pass;
	Dialog dialog = null;
	/**
	 * Both preference helpers are built in onCreate; if that throws, they stay null and the error
	 * is only logged.
	 */
	SharePreferenceUtil mPreferenceUtil;
	PreferencesUtils preferencesUtils;
	Login userIn;
	GetUserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity2(this);
		setContentView(R.layout.activity_login);
		
		try {
			preferencesUtils = new PreferencesUtils(LoginActivity.this);
			// Restores a Login saved earlier; a successful new login replaces it with the server's
			// response.
			userIn = (Login) preferencesUtils.getObjectFromSp(Login.class);
			mPreferenceUtil = new SharePreferenceUtil(
					LoginActivity.this, "tokentime");
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		init();
	}

	private void init() {
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText("登录");
		TextView tv_new_user = (TextView) findViewById(R.id.tv_new_user);
		TextView tv_forget_pass = (TextView) findViewById(R.id.tv_forget_pass);
		tv_new_user.setOnClickListener(this);
		tv_forget_pass.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		et_account = (EditText) findViewById(R.id.et_account);
		et_pass = (EditText) findViewById(R.id.et_pass);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:// 返回,结束当前activity
			finish();
			break;
		case R.id.btn_login:// 登录
			LoginValidate();
			break;
			
		case R.id.tv_new_user:// 用户注册

			// Registration finishes this screen so that back does not return here, while
			// forgot-password keeps it on the stack.
			Intent intent1 = new Intent(LoginActivity.this,
					NewUserActivity.class);
			startActivity(intent1);
			finish();
			break;
			
		case R.id.tv_forget_pass:
			Intent intentForget = new Intent(LoginActivity.this, ForgetPassActivity.class);
			startActivity(intentForget);
			break;

		default:
			break;
		}
	}

	
	private void LoginValidate() {
		account = et_account.getText().toString();
		pass = et_pass.getText().toString();
		// Only emptiness is checked on the device; the server decides whether the account and
		// password match.
		if (StringUtil.isEmpty(account)) {
			ToastUtil.showmToast(getApplicationContext(), "帐号不能为空",
					Toast.LENGTH_LONG);
		} else if (StringUtil.isEmpty(pass)) {
			ToastUtil.showmToast(getApplicationContext(), "密码不能为空",
					Toast.LENGTH_LONG);
		} else {
			login(account, pass);
		}

	}


	private void login(String account,String pass) {
		// 判断网络是否可用
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(getApplicationContext(), getResources()
					.getString(R.string.isOnline), Toast.LENGTH_LONG);

		} else {
			// Disabled before the request so repeated taps send a single login; the login
			// callbacks re-enable it on failure and the store callback on success.
			btn_login.setEnabled(false);
			ApiCaller apiCaller = new ApiCaller(new LoginHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("code", account);
			textFields.put("password", pass);
			RequestEntity e = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/" + "Login",
					1, textFields);
			apiCaller.call(e, this);
		}

	}
	
	public void regesitHuanxinHandler(final String uid){
		// Creating the chat account is a blocking network call, so it runs on its own thread and
		// posts each outcome back with runOnUiThread.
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
							if (!StringUtil.isEmpty(e))
							{
								int errorCode = e.getErrorCode();
								if (errorCode == -1001) {// 网络异常
									Toast.makeText(getApplicationContext(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
								} else if (errorCode == -1015) {// 用户已存在
									// An existing account is not treated as an error: the user is
									// signed in anyway, so accounts created on earlier logins keep
									// working.
									loginHuanxin(uid);
								} else if (errorCode == -1021) {
									LogFactory.createLog().e(errorCode);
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
	
	private void loginHuanxin(final String uid){
		// Uses the same fixed password string that regesitHuanxinHandler passes when it creates
		// the account.
		EMChatManager.getInstance().login(uid, "CHAT_PASSWORD",new EMCallBack() {
					@Override
					public void onSuccess() {
						LogFactory.createLog().i("登录成功" + uid);
						
						// 加载所有会话到内存
						EMChatManager.getInstance().loadAllConversations();
						EMChatManager.getInstance().getAllConversations();
						// Records the successful chat login in preferences; onError only logs the
						// message and leaves this value untouched.
						preferencesUtils.saveValue("huanxin", "sucess", "1");
						
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, String message) {
						LogFactory.createLog().e(message);
					}
				});
	}
	

	
	// 登录返回信息和token
	private class LoginHttpListener extends DefaultHttpCallback {

		public LoginHttpListener(Context context) {
			super(context);

		}

		@Override
		public void onRequestPrepared() {
			// Stored in the field so the failure path here, or StoreInfoHttpCallback after the
			// second request, can close it.
			dialog = DialogUtil.createLoadingDialog(LoginActivity.this,
					"正在登录...");
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			try {
				userIn = JsonUtil.toObject(result, Login.class);
				if(userIn != null){
					// The response becomes userIn, so the typed password is trimmed and copied
					// onto it before it is saved.
					userIn.password = pass.trim();
					mPreferenceUtil.setKeyLogin("logintime", String.valueOf(System.currentTimeMillis()));
					userIn.setLoginTime(System.currentTimeMillis());
					
					// Logging out first ends any previous chat session before the new uid is
					// registered and signed in.
					EMChatManager.getInstance().logout();
					regesitHuanxinHandler(userIn.uid);
					// The profile request needs userIn.token and userIn.id from this response, so
					// it can only be sent at this point.
					GetStoreInfo(); // 获取商户信息
				} else {
					// A body that parses to null is handled like a rejected login.
					onResponseFailed(result);
				}
				
			} catch (Exception e) {
				// The dialog is dismissed only while the activity is not finishing, but the button
				// is re-enabled either way.
				if (!isFinishing()) {
					dialog.dismiss();
				}
				LogFactory.createLog().e(e);
				btn_login.setEnabled(true);
			}
		}

		@Override
		public void onResponseFailed(String result) {
			if (!isFinishing()) {
				dialog.dismiss();
				ToastUtil.showmToast(LoginActivity.this, "用户名或密码错误,请重新登录", 100);
			}
			btn_login.setEnabled(true);
		}
	}
	
	// 获取商户信息
		private void GetStoreInfo() {
			ApiCaller apiCaller = new ApiCaller(
					new StoreInfoHttpCallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("token", userIn.token);
			textFields.put("userId", userIn.id);
			RequestEntity e = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/"
					+ "GetUserInfo", 1, textFields);
			apiCaller.call(e, this);
		}
	/**
	 * Handles the store-profile response; both outcomes close the dialog, save the login and leave
	 * this screen.
	 */
	class StoreInfoHttpCallback extends DefaultHttpCallback {
		public StoreInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			
			dialog.dismiss();
			mUserInfo = JsonUtil.toObject(result,GetUserInfo.class);
			String strName = mUserInfo.companyname;
			String strLinkman = mUserInfo.companyman;
			String linkphone = mUserInfo.servicestel;
				
			btn_login.setEnabled(true);
			
			// The company image from the profile is copied onto the Login before saving, so the
			// stored Login carries it.
			userIn.faceimgurl = mUserInfo.companyimageurl;
			preferencesUtils.save( userIn);
			preferencesUtils.save(mUserInfo);
			
			// 商户信息不完整时先去完善商户信息
			if(StringUtil.isEmpty(strName)||
					StringUtil.isEmpty(strLinkman)||
					StringUtil.isEmpty(linkphone))
			{
				// Passes RegTag 1 whenever any of the three profile fields is empty, so the user
				// fills in the profile before reaching the main screen.
				Intent intent = new Intent(LoginActivity.this, StoreInfoActivity.class);
				intent.putExtra("RegTag", "1");
				startActivity(intent);
				finish();
			}else
			{
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			AppContext.getInstance().clearActivity();
			AppContext.getInstance().clearActivity2();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			// Without store info, the login is still saved and MainActivity opens, so a failed
			// profile fetch does not block entry.
			preferencesUtils.save(userIn);
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			AppContext.getInstance().clearActivity();
			AppContext.getInstance().clearActivity2();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name given to onPageStart must match the one given to onPageEnd in onPause for
		// the page to be counted.
		MobclickAgent.onPageStart("LoginScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginScreen");
		MobclickAgent.onPause(this);
	}
}
