/*
 * Sends a cooperation request to one supplier and shows its outcome. init reads the logged-in user
 * from shared preferences and the target supplier from the launching Intent. The send button, or
 * the retry icon after a failure, calls requestBecomePartnet. Its RequestBecomePartnerHttpListener
 * callback then switches the screen to either the finished panel or the failure panel. The button
 * is disabled while a request is in flight and re-enabled by the callback.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetQpSupplier;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.TestBean;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 向供应商发送合作申请
 */
public class SupplierShopAddActivity2 extends Activity implements OnClickListener{

	TextView tvSubmit,tvSecone;
	RelativeLayout rlLoad;
	List<TestBean> mList;
	XListView mListView;
	Login userInfo;
	/**
	 * Loading dialog created for each send; the callback dismisses it on success or failure.
	 */
	Dialog submitDate = null;
	/**
	 * Supplier chosen on the previous screen, read from the "getQpSupplier" Intent extra.
	 */
	GetQpSupplier getQpSupplier;
	EditText etContent;
	LinearLayout layoutfinish;
	LinearLayout layoutfailure;
	TextView tvThree;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_shop_add2);
		init();
	}

	private void init() {
		try
		{
			PreferencesUtils  preferencesUtils = new PreferencesUtils(this);
			// If this throws, userInfo stays null and requestBecomePartnet silently does nothing.
			userInfo =(Login)preferencesUtils.getObjectFromSp(Login.class);
		}
		catch (Exception e)
		{
			LogFactory.createLog().e(e);
		}
		Intent intent = getIntent();
		String ycb = "";
		if (intent != null)
		{
			ycb=intent.getStringExtra("ycb");
			getQpSupplier =(GetQpSupplier)intent.getSerializableExtra("getQpSupplier");
		}
		rlLoad = (RelativeLayout)findViewById(R.id.rl_load);
		RelativeLayout rlBack = (RelativeLayout)findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvSubmit = (TextView)findViewById(R.id.tv_submit);
		tvSubmit.setVisibility(View.VISIBLE);
		tvSubmit.setText("发送");
		tvSubmit.setOnClickListener(this);
		// Any non-empty "ycb" extra selects the first title; a missing or empty extra selects the
		// second.
		if(!StringUtil.isEmpty(ycb))
		{
			tvTitle.setText("安途客添加");
		}else
		{
			tvTitle.setText("汽配云商添加");
		}
		tvSecone = (TextView)findViewById(R.id.tv_secone);
		// Highlighting the second step label marks the current stage; a successful send greys it
		// and highlights step three.
		tvSecone.setTextColor(this.getResources().getColor(R.color.blue_color));
		tvThree = (TextView)findViewById(R.id.tv_three);
		etContent = (EditText)findViewById(R.id.et_content);
		layoutfinish = (LinearLayout)findViewById(R.id.layout_three);
		layoutfailure = (LinearLayout)findViewById(R.id.layout_three_failure);
		ImageView ivReset = (ImageView)findViewById(R.id.iv_reset);
		ivReset.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_reset://重新发送
			// Resending hides the failure panel and shows the rlLoad area again until the callback
			// responds.
			requestBecomePartnet();
			layoutfailure.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_submit://发送
			requestBecomePartnet();
			break;
		}
	}

	
	private void requestBecomePartnet(){
		// Both the supplier and the logged-in user are required; if either is missing, the click
		// has no effect and no dialog appears.
		if(getQpSupplier!=null&&userInfo!=null)
		{
			// Disabling the button keeps repeated taps from sending duplicate requests until a
			// callback re-enables it.
			tvSubmit.setEnabled(false);
			submitDate = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
			submitDate.show();
			ApiCaller apiCaller = new ApiCaller(new RequestBecomePartnerHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			// The supplier's company id goes in as xpartsid, while companyid carries the
			// requesting merchant's own id.
			textFields.put("xpartsid", getQpSupplier.companyid);
			textFields.put("companyid", userInfo.companyid);
			textFields.put("companyname", getQpSupplier.companyname);
			// The optional message typed by the user; an empty field is sent as an empty string.
			textFields.put("content",etContent.getText().toString());
			LogFactory.createLog().i(textFields);
			RequestEntity entity = new RequestEntity("http://www.merchant-api.example:10000/"
					+ "CommercialService.asmx/RequestBecomePartner",
					1, textFields);
			apiCaller.call(entity, this);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SupplierShopAddActivity2");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SupplierShopAddActivity2");
		MobclickAgent.onPause(this);
	}

	
	
	class RequestBecomePartnerHttpListener extends DefaultHttpCallback
	{
		public RequestBecomePartnerHttpListener(Context context)
		{
			super(context);
		}
		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
		}
		@Override
		public void onResponseSuccess(String result) {
			if(submitDate!=null)
				submitDate.dismiss();
			tvSubmit.setEnabled(true);
			// On success the send button is hidden for good, so this screen cannot send a second
			// request.
			tvSubmit.setVisibility(View.GONE);
			rlLoad.setVisibility(View.GONE);
			tvSecone.setTextColor(getResources().getColor(R.color.hui_color));
			tvThree.setTextColor(getResources().getColor(R.color.blue_color));
			etContent.setVisibility(View.GONE);
			layoutfinish.setVisibility(View.VISIBLE);
			layoutfailure.setVisibility(View.GONE);
		}
		@Override
		public void onResponseFailed(String result) {
			LogFactory.createLog().e("添加失败"+result);
			tvSubmit.setEnabled(true);
			etContent.setVisibility(View.GONE);
			layoutfailure.setVisibility(View.VISIBLE);
			rlLoad.setVisibility(View.GONE);
			if(submitDate!=null)
				submitDate.dismiss();
			// The failure body's "state" value picks the toast: "-2" and "-3" have their own
			// messages, and any other value, including a missing one, gets the generic message.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if(StringUtil.isSame(state, "-2")){
				ToastUtil.showmToast(getApplicationContext(), "商户未成为汽配云客户", Toast.LENGTH_LONG);
			}else if(StringUtil.isSame("-3", state)){
				ToastUtil.showmToast(getApplicationContext(), "供应商没有提供联盟服务", Toast.LENGTH_LONG);
			}else{
				ToastUtil.showmToast(getApplicationContext(), "添加失败", Toast.LENGTH_LONG);
			}
		}
	}
	
	
}
