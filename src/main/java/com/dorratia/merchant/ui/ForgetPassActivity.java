/*
 * Runs the reset-password flow. The server first checks that the phone number is registered. A
 * verification code is then requested, and the send button is locked by a 60-second countdown. The
 * code the user enters, or the one read from an incoming SMS, is checked before
 * SettingPassActivity opens. The phone and verification fields are written by onClick and read
 * later by the HTTP callbacks, so each callback sees the values from the most recent click, not
 * from when its request was sent. The SMS observer registered in init and the countdown are
 * released in onDestroy.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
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

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 重设密码
 */
public class ForgetPassActivity extends Activity implements View.OnClickListener {
	EditText et_phone, et_verification;
	Button btn_verification, btn_submit;
	/**
	 * Sent as the token field on the send and check requests; the registration check sends only
	 * the mobile number.
	 */
	String xparts = "xparts";
	String phone, verification;
	TimeCount timeCount;
	/**
	 * Holds the last cursor opened by the SMS observer so onDestroy can close it.
	 */
	private Cursor cursor = null;

	/**
	 * Kept in a field so onDestroy can unregister the same instance that init registered.
	 */
	SmsContent content;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity2(this);
		setContentView(R.layout.activity_forget_pass);
		init();
	}

	private void init() {
		RelativeLayout rlback = (RelativeLayout) findViewById(R.id.rl_back);
		rlback.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText("忘记密码");
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_verification = (EditText) findViewById(R.id.et_verification);
		btn_verification = (Button) findViewById(R.id.btn_verification);
		btn_verification.setOnClickListener(this);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		// 60000 ms in total with a tick every 1000 ms, so the resend label counts down from about
		// 60 seconds.
		timeCount = new TimeCount(60000, 1000);
		content = new SmsContent(new Handler());
		Uri uri = Uri.parse("content://sms/");
		// Passing true also reports changes under descendant URIs such as the inbox, which is what
		// onChange queries.
		getContentResolver().registerContentObserver(uri, true, content);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_submit:
			// Both values are stored in fields because CheckMobileVerifyHttpcallback reads them
			// when the response arrives.
			phone = et_phone.getText().toString();
			verification = et_verification.getText().toString();
			// Checks run in order and stop at the first failure, so only one toast shows: empty
			// phone, then bad format, then empty code.
			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showmToast(this, "请输入手机号码", 100);
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showmToast(this, "请输入正确的手机号码", 100);
			} else if (StringUtil.isEmpty(verification)) {
				ToastUtil.showmToast(this, "请输入验证码", 100);
			} else {
				CheckMobileVerify();
			}
			
			break;
		case R.id.btn_verification:
			phone = et_phone.getText().toString();
			if (StringUtil.isEmpty(phone)) {
				ToastUtil.showmToast(this, "请输入手机号码", 100);
			} else if (!StringUtil.isMobileNO(phone)) {
				ToastUtil.showmToast(this, "请输入正确的手机号码", 100);
			} else {
				// A code is only requested after the server confirms the number is registered;
				// IsExistUserByMobileHttpCallBack continues the flow.
				IsExistUserByMobile();
			}
			break;
		default:
			break;
		}
	}

	// 获取验证码
	private void getVerification() {
		// Only onResponseSuccess is overridden and it does nothing, so a failed send is left to
		// DefaultHttpCallback's own behaviour.
		ApiCaller apiCaller = new ApiCaller(new VerificationHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", xparts);
		textFields.put("phone", phone);
		RequestEntity e = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/"
				+ "SendMobileVerifyCode", 1, textFields);
		apiCaller.call(e, this);
	}

	// 验证验证码是否有效
	private void CheckMobileVerify() {
		ApiCaller apiCaller = new ApiCaller(
				new CheckMobileVerifyHttpcallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", xparts);
		textFields.put("code", verification);
		textFields.put("phone", phone);
		// 验证码有效时间
		textFields.put("timeout", 10);
		RequestEntity e = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/"
				+ "CheckMobileVerifyCode", 1, textFields);
		apiCaller.call(e, this);
	}

	// 判断手机号是否注册
	private void IsExistUserByMobile() {
		ApiCaller apiCaller = new ApiCaller(new IsExistUserByMobileHttpCallBack(
				this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("mobile", phone);
		RequestEntity e = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/"
				+ "IsExistUserByMobile", 1, textFields);
		apiCaller.call(e, this);
	}

	class CheckMobileVerifyHttpcallback extends DefaultHttpCallback {
		public CheckMobileVerifyHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Forwards the phone and the code that just passed the check, so the next screen
			// receives both.
			Intent intent = new Intent(ForgetPassActivity.this,SettingPassActivity.class);
			intent.putExtra("phone", phone);
			intent.putExtra("vcode", verification);
			startActivity(intent);
			
		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(ForgetPassActivity.this, "验证码有误，请重新获取", 100);
		}
	}

	class VerificationHttpCallback extends DefaultHttpCallback {
		public VerificationHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
		}
	}

	class IsExistUserByMobileHttpCallBack extends DefaultHttpCallback {
		public IsExistUserByMobileHttpCallBack(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// The countdown starts before the send request, so the button is locked even if that
			// request fails.
			timeCount.start();
			getVerification();
		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(ForgetPassActivity.this, "账号不存在", 100);
		}
	}

	// 验证码获取TimeConut
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the idle look and makes the button clickable again so a new code can be
			// requested.
			btn_verification.setBackgroundResource(R.drawable.verification_03);

			btn_verification.setText("");
			btn_verification.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示

			// Disabling on every tick keeps the button locked for the whole countdown; with 42500
			// ms left the label shows 42 because of integer division.
			btn_verification.setClickable(false);
			btn_verification
					.setBackgroundResource(R.drawable.registration_meitu);
			btn_verification.setText(millisUntilFinished / 1000
					+ "秒后重发");
		}
	}

	/**
	 * smscontent 内部类，用于获得短信验证码，当有数据库写入操作(来短信)时，将会调用OnChange函数
	 */
	class SmsContent extends ContentObserver {

		public SmsContent(Handler handler) {// 构造函数，handler用于处理收到的短信
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {// 收到短信后触发，查询数据库获取验证码
			// Reads unread messages from one fixed sender address, newest first, so the first row
			// is the most recent message.
			super.onChange(selfChange);
			// 获取符合条件的短信
			cursor = managedQuery(Uri.parse("content://sms/inbox"),new String[] { "_id", "address", "read", "body" },
							" address=? and read=?", new String[] {"106900000000000", "0" }, "_id desc");

			// Only the newest row is used; when no row matches, the input field is left unchanged.
			if (cursor != null && cursor.getCount() > 0) {
				ContentValues values = new ContentValues();
				values.put("read", "1");
				cursor.moveToNext();
				int smsbodyColumn = cursor.getColumnIndex("body");// 取出且仅取出短信内容
				String smsBody = cursor.getString(smsbodyColumn);

				// Overwrites whatever the user typed, and sets an empty string when the body has
				// no standalone four-digit run.
				et_verification.setText(getDynamicPassword(smsBody));// 从短信内容中提取验证码,并填入验证码输入框中
			}
			// 旧版系统下手动关闭游标
			if (Build.VERSION.SDK_INT < 14 && cursor != null) {
				cursor.close();
			}
		}

		// 从短信中获取验证码。
		public String getDynamicPassword(String str) {
			// The lookarounds forbid a digit on either side, so 12345 yields no match while 1234
			// does.
			Pattern continuousNumberPattern = Pattern
					.compile("(?<![0-9])([0-9]{4})(?![0-9])");// 匹配4个数字的正则表达式
			Matcher m = continuousNumberPattern.matcher(str);
			String dynamicPassword = "";
			// Each match overwrites the previous one, so the last group wins: a body containing
			// 1234 and then 5678 yields 5678.
			while (m.find()) {
				System.out.print(m.group());// 用于测试当短信中出现多组四位数时，所有数据都会打印
				dynamicPassword = m.group();
			}

			return dynamicPassword;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ForgetPassActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetPassActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops onChange from writing into a destroyed screen, and cancelling stops
		// onFinish from touching the button afterwards.
		getContentResolver().unregisterContentObserver(content);
		timeCount.cancel();
		if (cursor != null) {
			cursor.close();
		}
	}
}
