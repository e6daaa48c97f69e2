/*
 * Shows the merchant app's settings screen, where each clickable row opens another screen, runs an
 * update check, or logs the user out. onCreate creates a helper for the "tokentime" preferences
 * and calls init. init reads the saved login, routes every row to the single onClick switch, and
 * registers an update listener that shows or hides the new-version badge. Clicking the version row
 * replaces that listener with one that closes a loading dialog and reports the result, and
 * onDestroy clears whichever listener is registered. Logging out goes through a confirmation
 * dialog that wipes stored user data and returns to MainActivity.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetUserInfo;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.ui.sharepreferences.util.SharePreferenceUtil;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.easemob.chat.EMChatManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingActivity extends Activity implements View.OnClickListener{

	
	/**
	 * Version name read from the package in init; it is empty when the lookup fails.
	 */
	String version;
	/**
	 * Field-level helper that the logout handler uses to clear the saved Login and GetUserInfo
	 * objects and the "huanxin" value.
	 */
	PreferencesUtils  preferencesUtils=new PreferencesUtils(this);
	/**
	 * Saved login loaded in init; it stays null if reading it throws.
	 */
	Login userInfo;
	/**
	 * Helper over the "tokentime" preferences store; logout calls clearLogin and clearSave on it.
	 */
	SharePreferenceUtil mPreferenceUtil;
	
	/**
	 * Badge that becomes visible when the automatic update check finds a newer version.
	 */
	ImageView iv_newVersion;
	
	/**
	 * Address treated as the production server; init compares currentIp with it to choose the
	 * version label.
	 */
	String wideIp="http://www.carapp.example:10000/";
	String currentIp;
	TextView currentVersion;
	/**
	 * The "comMon" preferences opened in init; logout blanks its "updatetime" and "updatetime2"
	 * keys.
	 */
	SharedPreferences sP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mPreferenceUtil=new SharePreferenceUtil(this, "tokentime");
		// Set before init runs, because init compares it with wideIp to pick the label text.
		currentIp = "http://www.carapp.example:10000/";
		init();
		
	}

	private void init() {
		version=getVersionName();
		// A failed read is logged and leaves userInfo null, so the screen still opens.
		try {
			PreferencesUtils preferencesUtils=new PreferencesUtils(this);
			userInfo=(Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		
		 sP=getSharedPreferences("comMon", Activity.MODE_PRIVATE);
		
		/* 返回 */
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);

		/* 标题居中 */
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("设置");

		/* 版本检测 */
		RelativeLayout rl_version = (RelativeLayout) findViewById(R.id.rl_version);
		/*
		 * 意见反馈
		 * 
		 */
		RelativeLayout rl_opinion = (RelativeLayout) findViewById(R.id.rl_opinion);
		/*
		 * 修改密码
		 * 
		 */
		RelativeLayout rl_updatePass = (RelativeLayout) findViewById(R.id.rl_updatePass);
		/*
		 * 退出
		 */
		RelativeLayout rl_exits = (RelativeLayout) findViewById(R.id.rl_exits);

		/*
		 * 点击事件
		 */
		rl_exits.setOnClickListener(this);
		rl_opinion.setOnClickListener(this);
		rl_updatePass.setOnClickListener(this);
		rl_version.setOnClickListener(this);
		
		iv_newVersion=(ImageView) findViewById(R.id.iv_newVersion);
		
		currentVersion=(TextView) findViewById(R.id.currentVersion);
		// When the two addresses match, the label shows only the version; otherwise a suffix marks
		// it as an internal test build.
		if (StringUtil.isSame(currentIp, wideIp)) {
			currentVersion.setText("当前版本:"+version);
		}else {
			
			currentVersion.setText("当前版本:"+version+"内测版");
			
		}
		
		
		
		
		/*
		 * 产品简介
		 */
		RelativeLayout rl_introduce = (RelativeLayout) findViewById(R.id.rl_introduce);
		rl_introduce.setOnClickListener(this);
		/*
		 * 免责申明
		 */
		RelativeLayout rl_statement = (RelativeLayout) findViewById(R.id.rl_statement);
		rl_statement.setOnClickListener(this);
		/*
		 * 用户协议
		 */
		RelativeLayout rl_agreement = (RelativeLayout) findViewById(R.id.rl_agreement);
		rl_agreement.setOnClickListener(this);
		// With auto popup turned off, the check's result goes only to the listener below, which
		// toggles the badge instead of prompting the user.
		UmengUpdateAgent.forceUpdate(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);  
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {  

		    public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {

			// Status 0 with a response means a newer version exists; any other status, or a null
			// response, hides the badge.
			if (updateStatus == 0 && updateInfo != null) { // has update 
		            iv_newVersion.setVisibility(View.VISIBLE);
			} else {
		    		 iv_newVersion.setVisibility(View.GONE);  
			}
		}  
		});

	}

	@Override
	public void onClick(View v) {
		// All rows share this handler, and each case is selected by the id of the clicked view.
		switch (v.getId()) {
		/* 返回 */
		case R.id.rl_back:

			finish();
			break;
		/* 版本检测 */
		case R.id.rl_version:
			
			final Dialog dialog=DialogUtil.createLoadingDialog(SettingActivity.this, "正在检查版本");
			dialog.show();
			// Allows the check on mobile data as well, then reruns it with a new listener. That
			// listener replaces the badge listener from init, so later results no longer change
			// the badge.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.forceUpdate(SettingActivity.this);
			UmengUpdateAgent.setUpdateAutoPopup(false);  
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {  
				

			    public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
			    	dialog.dismiss();
			        // Status 0 opens the library's update dialog and 1, 2 and 3 show a toast; any
			        // other status only closes the loading dialog.
			        switch (updateStatus) {  
			        case 0: // has update  
			        	
			            UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);  
			            break;  
			        case 1: // has no update  
			        	ToastUtil.showmToast(SettingActivity.this, "当前已是最新版本", 100);
			           
			            break;  
			        case 2: // none wifi  
			        	ToastUtil.showmToast(SettingActivity.this, "没有wifi连接， 只在wifi下更新", 100);
			            
			            break;  
			        case 3: // time out  
			        	ToastUtil.showmToast(SettingActivity.this, "没有wifi连接， 只在wifi下更新", 100);
			            
			            break;  
			        }  
			    }  
			});
			break;
		/*
		 * 意见反馈
		 * 
		 */
		case R.id.rl_opinion:

			Intent opinionIntent = new Intent(SettingActivity.this,
					OpinionBackActivity.class);
			startActivity(opinionIntent);

			break;
		/*
		 * 修改密码
		 * 
		 */
		case R.id.rl_updatePass:
			Intent updatePassIntent = new Intent(SettingActivity.this,
					UpdatePassActivity.class);
			startActivity(updatePassIntent);

			break;
		/*
		 * 产品简介
		 */
		case R.id.rl_introduce:
			Intent intent = new Intent(SettingActivity.this,
					AboutDetailActivity.class);
			// All three detail rows open AboutDetailActivity and differ only in this TAG: "1" for
			// the introduction, "2" for the disclaimer, "3" for the user agreement.
			intent.putExtra("TAG", "1");
			startActivity(intent);
			break;
		/*
		 * 免责申明
		 */
		case R.id.rl_statement:
			Intent statementIntent = new Intent(SettingActivity.this,
					AboutDetailActivity.class);
			statementIntent.putExtra("TAG", "2");
			startActivity(statementIntent);
			break;
		/*
		 * 用户协议
		 */
		case R.id.rl_agreement:
			Intent agreementIntent = new Intent(SettingActivity.this,
					AboutDetailActivity.class);
			agreementIntent.putExtra("TAG", "3");
			startActivity(agreementIntent);
			break;
		case R.id.rl_exits:
			
			//退出
			exit();
		
			
			break;

		}

	}

	/**
	 * 退出
	 */
	private void exit() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.exit_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Button bnCancle = (Button) view.findViewById(R.id.bn_cancle);
		Button bn_ok=(Button) view.findViewById(R.id.bn_ok);
		dialog.show();
		// The inflated layout is set as content after show, and its buttons were looked up
		// beforehand.
		dialog.setContentView(view);

		// Tapping outside closes the dialog without logging out.
		dialog.setCanceledOnTouchOutside(true);
		
		bn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					// The dialog is dismissed before the activity finishes below.
					dialog.dismiss();

					// Clears the stored login objects and token data, blanks the sync timestamps
					// and cached amount totals, and logs out of the chat session. It then opens
					// MainActivity and finishes this screen. Any exception is logged and skips the
					// remaining steps.
					preferencesUtils.exit(Login.class);//清空信息
					preferencesUtils.exit(GetUserInfo.class);
					mPreferenceUtil.clearLogin();
					mPreferenceUtil.clearSave();
					preferencesUtils.saveValue("huanxin", "sucess", "");
					sP.edit().putString("updatetime", "").commit();
					sP.edit().putString("updatetime2", "").commit();
					AppContext	appContext=AppContext.getInstance();
					appContext.put("dayleftinamt", "");
					appContext.put("monthleftinamt", "");
					appContext.put("yearleftinamt", "");
					appContext.clearActivity2();
					EMChatManager.getInstance().logout();
										
					
					Intent intent=new Intent(SettingActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
			
					
					
				} catch (Exception e) {
					LogFactory.createLog().e(e);
				}
				
			}
		});

		bnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	
	/**
	 * 获取当前版本名
	 */
	private String getVersionName() {
		// Returned unchanged if the package lookup fails, so the label then shows no version.
		String version = "";
		try {
			PackageManager packageManager = this.getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	protected void onResume() {
		super.onResume();
		// The start and end calls are paired across onResume and onPause so analytics can record
		// time spent on this page.
		MobclickAgent.onPageStart( "SettingActivity" );
		MobclickAgent.onResume(this );
		
	};
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd( "SettingActivity");
		MobclickAgent.onPause(this );
		
	};
	@Override
	protected void onDestroy() {
		// Removes the listener so the static update agent keeps no callback that refers to this
		// finished activity.
		UmengUpdateAgent.setUpdateListener(null);
		super.onDestroy();
	}
}
