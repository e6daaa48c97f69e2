/*
 * Shows a paged, pull-to-refresh list of suppliers loaded from the server, and opens the order
 * screen for the tapped supplier. onCreate reads the saved login and wires the views, then calls
 * onRefresh. onRefresh and onLoadMore each post a delayed task that sets pageIndex and calls
 * GetSupplyServer. GetSupplyServer sends the request with a GetSupplyServerhttpCallback, which
 * fills mList and redraws the adapter. pageIndex is shared state: the list gestures write it, and
 * the callback reads it to decide whether a reply is stale.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.QPYSpendAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.dorratia.merchant.util.XListView.IXListViewListener;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QPYDynamicActivity extends Activity implements OnClickListener,IXListViewListener {
	
	XListView lv_spends;
	Login userInfo;
	List<SupplierList> mList;
	QPYSpendAdapter mAdapter;
	
	RelativeLayout rl_content,rlFirstLoad,rlLoad,rlClick;
	/**
	 * One-based page number. A refresh resets it to 1 and each load-more adds 1, so with pageSize
	 * 10 the second page holds rows 11 to 20.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	String key;
	RelativeLayout head_title;
	TextView tvTitle;
	
	int screenW;
	ColorStateList graytextColor;
	ColorStateList whiteColor;
	PopupWindow mPw;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppContext.getInstance().addActivity2(this);
		setContentView(R.layout.activity_qpydynamic);
		init();
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils=new PreferencesUtils(this);
			 // A failed read is only logged and leaves userInfo as it was.
			 userInfo= (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		// The list stays hidden behind the first-load panel until the first reply; both callback
		// methods swap the two panels.
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		
		head_title=(RelativeLayout) findViewById(R.id.head_title);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("汽配云动态");
		tvTitle.setOnClickListener(this);
		
		lv_spends = (XListView) findViewById(R.id.lv_spends);
		mList = new ArrayList<SupplierList>();
		mAdapter = new QPYSpendAdapter(this, mList);
		lv_spends.setAdapter(mAdapter);
		lv_spends.setPullRefreshEnable(true);
		lv_spends.setPullLoadEnable(true);
		lv_spends.setXListViewListener(this);
		// The request is posted with a delay, so it runs after init has also set the item
		// listener.
		onRefresh();
		
		lv_spends.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by one for the list header
				String xpId = mList.get(position-1).xpartsid;
				String suppliername=mList.get(position-1).suppliername;
				String supplierId=mList.get(position-1).id;
				Intent intent = new Intent(QPYDynamicActivity.this,QPYOrderActivity.class);
				intent.putExtra("xpId",xpId);
				intent.putExtra("suppliername", suppliername);
				intent.putExtra("supplierid", supplierId);
				startActivity(intent);
			}
		});
		
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		// Retry button: it swaps the retry view for the loading view inside the first-load panel
		// and starts a fresh page-1 request.
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		default:
			break;
		}
	}
	
	private void GetSupplyServer() {
		// When offline, nothing is sent and the retry view replaces the loading view.
		if (!ConnectivityUtil.isOnline(this)) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
			return;
		}
		// A request is sent only when isSame reports that the user id differs from the empty
		// string.
		if(!StringUtil.isSame(userInfo.id, "")){
			GetSupplyServerhttpCallback callback = new GetSupplyServerhttpCallback(this);
			// The page is copied into the callback now, because pageIndex may change before the
			// reply arrives.
			callback.requestPage = pageIndex;
			ApiCaller caller = new ApiCaller(callback);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("companyid", userInfo.companyid);
			map.put("key", key);
			map.put("type", 1);
			map.put("pageSize", pageSize);
			map.put("pageIndex", pageIndex);
			LogFactory.createLog().i(map);
			RequestEntity entity = new RequestEntity("http://www.carservice.example:10000/CommercialService.asmx/GetSupplierList", 1,map);
			caller.call(entity,this);
		}
	}
	
	private void onLoad() {
		
		lv_spends.stopRefresh();
	}

	@Override
	public void onRefresh() {
		lv_spends.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex = 1;
				GetSupplyServer();
				// The refresh header is stopped right after the request is sent, not when the
				// reply comes back.
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lv_spends.postDelayed(new Runnable() {

			@Override
			public void run() {
				// When offline, both indicators stop and pageIndex is not advanced, so the next
				// load-more asks for the same page again.
				if (!ConnectivityUtil.isOnline(QPYDynamicActivity.this)) {
					lv_spends.stopLoadMore();
					onLoad();
					return;
				}
				pageIndex = pageIndex + 1;
				GetSupplyServer();
				onLoad();
			}
		}, 2000);
	}
	class GetSupplyServerhttpCallback extends DefaultHttpCallback {
		/**
		 * The page this request asked for, compared with pageIndex when the reply arrives.
		 */
		int requestPage;

		public GetSupplyServerhttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			// A reply for a later page than the current one was sent before a refresh and is dropped.
			if (requestPage > pageIndex) {
				return;
			}
			List<SupplierList> list = JsonUtil.toObjectList(result, SupplierList.class);
			// An empty page skips setResult and stopLoadMore, but still falls through, so an empty
			// page-1 reply clears the list.
			if (list.size() > 0) {
				lv_spends.setResult(list.size());
				lv_spends.stopLoadMore();
			}
			// The page is taken when the request is sent, not when the reply arrives. A page-1
			// reply replaces the list and any later page is appended.
			if (requestPage == 1) {
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			String state=JsonUtil.getJsonValueByKey(result, "state");
			// Only a state of "-1" changes the list footer: it gets -2 when rows are already
			// shown, and -1 after an empty redraw.
			if(StringUtil.isSame(state, "-1")){
				if(null != mList && mList.size()>0){
					lv_spends.setResult(-2);
				}else{
					mAdapter.notifyDataSetChanged();
					lv_spends.setResult(-1);
				}
			}
			lv_spends.stopLoadMore();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking starts here and is paired with the onPageEnd call in onPause.
		MobclickAgent.onPageStart("QPYDynamicActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QPYDynamicActivity");
		MobclickAgent.onPause(this);
	}
}
