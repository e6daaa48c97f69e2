/*
 * Runs new-merchant sign-up. The user enters a phone number, requests an SMS code, then submits
 * the password and code. Requests run one after another through callbacks: the code is checked,
 * then the account is registered, then the user is logged in automatically. On login, the user is
 * saved to preferences, a chat account is created and logged into on a background thread, and
 * StoreInfoActivity opens. The fields phone, pass and verification are filled at click time and
 * read by every later request. An SMS content observer fills in the code, a 60-second countdown
 * locks the code button, and a user already stored as logged in goes straight to MainActivity.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 新用户界面
 */
public class NewUserActivity extends Activity implements View.OnClickListener {

	Button btn_register; // 注册按钮
	Button btn_verification; // 获取验证码按钮
	EditText et_pass; // 密码
	EditText et_phone; // 手机号码
	EditText et_verification; // 请输入验证码
	PreferencesUtils preferencesUtils;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it must stay the same instance
	 * between the two.
	 */
	SmsContent content;// 内容观察者

	GetUserInfo mUserInfo; // 用户信息

	// 定义验证码按钮的定时器
	TimeCount timeCount;

	// 表单信息：密码、手机号、验证码
	String pass = null;
	/**
	 * Read again by Register and login after asynchronous callbacks, so each request uses the
	 * value captured at the last click.
	 */
	String phone = null;
	String verification = null;

	// 接口令牌
	String xparts = "<api-token>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);
		this.preferencesUtils = new PreferencesUtils(this);
		init();
		try {
			Login exitUser = (Login) this.preferencesUtils
					.getObjectFromSp(Login.class);// 获取登录信息
			mUserInfo = (GetUserInfo) preferencesUtils
					.getObjectFromSp(GetUserInfo.class);

			// A non-empty stored id counts as logged in and skips this screen. If reading
			// preferences throws, the error is logged and the sign-up page stays.
			if (!StringUtil.isEmpty(exitUser.id)) {// 已登录则进入主界面
				Intent intent = new Intent(NewUserActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}

		// 短信监听
		content = new SmsContent(new Handler());
		// 注册内容观察者
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, content);
	}

