/*
 * Lets the user name a new account type, mark it as income or expense, and submit it to the
 * server. On creation it reads the saved login, wires the views, filters typed text to Chinese and
 * English characters, and loads the company's existing types into mList in the background. Tapping
 * the done button rejects an empty name, any of four built-in names, or any name already in mList.
 * Otherwise it disables the button and sends an add request, and the callback re-enables the
 * button and closes the screen on success. The "TAG" extra sets the starting kind: "0" starts as
 * expense (typeid 0), anything else as income (typeid 1).
 */
package com.dorratia.merchant.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetAccType;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeAddActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Raw "TAG" intent extra, read once in onCreate and compared with "0" in init.
	 */
	String TAG;
	EditText et_type;
	TextView tvChoice;
	RelativeLayout rlEditor;
	/**
	 * 0 for expense, 1 for income; set in init and changed by the choice dialog, then sent as
	 * "typeid" in the add request.
	 */
	int typeid;
	/**
	 * Stays null if reading preferences throws, and both server requests are then skipped.
	 */
	Login userInfo;
	String  typeName;
	/**
	 * Existing types from GetAcctype, used only for the duplicate-name check; it is appended to
	 * and never cleared.
	 */
	List<GetAccType> mList=new ArrayList<GetAccType>();
	/**
	 * Reset to 0 before each scan and set to 1 on the first name match.
	 */
	int isHas=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_add);
		Intent intent = getIntent();
		if (intent != null) {
			TAG = intent.getStringExtra("TAG");
		}
		init();
	}

	private void init() {
		// Any failure is only logged, leaving userInfo null.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}

		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("类型添加");
		
		rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setVisibility(View.VISIBLE);
		rlEditor.setOnClickListener(this);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("完成");
		tvChoice = (TextView) findViewById(R.id.tv);
		tvChoice.setOnClickListener(this);
		
		et_type=(EditText) findViewById(R.id.et_type);
		
		// Only a TAG matching "0" preselects expense; for income the label is left as the layout
		// sets it.
		if (StringUtil.isSame(TAG, "0")) {
			typeid=0;
			tvChoice.setText("支出");
		}else{
			typeid=1;
		}
		
		// 只保留中英文字符，删除输入的非法字符
		et_type.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				 // setText below fires this watcher again, so the text is rewritten only when
				 // filtering removed characters; for example, if 5 characters filter down to 4,
				 // the field is replaced and the cursor is moved to position 4.
				 String temp = et_type.getText().toString();
		            if (!StringUtil.isEmpty(temp)) {
		                String kept = StringUtil.keepChineseEnglish(temp);
		                if (kept.length() != temp.length()) {
		                    et_type.setText(kept);
		                    et_type.setSelection(et_type.length());
		                }
		            }else{
		            	et_type.setSelection(0);
		            }
				
			}
		});
		
		GetAcctype();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv: //选择类型
			choiceType();
			break;
		case R.id.rl_editor:
			typeName=et_type.getText().toString();
			if (!StringUtil.isEmpty(typeName)) {
				 // Built-in names are refused locally before any duplicate scan.
				 if (StringUtil.isSame(typeName, "维修收入")||StringUtil.isSame(typeName, "其它收入")||StringUtil.isSame(typeName, "采购支出")||StringUtil.isSame(typeName, "其它支出")) {
					 ToastUtil.showmToast(TypeAddActivity.this, "内置类型，不能添加", 100);
				 }else{
					isHas=0;
					// Matches by name alone, whatever typeid the existing entry has; if the list
					// request has not returned yet, mList is empty and no duplicate is found.
					for (int i = 0; i < mList.size(); i++) {
						String str=mList.get(i).name;
						if (StringUtil.isSame(str, typeName)) {
							isHas=1;
							break;
						}
					}
					if (isHas==1) {
						ToastUtil.showmToast(TypeAddActivity.this, "类型已存在", 100);
					}else{
						// Kept unclickable while the add request is pending; both
						// ServerHttpListener outcomes make it clickable again.
						rlEditor.setClickable(false);
						getServerData();
					}
				}
			}else{
				ToastUtil.showmToast(TypeAddActivity.this, "请输入类型名称", 100);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Builds a dialog with one income row and one expense row; each row sets the label and typeid
	 * and then dismisses the dialog.
	 */
	private void choiceType() {
		// 获取布局
		LayoutInflater inflater = LayoutInflater.from(this);
		View exitDialog = inflater.inflate(R.layout.dialog_type_add, null);
		final Dialog dialog = new Dialog(this, R.style.alertView);

		dialog.show();
		dialog.setContentView(exitDialog);
		dialog.setCanceledOnTouchOutside(true);

		RelativeLayout rl_income = (RelativeLayout) exitDialog
				.findViewById(R.id.rl_income);
		RelativeLayout rl_spend = (RelativeLayout) exitDialog
				.findViewById(R.id.rl_spend);

		rl_income.setOnClickListener(new OnClickListener() { // 收入

			@Override
			public void onClick(View v) {
				tvChoice.setText("收入");
				typeid=1;
				dialog.dismiss();
			}
		});

		rl_spend.setOnClickListener(new OnClickListener() { // 支出
			@Override
			public void onClick(View v) {
				tvChoice.setText("支出");
				typeid=0;
				dialog.dismiss();
			}
		});
	}
	
	
	/**
	 * Sends the name, current typeid, flagid 0, company id and login credentials;
	 * ServerHttpListener handles the reply.
	 */
	private void getServerData() {
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("token", userInfo.token);
			textFields.put("userId", userInfo.id);
			textFields.put("name", typeName);
			textFields.put("typeid", typeid);
			textFields.put("flagid", 0); // 0:非内置数据
			textFields.put("companyid", userInfo.companyid);
			RequestEntity entity = new RequestEntity(
					"http://api.service.example:10000/CommercialService.asmx/AddAccType",
					1, textFields);
			apiCaller.call(entity, this);
		}
	}
	
	/**
	 * Requests the company's types with typeid -1; TypeHttpCallBack overrides only success, so
	 * failures get DefaultHttpCallback's handling.
	 */
	private void GetAcctype() {
		if (userInfo == null) {
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new TypeHttpCallBack(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("companyid", userInfo.companyid);
		textFields.put("typeid", -1);
		RequestEntity entity = new RequestEntity(
				"http://api.service.example:10000/CommercialService.asmx/GetAccType",
				1, textFields);
		apiCaller.call(entity, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs BaseActivity's token check every time the screen resumes.
		super.checkToken();
		MobclickAgent.onPageStart("TypeAddActivity");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TypeAddActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Handles the add request; on success it shows a toast and finishes, on failure it shows a
	 * toast and stays open.
	 */
	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rlEditor.setClickable(true);
			ToastUtil.showmToast(TypeAddActivity.this, "添加成功", 100);
			finish();
		}

		@Override
		public void onResponseFailed(String result) {
			rlEditor.setClickable(true);
			ToastUtil.showmToast(TypeAddActivity.this, "添加失败", 100);
		}

	}
	
	
	class TypeHttpCallBack extends DefaultHttpCallback {
		public TypeHttpCallBack(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			
			// A null or empty parse result leaves mList unchanged.
			List<GetAccType> list = JsonUtil.toObjectList(result,
					GetAccType.class);
			if (list != null && list.size() > 0) {
				mList.addAll(list);
			}
		}
	}
	

}
