/*
 * Shows an invitation screen that sends a prefilled text message to a contact through a
 * SendMobileMessage HTTP request. init loads the logged-in Login from preferences, reads the
 * intent extras and picks one of three modes. A "weishop" extra gives a shop-opening invite
 * (isInvite "2"). An empty "invite" extra gives a customer invite built from a Member. Otherwise
 * it is a supplier invite (isInvite "1"). On submit, sendMobileMessage looks up an ACache key to
 * block repeat invites, then posts the message; on success the callback calls cacheData to store
 * that key and closes the screen.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.cache.ACache;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 邀请供货
 */
public class InvitationSupplyActivity extends Activity implements View.OnClickListener{
	/**
	 * Disabled while a request is in flight; the callback enables it again on success and on
	 * failure.
	 */
	TextView tvSubmit;
	EditText etInviteInfo;
	Member member = null;
	SupplierList supplierList = null;
	
	/**
	 * Mode suffix appended to the supplier cache key, so a supplier invite and a shop-opening
	 * invite to the same supplier are tracked separately.
	 */
	String isInvite = "1";
	Login userIn;
	ACache mCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_supply);
		
		init();
	}
	
	/**
	 * userIn is loaded before the extras are read because the shop-opening message is formatted
	 * with userIn.name; if the preference read throws, the error is logged and userIn stays null.
	 */
	private void init(){
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userIn = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		mCache = ACache.get(this);
		
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		
		tvSubmit = (TextView) findViewById(R.id.tv_submit);
		tvSubmit.setText("完成");
		tvSubmit.setVisibility(View.VISIBLE);
		tvSubmit.setOnClickListener(this);
		
		TextView tvPeople = (TextView) findViewById(R.id.tv_people);
		TextView tvTel = (TextView) findViewById(R.id.tv_tel);
		etInviteInfo = (EditText) findViewById(R.id.et_invite_info);
		
		Intent intent = getIntent();
		String product = "";
		String weishop = "";
		// getStringExtra returns null for an absent extra, so product and weishop are null rather
		// than "" whenever the intent lacks them.
		if (intent != null) {
			product = intent.getStringExtra("invite");
			weishop = intent.getStringExtra("weishop");
			member = (Member) intent.getSerializableExtra("member");
			supplierList = (SupplierList) intent.getSerializableExtra("supplierList");
		}
		// The weishop check comes first, so it wins over "invite". For example, ProduceShopActvity
		// sends weishop="weishop" plus a supplierList, which leads here with isInvite "2".
		if(!StringUtil.isEmpty(weishop)) {
			tvTitle.setText("邀请开通微店");
			if(supplierList != null){
				isInvite = "2";
				String inviteProductStr = getString(R.string.inviteweishop);
				String inviteproduce = String.format(inviteProductStr, userIn.name);
				etInviteInfo.setText(inviteproduce);
				tvPeople.setText(supplierList.linkname);
				tvTel.setText(supplierList.linkmobile);
			}
		} else if(StringUtil.isEmpty(product)) {
			tvTitle.setText("邀请客户入驻");
			if(member != null){
				String inviteCustomStr = getString(R.string.invitecustom);
				String inviteStr = String.format(inviteCustomStr, member.name);
				etInviteInfo.setText(inviteStr);
				tvPeople.setText(member.name);
				tvTel.setText(member.mobile);
			}
		} else {
			if(supplierList != null){
				// Set explicitly so this branch always uses the supplier-invite cache suffix.
				isInvite = "1";
				String inviteProductStr = getString(R.string.inviteproduce);
				String inviteproduce = String.format(inviteProductStr, supplierList.linkname);
				etInviteInfo.setText(inviteproduce);
				tvPeople.setText(supplierList.linkname);
				tvTel.setText(supplierList.linkmobile);
			}
			
			tvTitle.setText("邀请商家入驻");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_submit:
			sendMobileMessage();
			break;
		}
	}
	
	/**
	 * Looks for a marker stored by cacheData before sending. For user "u1", supplier "s9" and mode
	 * "2", the key is "u1-s9-2". For member "m3", the key is "u1-m3", with no mode suffix. A
	 * non-empty cached value shows a toast and returns without sending.
	 */
	private void sendMobileMessage(){
		if(supplierList != null) {
			String key = userIn.id.trim() + "-" + supplierList.id.trim() + "-" + isInvite;
			if(!StringUtil.isEmpty(mCache.getAsString(key)) && StringUtil.isSame(isInvite.trim(), "1")){
				ToastUtil.showToast(getApplicationContext(), "已发送邀请，等待商家入驻");
				return;
			} else if(!StringUtil.isEmpty(mCache.getAsString(key)) && StringUtil.isSame(isInvite.trim(), "2")){
				ToastUtil.showToast(getApplicationContext(), "已发送邀请，等待开通微店");
				return;
			}
		} else if(member != null) {
			String key = userIn.id.trim() + "-" + member.id.trim();
			if(!StringUtil.isEmpty(mCache.getAsString(key))){
				ToastUtil.showToast(getApplicationContext(), "已发送邀请，等待客户入驻");
				return;
			}
		}
		
		// Disabling before the call stops a second tap from sending the message twice while the
		// request runs.
		tvSubmit.setEnabled(false);
		ApiCaller httpCaller = new ApiCaller(new SendMobileMessageHttpCallback(this));
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("token","API_TOKEN_PLACEHOLDER");
		// The message is the current EditText text, so edits to the prefilled invitation are what
		// get sent. With neither supplierList nor member, only the token is posted.
		if(supplierList != null){
			params.put("phone",supplierList.linkmobile);
			params.put("message",etInviteInfo.getText().toString());
		} else if(member != null){
			params.put("phone",member.mobile);
			params.put("message",etInviteInfo.getText().toString());
		}
		LogFactory.createLog().i(params);
		RequestEntity re = new RequestEntity("http://api.merchant.example:10000/CommercialService.asmx/SendMobileMessage",
				1, params);
		httpCaller.call(re, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("InvitationSupplyActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InvitationSupplyActivity");
	    MobclickAgent.onPause(this);
	}
	
	/**
	 * Stores the key as its own value for 3600 * 24 = 86400 seconds, so sendMobileMessage rejects
	 * the same invite for one day. The key format must match sendMobileMessage or the check will
	 * not find it. A member invite is recorded only when userIn.companyid is non-empty; otherwise
	 * it can be resent at once.
	 */
	public void cacheData(){
		if(supplierList != null) { 
			String key = userIn.id.trim() + "-" + supplierList.id.trim() + "-" + isInvite;
			mCache.put(key,key,3600 * 24);
		} else if(member != null) { 
			if(!StringUtil.isEmpty(userIn.companyid)){
				String key = userIn.id.trim() + "-" + member.id.trim();
				mCache.put(key,key,3600 * 24);
			}
		}
	}
	
	/**
	 * Shows a loading dialog when the request is prepared and dismisses it in both outcomes. The
	 * dialog stays null if onRequestPrepared never ran, hence the null checks.
	 */
	class SendMobileMessageHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;
		public SendMobileMessageHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = DialogUtil.createLoadingDialog(InvitationSupplyActivity.this,getResources().getString(R.string.wait));
			dialog.show();
		}
		
		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			tvSubmit.setEnabled(true);
			super.onResponseSuccess(result);
			if(dialog != null){
				dialog.dismiss();
			}
			
			cacheData();
			ToastUtil.showToast(getApplicationContext(), "发送成功");
			finish();
		}
		
		@Override
		public void onResponseFailed(String result) {
			if(dialog != null){
				dialog.dismiss();
			}
			tvSubmit.setEnabled(true);
			ToastUtil.showToast(getApplicationContext(), "发送失败");
		}
	}
}
