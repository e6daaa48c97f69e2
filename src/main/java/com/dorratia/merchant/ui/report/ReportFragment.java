/*
 * Shows an account report for the period named by the "time" argument (day, week, month or year),
 * as a paged list plus two totals shown beside the labels for unreceived and unpaid amounts.
 * onCreateView maps the period to request type 1–4. For day, month and year it restores the totals
 * and rows that onStop cached in AppContext when a cached total exists, and otherwise it requests
 * page 1 from GetAccntReport; week is always requested. Pull-to-refresh and load-more set or
 * advance pageIndex after a 2-second delay. The HTTP callback then replaces the rows on page 1 or
 * appends them on later pages, and moves pageIndex back on failure.
 */
package com.dorratia.merchant.ui.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.FragmentReportAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.AccntReport;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.util.XListView;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportFragment extends Fragment implements AdapterView.OnItemClickListener,
		XListView.IXListViewListener {

	LinearLayout layoutContent;
	TextView tvNoReward;
	XListView mlvReport;
	TextView tvNoPay;
	List<AccntReport> mAccntReports;
	FragmentReportAdapt mfraFragmentReportAdapt;
	/**
	 * Period key from the fragment arguments; only "day", "week", "month" and "year" select a type
	 * and trigger any loading.
	 */
	String time;
	/**
	 * One-based page that the next request asks for; shared by the refresh, load-more and response
	 * callbacks.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	RelativeLayout rlFirstLoad;
	/**
	 * 1 = day, 2 = week, 3 = month, 4 = year; sent to the server and used by onStop to choose the
	 * cache keys.
	 */
	int type = 1;
	AppContext appContext;
	/**
	 * Totals taken from the last response, or restored from the cache; onStop caches them.
	 */
	String leftoutamt;
	String leftinamt;

	// 记录当前登录用户的数据
	Login userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// 读取SharePrefereneces中存储的对象数据
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					getActivity());
			// If this read fails, userInfo stays null and getAccntReport returns without sending
			// anything.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		appContext = (AppContext) AppContext.getInstance();
		// Arguments must be present; any other "time" value leaves type at 1 and loads nothing.
		time = getArguments().getString("time");
		View view = inflater.inflate(R.layout.fragment_day_report, null);
		rlFirstLoad = (RelativeLayout) view.findViewById(R.id.first_load);
		layoutContent = (LinearLayout) view.findViewById(R.id.layout_content);
		tvNoReward = (TextView) view.findViewById(R.id.tv_no_reward);
		tvNoPay = (TextView) view.findViewById(R.id.tv_no_pay);
		mAccntReports = new ArrayList<AccntReport>();
		mfraFragmentReportAdapt = new FragmentReportAdapt(getActivity(),
				mAccntReports);
		mlvReport = (XListView) view.findViewById((R.id.lv_report));
		mlvReport.setAdapter(mfraFragmentReportAdapt);
		mlvReport.setOnItemClickListener(this);

		mlvReport.setPullRefreshEnable(true);
		mlvReport.setPullLoadEnable(true);
		mlvReport.setXListViewListener(this);
		TextView tvNoRewardIndicate = (TextView) view
				.findViewById(R.id.tv_no_reward_indicate);
		TextView tvNoPayIndicate = (TextView) view
				.findViewById(R.id.tv_no_pay_indicate);
		if (StringUtil.isSame("day", time)) {
			tvNoRewardIndicate.setText("今日未收 :");
			tvNoPayIndicate.setText("今日未付 :");
			type = 1;
			pageIndex = 1;
			leftinamt = (String) appContext.get("dayleftinamt");
			// A non-empty cached total means onStop saved an earlier day result, so the view is
			// filled without a request.
			if (!StringUtil.isEmpty(leftinamt)) {
				layoutContent.setVisibility(View.VISIBLE);
				rlFirstLoad.setVisibility(View.GONE);
				leftoutamt = (String) appContext.get("dayleftoutamt");
				tvNoPay.setText(leftoutamt);
				tvNoReward.setText(leftinamt);
				List<AccntReport> list = (List<AccntReport>) appContext
						.get("dayReports");
				initPageIndex(list);
			} else {
				getAccntReport();
			}
		} else if (StringUtil.isSame("week", time)) {
			tvNoRewardIndicate.setText("本周未收 :");
			tvNoPayIndicate.setText("本周未付 :");
			type = 2;
			pageIndex = 1;
			// Week results are never cached by onStop, so every creation fetches page 1.
			getAccntReport();
		} else if (StringUtil.isSame("month", time)) {
			tvNoRewardIndicate.setText("本月未收 :");
			tvNoPayIndicate.setText("本月未付 :");
			type = 3;
			pageIndex = 1;
			leftinamt = (String) appContext.get("monthleftinamt");
			if (!StringUtil.isEmpty(leftinamt)) {
				layoutContent.setVisibility(View.VISIBLE);
				rlFirstLoad.setVisibility(View.GONE);
				leftoutamt = (String) appContext.get("monthleftoutamt");
				tvNoPay.setText(leftoutamt);
				tvNoReward.setText(leftinamt);
				List<AccntReport> list = (List<AccntReport>) appContext
						.get("monthReports");
				initPageIndex(list);
			} else {
				getAccntReport();
			}
		} else if (StringUtil.isSame("year", time)) {
			tvNoRewardIndicate.setText("本年未收 :");
			tvNoPayIndicate.setText("本年未付 :");
			type = 4;
			pageIndex = 1;
			leftinamt = (String) appContext.get("yearleftinamt");
			if (!StringUtil.isEmpty(leftinamt)) {
				layoutContent.setVisibility(View.VISIBLE);
				rlFirstLoad.setVisibility(View.GONE);
				leftoutamt = (String) appContext.get("yearleftoutamt");
				tvNoPay.setText(leftoutamt);
				tvNoReward.setText(leftinamt);
				List<AccntReport> list = (List<AccntReport>) appContext
						.get("yearReports");
				initPageIndex(list);
			} else {
				getAccntReport();
			}
		}
		return view;
	}

	// 计算pageIndex
	private void initPageIndex(List<AccntReport> dates) {
		mAccntReports.clear();
		mAccntReports.addAll(dates);
		if (dates.size() <pageSize ) {
			pageIndex = 1;
		} else {
			pageIndex = dates.size() / pageSize;
		}
		int load = dates.size() % pageSize;
		if (load > 0 && load < pageSize) {
			mlvReport.setResult(-2);
		} else if (load == 0){
			mlvReport.setResult(pageSize);
		}
		mlvReport.stopLoadMore();
		mfraFragmentReportAdapt.notifyDataSetChanged();
	}


	// /流水
	private void getAccntReport() {
		// Without an attached activity or a user, the increment made by onLoadMore is undone, so
		// the next load-more asks for the same page.
		if (!isAdded() || userInfo == null) {
			if (pageIndex > 1) {
				pageIndex--;
			}
			return;
		}

		ApiCaller apiCaller = new ApiCaller(
				new GetAccntReportHttpListener(getActivity()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("companyid", userInfo.companyid);
		textFields.put("type", type);
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		LogFactory.createLog().i(textFields);
		RequestEntity entity = new RequestEntity(
				"http://www.service-host.example:10000/CommercialService.asmx/GetAccntReport",
				1, textFields);
		apiCaller.call(entity, getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent(getActivity(), ReportRewrdDetailActivity.class);
		// List position 1 maps to row 0 of mAccntReports, so positions are shifted down by one.
		AccntReport accntReport = mAccntReports.get(position - 1);
		intent.putExtra("type", type);
		intent.putExtra("datett", accntReport.datett);
		intent.putExtra("datename", accntReport.datename);
		intent.putExtra("payamt", accntReport.payamt);
		intent.putExtra("gatamt", accntReport.gatamt);
		startActivity(intent);

	}

	class GetAccntReportHttpListener extends DefaultHttpCallback {

		public GetAccntReportHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();

		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			List<AccntReport> list = JsonUtil.toObjectList(
					JsonUtil.getJsonValueByKey(result, "report"),
					AccntReport.class);
			leftoutamt = JsonUtil.getJsonValueByKey(result, "leftoutamt");
			leftinamt = JsonUtil.getJsonValueByKey(result, "leftinamt");
			// An empty page leaves the list's result state as it was; only a non-empty page
			// reports its size and ends the load-more footer.
			if (list.size() > 0) {
				mlvReport.setResult(list.size());
				mlvReport.stopLoadMore();
			}
			// Page 1 reveals the content, replaces all rows and updates the totals, but only when
			// the page has rows; later pages just append.
			if (pageIndex == 1) {
				layoutContent.setVisibility(View.VISIBLE);
				rlFirstLoad.setVisibility(View.GONE);
				if (list != null && list.size() > 0) {
					AccntReport accntReport = list.get(0);
					tvNoPay.setText("¥" + leftoutamt);
					tvNoReward.setText("¥" + leftinamt);
				}
				mAccntReports.clear();
			}
			mAccntReports.addAll(list);
			mfraFragmentReportAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// Undo the advance made by onLoadMore so a retry asks for the same page again.
			if (pageIndex > 1) {
				pageIndex--;
			}
			layoutContent.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			String state = JsonUtil.getJsonValueByKey(result, "state");
			String dataKey = JsonUtil.getJsonValueByKey(result, "table");
			// The "table" value of a failed response is shown to the user as a toast.
			if (!StringUtil.isEmpty(dataKey) && getActivity() != null) {
				ToastUtil.showToast(getActivity(), dataKey);
			}
			// State "-1" sets result -2 when rows are already shown and -1 when the list is empty;
			// any other state sets -3.
			if (StringUtil.isSame(state, "-1")) {
				if (mAccntReports != null && mAccntReports.size() > 0) {
					mlvReport.setResult(-2);
				} else {
					mfraFragmentReportAdapt.notifyDataSetChanged();
					mlvReport.setResult(-1);
				}
			} else {
				mlvReport.setResult(-3);
			}
			mlvReport.stopLoadMore();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves totals and rows under the keys that onCreateView reads back, so a later creation
		// for the same period can skip the request.
		if(type == 1) {
			appContext.put("dayleftinamt", leftinamt);
			appContext.put("dayleftoutamt", leftoutamt);
			appContext.put("dayReports", mAccntReports);
		} else if (type == 2) {
			// 周报表不缓存
		} else if (type == 3) {
			appContext.put("monthleftinamt", leftinamt);
			appContext.put("monthleftoutamt", leftoutamt);
			appContext.put("monthReports", mAccntReports);
		} else if (type == 4){
			appContext.put("yearleftinamt", leftinamt);
			appContext.put("yearleftoutamt", leftoutamt);
			appContext.put("yearReports", mAccntReports);
		}
	}

	private void onLoad() {
		mlvReport.stopRefresh();
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// After 2 seconds page 1 is requested; stopRefresh runs as soon as the request is sent,
		// not when the response arrives.
		mlvReport.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				getAccntReport();
				onLoad();
			}
		}, 2000);
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		mlvReport.postDelayed(new Runnable() {
			@Override
			public void run() {
				// pageIndex is advanced before the request, and a failed or unsent load moves it
				// back.
				pageIndex++;
				getAccntReport();
				onLoad();
			}
		}, 2000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("MainScreen");
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

}
