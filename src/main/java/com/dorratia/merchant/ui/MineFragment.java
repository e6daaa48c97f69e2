/*
 * Shows the merchant's personal page: a login prompt when no user id is stored, otherwise the
 * company name and logo. On view creation it reads the saved Login and GetUserInfo objects from
 * preferences. It also reads a stored login time, and when StringUtil.dateOutTenHours returns true
 * for that time and now, it requests a fresh token and saves it back into the stored Login.
 * Company details come from the cache when a name is present, or else from a server request whose
 * callback fills the views and caches the result. The fields userInfo, mUserInfo and
 * preferencesUtils are shared between init, onResume and both HTTP callbacks.
 */
package com.dorratia.merchant.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.GetUserInfo;
import com.dorratia.merchant.model.GetUserToken;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.account.QPYDynamicActivity;
import com.dorratia.merchant.ui.favourable.FavourableActivity;
import com.dorratia.merchant.ui.mine.SettingActivity;
import com.dorratia.merchant.ui.mine.StoreInfoActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.ui.sharepreferences.util.SharePreferenceUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述 我的Fragment类
 */

public class MineFragment extends Fragment implements View.OnClickListener {
	/**
	 * Kept as a field because init, onResume and the callbacks all look up or update children of
	 * this inflated layout.
	 */
	View view;
	ImageView iv_company;
	TextView tv_company;
	LinearLayout ll_islogin;
	RelativeLayout rl_unlogin;
	RelativeLayout rl_gologin;
	Context context;
	SharePreferenceUtil mPreferenceUtil;
	PreferencesUtils preferencesUtils;
	Login userInfo;//登入的用户信息
	GetUserInfo mUserInfo;//用户账户信息
	GetUserToken mUserToken;//用户密钥
	long  currentTime;//当前系统时间
	long loginTime;//登入的时候记录当前时间
	String token;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_mine, null);
		// ServerHttpListener uses this context to build its ImageLoader when the response arrives.
		context = getActivity();
		init();
		return view;
	}

	/**
	 * Must run after view is assigned, since every findViewById below reads from it.
	 */
	private void init() {
		try {
			preferencesUtils=new PreferencesUtils(getActivity());
			mPreferenceUtil = new SharePreferenceUtil(getActivity(), "tokentime");
			userInfo= (Login)preferencesUtils.getObjectFromSp(Login.class);
			mUserInfo= (GetUserInfo)preferencesUtils.getObjectFromSp(GetUserInfo.class);
			String time=mPreferenceUtil.getKeyLogin("logintime");

			// Long.parseLong throws when the stored string is null or not numeric; the catch below
			// then skips the token refresh entirely.
			loginTime= Long.parseLong(time);
			// Zero or a negative value means no usable login time, so no refresh is requested.
			if(loginTime>0){
				currentTime=System.currentTimeMillis();
				if(StringUtil.dateOutTenHours(loginTime, currentTime)) {
					//获取token的接口
					GetUserToken();
				}


			}
		}catch(Exception e){
			LogFactory.createLog().e(e);
			// These fallbacks run only when something above threw; they give the later reads of
			// userInfo.id and mUserInfo.companyname an object to work on.
			if(mUserInfo==null) {
				mUserInfo=new GetUserInfo();
			}
			if(userInfo==null){
				userInfo=new Login();
			}
		}
		iv_company=(ImageView)view.findViewById(R.id.iv_company);
		tv_company=(TextView)view.findViewById(R.id.tv_company);
		RelativeLayout rl_order=(RelativeLayout)view.findViewById(R.id.rl_order);
		RelativeLayout rl_Accounting=(RelativeLayout)view.findViewById(R.id.rl_Accounting);
		RelativeLayout rl_store_info=(RelativeLayout)view.findViewById(R.id.rl_store_info);
		rl_store_info.setOnClickListener(this);
		RelativeLayout rl_setting=(RelativeLayout)view.findViewById(R.id.rl_setting);
		RelativeLayout rl_settlement=(RelativeLayout)view.findViewById(R.id.rl_settlement);
		rl_settlement.setOnClickListener(this);

		RelativeLayout rl_favourable=(RelativeLayout)view.findViewById(R.id.rl_favourable);
		rl_favourable.setOnClickListener(this);

		rl_Accounting.setOnClickListener(this);
		rl_setting.setOnClickListener(this);
		rl_order.setOnClickListener(this);

		ll_islogin=(LinearLayout)view.findViewById(R.id.ll_login);
		rl_unlogin=(RelativeLayout)view.findViewById(R.id.rl_unlogin);
		rl_unlogin.setOnClickListener(this);
		rl_gologin=(RelativeLayout)view.findViewById(R.id.rl_gologin);

		// An empty id is treated as logged out, for example id "" shows rl_unlogin, whose click
		// opens LoginActivity.
		if(StringUtil.isSame(userInfo.id, "")){
			ll_islogin.setVisibility(View.GONE);
			rl_unlogin.setVisibility(View.VISIBLE);
		}else{
			ll_islogin.setVisibility(View.VISIBLE);
			rl_unlogin.setVisibility(View.GONE);
			// A cached company name avoids a network call; only an empty name triggers
			// getServerData.
			if(StringUtil.isEmpty(mUserInfo.companyname)){
				//获取商家信息
				getServerData();
			}else{
				ImageLoader imageLoader=new ImageLoader(getActivity());
				imageLoader.DisplayImage(mUserInfo.companyimageurl, iv_company, false);
				tv_company.setText(mUserInfo.companyname);
			}

		}
	}


	/**
	 * 功能描述 获取商家信息接口
	 */
	private void getServerData() {
		// The token sent is whatever userInfo holds at call time, which GetUserToken may later
		// replace.
		if(userInfo!=null){
			ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(context));
			Map<String, Object> textFields = new HashMap<String, Object>();
			//传递token
			textFields.put("token", userInfo.token);
			textFields.put("userId", userInfo.id);
			textFields.put("companyid", userInfo.xpartsid);
			RequestEntity entity = new RequestEntity(
					"http://merchant-api.example:10000/CommercialService.asmx/GetUserInfo", 1,
					textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	@Override
	public void onClick(View v) {
		// Each row id opens one activity; rl_gologin gets no listener, so it never reaches here.
		switch (v.getId()) {
		case R.id.rl_store_info://商家信息
			// The intent variable declared in this case is reused by the later cases, because all
			// cases share one switch scope.
			Intent intent=new Intent(getActivity(),StoreInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_Accounting://记账
			intent=new Intent(getActivity(),AccountingActivity.class);
			startActivity(intent);
			break;

	       case R.id.rl_settlement:
           intent=new Intent(getActivity(),SettlementActivity.class);
           startActivity(intent);
            break;

		case R.id.rl_order:
			intent=new Intent(getActivity(),QPYDynamicActivity.class);
			startActivity(intent);
			break;
			//收藏 优惠
		case R.id.rl_favourable:
			intent=new Intent(getActivity(),FavourableActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_setting://设置
			intent=new Intent(getActivity(),SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_unlogin://登陆
			intent=new Intent(getActivity(),LoginActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 功能描述 获取用户密钥
	 */
	public void GetUserToken() {
		// Reloads Login from preferences so the request uses the latest saved id and password; if
		// reading throws, the earlier userInfo is kept.
		try{
			preferencesUtils=new PreferencesUtils(getActivity());
			userInfo=(Login)preferencesUtils.getObjectFromSp(Login.class);
		}catch (Exception e){
			LogFactory.createLog().e(e);
		}

		ApiCaller apiCaller = new ApiCaller(new GetUserTokenHttpcallback(getActivity()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("userId", userInfo.id);
		textFields.put("ePassword", userInfo.password);// 登陆密码
		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/GetUserToken", 1,
				textFields);
		apiCaller.call(entity, getActivity());

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so the page is counted each
		// time it becomes visible.
		MobclickAgent.onPageStart("MainScreen"); //统计页面，"MainScreen"为页面名称
		try{
			// Re-reading the cache on every resume picks up company info saved by
			// ServerHttpListener or by other screens; any exception here is only printed.
			mUserInfo= (GetUserInfo)preferencesUtils.getObjectFromSp(GetUserInfo.class);
			if(StringUtil.isEmpty(mUserInfo.companyname)){
				//获取商家信息
				getServerData();
			}else{
				ImageLoader imageLoader=new ImageLoader(getActivity());
				imageLoader.DisplayImage(mUserInfo.companyimageurl, iv_company, false);
				tv_company.setText(mUserInfo.companyname);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	 public void onPause() {
		
		 super.onPause();
		 MobclickAgent.onPageEnd("MainScreen");
	}

	class GetUserTokenHttpcallback extends DefaultHttpCallback {
		public GetUserTokenHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String data) {
			// The new token is written into the shared userInfo and saved with the current time as
			// its login time.
			mUserToken= JsonUtil.toObject(data, GetUserToken.class);
			token=mUserToken.token;
			userInfo.token=token;
			userInfo.setLoginTime(System.currentTimeMillis());
			preferencesUtils.save(userInfo);
		}

		@Override
		public void onResponseFailed(String data) {

		}
	}

	/**
	 * 获得商家信息
	 */
	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			// Replaces the shared mUserInfo and saves it, so later init and onResume calls find a
			// company name and skip the request.
			mUserInfo= JsonUtil.toObject(result, GetUserInfo.class);
			ImageLoader imageLoader=new ImageLoader(context);
			imageLoader.DisplayImage(mUserInfo.companyimageurl, iv_company, false);
			tv_company.setText(mUserInfo.companyname);
			preferencesUtils.save(mUserInfo);
		}
		@Override
		public void onResponseFailed(String result) {

		}
	}
}
