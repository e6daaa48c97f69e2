/*
 * Shows a searchable, paged list of income totals per customer and opens a detail screen when a
 * row is tapped. Search edits, pull-to-refresh, retry taps and every resume all go through
 * onRefresh, which waits, resets pageIndex to 1 and calls GetIncome; onLoadMore advances pageIndex
 * instead. GetIncome posts the company id, the search key and the paging fields, and
 * GetIncomeHttpCallBack merges each reply into mList and refreshes the adapter. The content area
 * stays hidden behind a first-load panel until the first reply arrives, whether it succeeds or
 * fails.
 */
package com.dorratia.merchant.ui.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportNewAddReceivetAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetTotalIncome;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.KeyBoardUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportCollectionFragement extends Fragment implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener, View.OnClickListener {
	/**
	 * Current search text, sent as "key"; it stays null until the first text change.
	 */
	String keys;
	/**
	 * Rows handed to receivetAdapt at construction; the code changes them in place with clear and
	 * addAll, then calls notifyDataSetChanged.
	 */
	List<GetTotalIncome> mList;
	EditText etSearch;
	ReportNewAddReceivetAdapt receivetAdapt;
	XListView mLvList;
	String pay = "";
	String receive = "";
	/**
	 * 1-based page to request: refresh resets it to 1, load-more increments it, and a failed reply
	 * steps it back.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	Activity mActivity;
	Login userInfo;
	View view;
	RelativeLayout rlFirstLoad;
	RelativeLayout rlLoad;
	RelativeLayout rlClick;
	RelativeLayout rl_content;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_report_add_new_record, null);
		init();
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	private void init() {
		try {
			// Restores the logged-in user from shared preferences; if that throws, the exception
			// is only logged and userInfo stays null.
			PreferencesUtils preferencesUtils = new PreferencesUtils(getActivity());
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout)view.findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout)view.findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		// Until a reply arrives, the content is hidden and the first-load panel is shown.
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		etSearch = (EditText) view.findViewById(R.id.et_search);
		mList = new ArrayList<GetTotalIncome>();
		mLvList = (XListView) view.findViewById(R.id.lv_list);
		receivetAdapt = new ReportNewAddReceivetAdapt(mList, getActivity());
		mLvList.setAdapter(receivetAdapt);
		mLvList.setOnItemClickListener(this);
		mLvList.setPullRefreshEnable(true);
		mLvList.setPullLoadEnable(true);
		mLvList.setXListViewListener(this);
		// The first load is scheduled before the search watcher exists, so it sends a null key.
		onRefresh();
		etSearch.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit empties the list at once and schedules its own refresh 500 ms later,
				// which onRefresh delays a further 2000 ms, so every keystroke leads to one
				// request about 2.5 s afterwards.
				mList.clear();
				receivetAdapt.notifyDataSetChanged();
				keys = etSearch.getText().toString();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onRefresh();
					}
				}, 500);
			}
		});
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// Retry tap: swaps the retry area for the loading indicator and reloads page 1.
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;

		default:
			break;
		}
	}
	
	private void GetIncome() {
		// Delayed runnables can fire after the fragment is detached; this guard stops the request
		// and getActivity() use in that case.
		if (!isAdded()) {
			return;
		}
		// When offline, the retry area replaces the loading indicator and no request is sent.
		if (!ConnectivityUtil.isOnline(getActivity())) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
			return;
		}
		if (!StringUtil.isSame(userInfo.id, "")) {
			ApiCaller apiCaller = new ApiCaller(new GetIncomeHttpCallBack(getActivity()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyid", userInfo.companyid);
			textFields.put("key", keys);
			// Sent as 1 on every request.
			textFields.put("paymentsID", 1);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity(
					"http://api.service.example:10000/CommercialService.asmx/GetTotalIncome", 1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Intent intent = new Intent(getActivity(), ReportNewAddReceiveActivity.class);
		// The list position is one higher than the mList index, so tapping position 3 reads
		// mList.get(2); memberid is passed as both pId and customerid.
		String pId = mList.get(position - 1).memberid;
		String name = mList.get(position - 1).name;
		String carlince = mList.get(position - 1).carlicence;
		String customerid = mList.get(position - 1).memberid;
		String tlamt = mList.get(position - 1).leftamt;
		intent.putExtra("customerid", customerid);
		intent.putExtra("receive", "receive");
		intent.putExtra("pId", pId);
		intent.putExtra("name", name);
		intent.putExtra("carlince", carlince);
		intent.putExtra("tlamt", tlamt);
		startActivity(intent);
	}
	
	private void onLoad() {
		// Ends only the pull-to-refresh animation, right after the request is issued; the
		// callbacks stop load-more.
		mLvList.stopRefresh();
	}
	
	@Override
	public void onRefresh() {
		// After 2000 ms, requests page 1; because pageIndex is then 1, the reply replaces mList
		// instead of appending.
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				GetIncome();
				onLoad();
			}
		}, 2000);
	}
	
	@Override
	public void onLoadMore() {
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example: with pages 1 and 2 shown (20 rows), this asks for page 3 and the reply
				// is appended after those 20 rows.
				pageIndex++;
				GetIncome();
				onLoad();
			}
		}, 2000);
	}
	
	class GetIncomeHttpCallBack extends DefaultHttpCallback {

		public GetIncomeHttpCallBack(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			List<GetTotalIncome> list = JsonUtil.toObjectList(result, GetTotalIncome.class);
			// setResult and stopLoadMore run only for a non-empty page, but an empty page still
			// goes through the clear-or-append step below.
			if (list.size() > 0) {
				mLvList.setResult(list.size());
				mLvList.stopLoadMore();
			}
			// Page 1 replaces the old rows; later pages are added after them.
			if (pageIndex == 1) {
				mList.clear();
			}
			mList.addAll(list);
			receivetAdapt.notifyDataSetChanged();
			KeyBoardUtil.hideSoftInput(getActivity());
		}
		
		@Override
		public void onResponseFailed(String result) {
			KeyBoardUtil.hideSoftInput(getActivity());
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			// Undoes the load-more increment so the same page is asked for again: a failure on
			// page 3 leaves pageIndex at 2, and the next load-more requests 3 again.
			if (pageIndex > 1) {
				pageIndex--;
			}
			// If the reply's state is "-1", passes -2 when rows are already shown, or clears the
			// list and passes -1 when none are; other failures only stop load-more.
			if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"),"-1")) {
				if (mList != null && mList.size() > 0) {
					mLvList.setResult(-2);
				} else {
					mList.clear();
					receivetAdapt.notifyDataSetChanged();
					mLvList.setResult(-1);
				}
			}
			mLvList.stopLoadMore();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads page 1 on every resume, including the first one after onCreateView, whose init
		// has already scheduled a refresh.
		onRefresh();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
