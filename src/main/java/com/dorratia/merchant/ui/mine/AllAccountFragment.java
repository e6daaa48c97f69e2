/*
 * Shows a paged, pull-to-refresh list of the company's account action logs, and opens a detail
 * screen that depends on each entry's type. init loads the saved Login, shows the first-load panel
 * and calls onRefresh. onRefresh and onLoadMore wait two seconds, set pageIndex and call
 * getServerData. ServerHttpListener then swaps the panel for the list and either replaces rows
 * (page 1) or appends them. pageIndex and mList are the state these steps share.
 */
package com.dorratia.merchant.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.DynamicAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetActionLog;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllAccountFragment extends Fragment implements View.OnClickListener ,XListView.IXListViewListener{
	
	View view;
	XListView lv_view;
	Login userInfo;
	List<GetActionLog> mList;
	DynamicAdapter mAdapter;
	/**
	 * rlFirstLoad covers the content until the first response arrives. Inside it, rlLoad is the
	 * loading view and rlClick is the tap-to-retry view.
	 */
	RelativeLayout rlFirstLoad,rl_content,rlLoad,rlClick;
	
	/**
	 * One-based page number: onRefresh resets it and onLoadMore increments it. Each request asks
	 * for pageSize rows.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_dynamic, null);
		init();
		return view;
	}
	/**
	 * 初始化
	 */
	private void init(){
		// On failure the error is logged and userInfo stays null.
		try{
			PreferencesUtils preferencesUtils = new PreferencesUtils(getActivity());
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		}catch (Exception e){
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout)view.findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout)view.findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		lv_view = (XListView)view.findViewById(R.id.lv_view);
		// The adapter is given this same list object, so adding rows and then calling
		// notifyDataSetChanged updates the display.
		mList = new ArrayList<GetActionLog>();
		mAdapter = new DynamicAdapter(getActivity(), mList);
		lv_view.setAdapter(mAdapter);
		lv_view.setPullRefreshEnable(true);
		lv_view.setPullLoadEnable(true);
		lv_view.setXListViewListener(this);
		onRefresh();
		lv_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
				
				// Position 0 belongs to the XListView header, so position 1 maps to mList index 0.
				String typeStr = mList.get(position-1).type;
				String itemID = mList.get(position-1).actionkey;
				// Types 1 to 4 open different detail screens, each receiving actionkey under its
				// own extra name. Any other type does nothing.
				int type = StringUtil.parseInt(typeStr);
				if(type==1){
					/**
					 * 跳转至交易详情页
					 */
					Intent intent = new Intent(getActivity(),IncomeDetailActivity.class);
					intent.putExtra("IncomeID", itemID);
					startActivity(intent);
				}else if(type==2){
					/**
					 * 跳转至服务项支出
					 */
					Intent intent = new Intent(getActivity(),SpendingDetailActivity.class);
					intent.putExtra("PayID", itemID);
					startActivity(intent);
				}else if(type==3){
					/**
					 * 跳转至售后提现
					 */
					Intent intent = new Intent(getActivity(),ReceiveDetailActivity.class);
					intent.putExtra("itemID", itemID);
					startActivity(intent);
				}else if(type==4){
					/**
					 * 跳转至到款提现
					 */
					Intent intent = new Intent(getActivity(),PayDetailActivity.class);
					intent.putExtra("itemID", itemID);
					startActivity(intent);
				}
			}
			
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_click:
			// Retry swaps the retry view for the loading view, then starts a refresh.
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		default:
			break;
		}
	}
	private void getServerData(){
		// This runs two seconds after the request was posted, so the fragment may no longer be
		// attached.
		if (!isAdded()) {
			return;
		}
		// When offline, no request is sent and the retry view replaces the loading view.
		if(!ConnectivityUtil.isOnline(getActivity())){
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
		}else{
			// A request is sent only when the user id differs from "". userid is always sent as 0,
			// and companyid selects which logs are returned.
			if(!StringUtil.isSame(userInfo.id, "")){
				ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(getActivity()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("userid",0);
				textFields.put("companyid",userInfo.companyid);
				textFields.put("pageSize",pageSize);
				textFields.put("pageIndex",pageIndex);
				RequestEntity entity = new RequestEntity("http://www.carservice.example:10000/CommercialService.asmx/GetActionLog", 1,textFields);
				apiCaller.call(entity,getActivity());
			}
		}
	}
	private void onLoad() {
		// Only the refresh header is stopped here. The load-more footer is stopped in the response
		// callbacks.
		lv_view.stopRefresh();

	}

	@Override
	public void onRefresh() {
		// Resets to page 1, so the response replaces the whole list.
		lv_view.postDelayed(new Runnable() {
					@Override
					public void run() {
						pageIndex = 1;
						getServerData();
						onLoad();
					}
				}, 2000);
	}

	@Override
	public void onLoadMore() {
		lv_view.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Increments before the request. After a refresh of page 1, the first load-more
				// asks for page 2, which is rows 11 to 20 at pageSize 10.
				pageIndex++;
				getServerData();
				onLoad();
			}
		}, 2000);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
	class ServerHttpListener extends DefaultHttpCallback{
		
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			List<GetActionLog> list = JsonUtil.toObjectList(result, GetActionLog.class);
			// setResult and stopLoadMore run only when rows came back. An empty page leaves the
			// footer as it was.
			if(list.size() > 0){
				lv_view.setResult(list.size());
				lv_view.stopLoadMore();
			}
			// Page 1 clears old rows before appending, so a refresh replaces the list. Later pages
			// are appended.
			if(pageIndex==1){
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			// For state "-1", setResult(-2) is used when rows already exist; otherwise the list is
			// redrawn and setResult(-1) is used. The load-more footer is stopped in every failure
			// case.
			if(StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")){
				if(mList!=null && mList.size() > 0){
					lv_view.setResult(-2);
				}else{
					mAdapter.notifyDataSetChanged();
					lv_view.setResult(-1);
				}
			}
			lv_view.stopLoadMore();
		}
	}
}
