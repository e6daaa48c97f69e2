/*
 * Screen for adding one handler by name. On start it loads the company's existing handlers into
 * mList. Tapping the finish button rejects an empty name or one already in mList, disables the
 * button, and posts the name with the login's token, user id and company id. On success the new id
 * and name are put into AppContext under fromTag, AddhanderID and AddHanderName, a toast confirms,
 * and the screen closes; on failure the button is only re-enabled. While typing, the field is cut
 * down by StringUtil.keepChineseEnglish.
 */
package com.dorratia.merchant.ui.account;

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
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *经手人添加 
 */
public class HandlersAddActivity extends BaseActivity implements View.OnClickListener{
	EditText et_type;//输入框
	/**
	 * Read from the launching intent's "handeradd" extra and null when the extra is absent.
	 */
	String handerTag;//从那个界面跳过来
	Login userInfo;
	String handlername;//经手人名称
	RelativeLayout rlEditor;//完成开关
	/**
	 * Existing handlers filled by GetHandlerHttpCallback and used for the duplicate-name check;
	 * entries are appended and never cleared.
	 */
	List<GetHandler> mList = new ArrayList<GetHandler>();
	/**
	 * Set to 1 when the typed name matches an entry of mList, and reset to 0 before each check.
	 */
	int isHas = 0;//判断是否存在经手人
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handlers_add);
		Intent intent = getIntent();
		if (intent != null) {
			handerTag = intent.getStringExtra("handeradd");
		}
		init();
	}

	/**
	 * @Title: init 
	 * @Description: 初始化控件和相应的类
	 * @return void
	 */
	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTit = (TextView) findViewById(R.id.tv_title);
		tvTit.setText("经手人添加");
		rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setVisibility(View.VISIBLE);
		rlEditor.setOnClickListener(this);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("完成");
		et_type = (EditText) findViewById(R.id.et_type);
		/**
		 * 输入框只保留中英文字符，删除输入的其他字符
		 */
		et_type.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				String temp = et_type.getText().toString();
				if (!StringUtil.isEmpty(temp)) {
					String kept = StringUtil.keepChineseEnglish(temp);
					// The field is rewritten only when characters were dropped, for example three
					// typed characters with one not kept become the two kept ones. The setText
					// re-enters this watcher, and that pass finds equal lengths and stops.
					if (kept.length() != temp.length()) {
						et_type.setText(kept);
						et_type.setSelection(et_type.length());
					}
				} else {
					// An emptied field just puts the cursor at the start.
					et_type.setSelection(0);
				}
			}
		});
		// Loaded once here. The duplicate check only sees names returned so far, so before this
		// response arrives mList is empty and any non-empty name passes.
		GetHandler();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_editor:
			// Each loaded name is compared with StringUtil.isSame, and the first match ends the
			// scan.
			handlername = et_type.getText().toString();
			if (!StringUtil.isEmpty(handlername)) {
				isHas = 0;
				for (int i = 0; i < mList.size(); i++) {
					String name = mList.get(i).name;
					if (StringUtil.isSame(name, handlername)) {//判断所经手人数据是否含有这个经手人
						isHas = 1;
						break;
					}
				}
				if (isHas == 1) {//经手人已存在，无法添加
					ToastUtil.showmToast(this, "经手人已存在", 100);
					return;
				} else {
					// Disabled so repeated taps cannot send a second add while one is pending;
					// both outcomes of AddHandlersHttpCallBack turn it back on.
					rlEditor.setClickable(false);
					AddHandlers();//经手人添加
				}
			} else {
				ToastUtil.showmToast(this, "请输入经手人名称", 100);
			}

			break;
		default:
			break;
		}
		
	}
	// 经手人添加
	private void AddHandlers() {
		// Without login info no request is sent.
		if(userInfo!=null){
			ApiCaller apiCaller = new ApiCaller(new AddHandlersHttpCallBack(this));
			// 文本参数
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("token", userInfo.token);
			textFields.put("userId", userInfo.id);
			textFields.put("companyid", userInfo.companyid);
			textFields.put("name", handlername);
			RequestEntity entity = new RequestEntity("http://service.example:10000/CommercialService.asmx/AddHandler",
					1, textFields);
			apiCaller.call(entity, this);	
		}		
	}
	
	/**
	 * 获取经手人名称
	 */
	private void GetHandler() {
		if (userInfo == null) {
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new GetHandlerHttpCallback(this));
		// 文本参数
		Map<String, Object> textFields = new HashMap<String, Object>();
		// Only the company id is sent, and the reply is parsed as a list of GetHandler in
		// GetHandlerHttpCallback.
		textFields.put("companyId", userInfo.companyid);
		RequestEntity entity = new RequestEntity("http://service.example:10000/CommercialService.asmx/GetHandler", 1,
				textFields);
		apiCaller.call(entity, this);
	}
	class AddHandlersHttpCallBack extends DefaultHttpCallback{

		public AddHandlersHttpCallBack(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rlEditor.setClickable(true);
			// The new handler's id comes from the reply's "id" key and is published with the typed
			// name through AppContext before the screen finishes.
			String id = JsonUtil.getJsonValueByKey(result, "id");
			AppContext.getInstance().put("fromTag", "hander");
			AppContext.getInstance().put("AddhanderID", id);
			AppContext.getInstance().put("AddHanderName", handlername);
			ToastUtil.showmToast(HandlersAddActivity.this, "添加成功", 100);
			HandlersAddActivity.this.finish();
		}
		@Override
		public void onResponseFailed(String result) {	
			rlEditor.setClickable(true);
		}
	}
	
	/**
	 * 获取经手人名称接口回调
	 */
	class GetHandlerHttpCallback extends DefaultHttpCallback {
		public GetHandlerHttpCallback(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			// A null or empty list leaves mList unchanged; a non-empty one is appended.
			List<GetHandler> list = JsonUtil.toObjectList(result,
					GetHandler.class);
			if (list != null && list.size() > 0) {
				mList.addAll(list);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		super.checkToken();
		MobclickAgent.onPageStart("HandlersAddActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HandlersAddActivity");
		MobclickAgent.onPause(this);
	}
		
}