	/**
	 * 初始化方法
	 */
	private void init() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title); // 标题
		tv_title.setText("新用户");

		RelativeLayout rlBack = (RelativeLayout)findViewById(R.id.rl_back);//返回
		rlBack.setOnClickListener(this);

		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		btn_verification = (Button) findViewById(R.id.btn_verification);
		btn_verification.setOnClickListener(this);
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_verification = (EditText) findViewById(R.id.et_verification);

		// 60000 ms total with 1000 ms ticks. For example, a tick with 59500 ms left shows
		// "59秒后重发".
		timeCount = new TimeCount(60000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_verification: // 获取验证码
			phone = et_phone.getText().toString();

			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showmToast(this, "请输入手机号码", 100);
				return;
			}
			if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showmToast(this, "请输入正确的手机号码", 100);
				return;
			}

			// 获取手机验证码
			if (btn_verification.isClickable()) { // 按钮可点击
				timeCount.start();
				getVerification();
			}
			break;
		case R.id.btn_register: // 注册
			phone = et_phone.getText().toString();
			pass = et_pass.getText().toString();
			verification = et_verification.getText().toString();

			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showmToast(this, "请输入手机号码", 100);
				return;
			}
			if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showmToast(this, "请输入正确的手机号码", 100);
				return;
			}
			if (StringUtil.isEmpty(verification)) {
				ToastUtil.showmToast(this, "请输入验证码", 100);
				return;
			}
			if (!StringUtil.isLegnth(pass, 6, 20)) {
				ToastUtil.showmToast(this, "请输入6-20位的密码", 100);
				return;
			}

			// Blocks duplicate submissions. It is re-enabled only by a failed code check or by
			// either register outcome, so it stays disabled across the whole check-then-register
			// chain.
			btn_register.setClickable(false);

			CheckMobileVerify(); // 核对手机验证码
			break;
		// After finishing, control falls through to default, which does nothing.
		case R.id.rl_back://返回登录界面
			Intent intent = new Intent(NewUserActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		default:
			break;
		}
	}

	/**
	 * 获取手机验证码
	 */
	private void getVerification() {
		ApiCaller apiCaller = new ApiCaller(new VerificationHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", xparts);
		textFields.put("phone", phone);

		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/SendMobileVerifyCode",
				1, textFields);
		apiCaller.call(entity, this);
	}

	class VerificationHttpCallback extends DefaultHttpCallback { // 验证码

		public VerificationHttpCallback(Context context) {
			super(context);
		}

		/**
		 * Nothing is done on success; the countdown was already started in onClick.
		 */
		@Override
		public void onResponseSuccess(String result) {

		}
	}

	/**
	 * 核对手机验证码
	 */
	private void CheckMobileVerify() {
		ApiCaller apiCaller = new ApiCaller(new CheckMobileVerifyHttpcallback(
				this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", xparts);
		textFields.put("code", verification);
		textFields.put("phone", phone);
		textFields.put("timeout", 10);

		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/CheckMobileVerifyCode",
				1, textFields);
		apiCaller.call(entity, this);
	}

	class CheckMobileVerifyHttpcallback extends DefaultHttpCallback { // 核对验证码

		public CheckMobileVerifyHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Registration is sent only after the server accepts the code, reusing the phone and
			// pass captured at click time.
			Register(); // 注册
		}

		@Override
		public void onResponseFailed(String result) {
			btn_register.setClickable(true);
			ToastUtil.showmToast(NewUserActivity.this, "验证码有误，请重新获取", 100);
		}
	}

	/**
	 * 注册
	 */
	private void Register() {
		ApiCaller apiCaller = new ApiCaller(new RegisterHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("password", pass);
		textFields.put("mobile", phone);

		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/RegistAppUser",
				1, textFields);
		apiCaller.call(entity, this);
	}

	class RegisterHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;

		public RegisterHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// The dialog is null until this runs; both response handlers dismiss it.
			dialog = DialogUtil.createLoadingDialog(NewUserActivity.this,
					"正在注册...");
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		public void onResponseSuccess(String result) {
			btn_register.setClickable(true);
			dialog.dismiss();
			ToastUtil.showmToast(NewUserActivity.this, "注册成功", 100);
			// Logs in with the same phone and password just registered.
			login(phone, pass); // 登录
		}

		@Override
		public void onResponseFailed(String result) {
			btn_register.setClickable(true);
			dialog.dismiss();
			// A state of "-2" means the phone is already registered. Otherwise any non-empty
			// "table" text is shown as the message, falling back to a generic failure. For
			// example, {"state":"-2"} gives the already-a-user toast.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			String dataStr = JsonUtil.getJsonValueByKey(result, "table");
			if (StringUtil.isSame(state, "-2")) {
				ToastUtil.showmToast(NewUserActivity.this, "注册失败，您已经是汽修通用户",
						100);
				return;
			}
			if (!StringUtil.isEmpty(dataStr)) {
				ToastUtil.showmToast(NewUserActivity.this, dataStr, 100);
			} else {
				ToastUtil.showmToast(NewUserActivity.this, "注册失败", 100);
			}
		}
	}

	/**
	 * 自动登录
	 */

	private void login(String account, String pass) {
		// When offline, login stops here, so the account stays registered but not logged in.
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(getApplicationContext(),
					getResources().getString(R.string.isOnline), 1);
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new LoginHttpListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("code", account);
		textFields.put("password", pass);

		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/Login",
				1, textFields);
		apiCaller.call(entity, this);
	}

	private class LoginHttpListener extends DefaultHttpCallback {

		public LoginHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Clears the activity stack before storing the user and opening store setup.
			AppContext.getInstance().clearActivity2(); // 清空Activity栈中目前的Activity
			try {
				Login userIn = JsonUtil.toObject(result, Login.class);
				if (userIn != null) {
					// Stores the password typed on this screen with the saved Login.
					userIn.password = pass;
					preferencesUtils.save(userIn);
					// Ends any earlier chat session before creating the account for the new uid.
					EMChatManager.getInstance().logout();
					regesitHuanxinHandler(userIn.uid);
				}
				// mUserInfo was read from preferences in onCreate; its service phone is set to the
				// new account's mobile and saved back.
				mUserInfo.servicestel = userIn.mobile;
				preferencesUtils.save(mUserInfo);
				// 进入店铺信息设置
				Intent intent = new Intent(NewUserActivity.this,
						StoreInfoActivity.class);
				// RegTag "1" marks the first store setup right after registration.
				intent.putExtra("RegTag", "1"); // 新用户注册完成第一次设置店铺信息
				startActivity(intent);
				finish();
			} catch (Exception e) {
				LogFactory.createLog().e(e);
			}
		}
	}

	/**
	 * 注册环信
	 */
	public void regesitHuanxinHandler(final String uid) {
		// The account creation call blocks, so it runs on a new thread. Both outcomes are handed
		// back with runOnUiThread before touching the UI or starting the chat login.
		new Thread(new Runnable() {
			public void run() {
				try {
					EMChatManager.getInstance().createAccountOnServer(uid,
							"CHAT_PASSWORD");
					runOnUiThread(new Runnable() {
						public void run() {
							loginHuanxin(uid);
						}
					});
				} catch (final EaseMobException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							int errorCode = e.getErrorCode();
							if (errorCode == -1001) { // 无网络
								Toast.makeText(getApplicationContext(),
										"网络异常，请检查网络！", Toast.LENGTH_SHORT)
										.show();
							} else if (errorCode == -1015) { // 用户已存在
								// An existing chat account is not an error: login still goes
								// ahead, so a repeated registration can reach the chat login.
								loginHuanxin(uid);
							} else if (errorCode == -1021) { // 无权限
								LogFactory.createLog().e(errorCode);

							} else {

								LogFactory.createLog().e(e.getMessage());
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 登录环信
	 */

	private void loginHuanxin(final String uid) {
		EMChatManager.getInstance().login(uid, "CHAT_PASSWORD", new EMCallBack() {

			@Override
			public void onSuccess() {
				LogFactory.createLog().i("登录成功" + uid);
				// Records in preferences that the chat login succeeded.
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

	/**
	 * 短信内容观察者，自动填充验证码
	 */
	class SmsContent extends ContentObserver {
		private Cursor cursor = null;

		public SmsContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// 读取收件箱中指定号码的未读短信
			cursor = managedQuery(
					Uri.parse("content://sms/inbox"),
					new String[] { "_id", "address", "read", "body" },
					" address=? and read=?",
					new String[] { "106900000000000", "0" }, "_id desc");
			// 按id排序
			if (cursor != null) {

				String body = "";
				if (cursor.getCount() > 0) {
					ContentValues values = new ContentValues();
					values.put("read", "1");
					// Moves from before the first row to the newest matching message; only that
					// one is read.
					cursor.moveToNext();
					int smsbodyColumn = cursor.getColumnIndex("body");
					body = cursor.getString(smsbodyColumn);
					// If no 4-digit group is found, an empty string clears the field.
					String verifia = getDynamicPassword(body);
					et_verification.setText(verifia);
				}
				// The cursor is closed here only below API level 14.
				if (android.os.Build.VERSION.SDK_INT < 14) {
					cursor.close();
				}
			}
		}

		// 取短信中最后一个独立的4位数字
		public String getDynamicPassword(String str) {
			// The lookarounds reject digits next to the match, so only standalone 4-digit runs
			// count. For example, "code 5678 ref 123456 pin 4321" matches 5678, then 4321, and
			// returns 4321. It returns "" if nothing matches.
			Pattern continuousNumberPattern = Pattern
					.compile("(?<![0-9])([0-9]{4})(?![0-9])");
			Matcher m = continuousNumberPattern.matcher(str);
			String dynamicPassword = "";
			while (m.find()) {
				// Prints each match to standard output as it is found.
				System.out.print(m.group());
				dynamicPassword = m.group();
			}

			return dynamicPassword;
		}

	}

	/**
	 * 验证码读秒
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the idle background, clears the countdown text and allows a new request.
			btn_verification
					.setBackgroundResource(R.drawable.verification_03);
			btn_verification.setText("");
			btn_verification.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Reapplied on every tick, keeping the button locked for the whole countdown.
			btn_verification.setClickable(false);
			btn_verification
					.setBackgroundResource(R.drawable.registration_meitu);
			btn_verification.setText(millisUntilFinished / 1000 + "秒后重发");

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page tracking; each start here is paired with the end in onPause.
		MobclickAgent.onPageStart("NewUserActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewUserActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the observer and the timer, so neither writes to this activity's views after it is
		// destroyed.
		getContentResolver().unregisterContentObserver(content);
		timeCount.cancel();
		super.onDestroy();
	}
}
