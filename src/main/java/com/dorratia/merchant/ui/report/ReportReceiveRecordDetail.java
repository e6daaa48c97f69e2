/*
 * Shows a paged list of detail records for one member over one report period, opened from the
 * report fragment with intent extras. `init` reads the saved login and the extras, fills the
 * header views, binds the shared list to the adapter and requests page 1. The `position` extra
 * selects the mode: 1 uses the income endpoint with a `memberid` field, 2 uses the AccPay endpoint
 * with a `supplyid` field. Each response arrives in `GetIncomeDetailReportHttpListener`, which
 * replaces or extends the list by `pageIndex` and updates the `XListView` footer state;
 * pull-refresh and load-more only move `pageIndex` and re-request.
 */
package com.dorratia.merchant.ui.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportReceiveAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.MemberIncomeDetailReport;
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

public class ReportReceiveRecordDetail  extends Activity implements
		View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Same list instance the adapter was built with; the callback mutates it in place with clear
	 * and addAll and then notifies the adapter, so it must never be reassigned.
	 */
	List<MemberIncomeDetailReport> memberIncomeDetailReports;
	Login userInfo;
	ReportReceiveAdapt reportReceiveAdapt;
	RelativeLayout rlFirstLoad;
	LinearLayout layoutContent;
	XListView mLvList;
	/**
	 * 1-based page sent with every request; refresh resets it to 1, load-more adds one, and a
	 * failed response steps it back when above 1.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	String memberid;
	int type; // 按天，周，月，年type
	String now;
	/**
	 * Mode from the intent, defaulting to -1; only 1 and 2 set a title and send a request, so any
	 * other value leaves the list empty.
	 */
	int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_receive_record_deatil3);
		init();
	}

	private void init() {
		String carlicence = "";
		String name = "";
		String countMoney = "";
		String datename = "";
		// If reading the saved login fails, userInfo stays null, getIncomeDetailReport sends
		// nothing, and the callback that hides the first-load layout never runs.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		Intent intent = getIntent();
		if (intent != null) {
			position = intent.getIntExtra("position", -1);
			memberid = intent.getStringExtra("memberid");
			type = intent.getIntExtra("type", 0);
			now = intent.getStringExtra("now");
			datename = intent.getStringExtra("datename");
			carlicence = intent.getStringExtra("carlicence");
			name = intent.getStringExtra("name");
			countMoney = intent.getStringExtra("countMoney");
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlFirstLoad = (RelativeLayout) findViewById(R.id.first_load);
		layoutContent = (LinearLayout) findViewById(R.id.layout_content);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		TextView tvReceivePayIndicate = (TextView) findViewById(R.id.tv_receive_pay_indicate);
		// Title is the member name followed by the period name and a mode suffix; the second label
		// is set in the same branch.
		if (position == 1) {
			tvTitle.setText(name + datename + "应收");
			tvReceivePayIndicate.setText("新增应收:");
		} else if (position == 2) {
			tvTitle.setText(name + datename + "应付");
			tvReceivePayIndicate.setText("新增应付:");
		}
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(name);
		TextView tvCar = (TextView) findViewById(R.id.tv_car);
		tvCar.setText(carlicence);
		TextView tvCountMoney = (TextView) findViewById(R.id.tv_count_money);
		tvCountMoney.setText("¥" + countMoney);
		memberIncomeDetailReports = new ArrayList<MemberIncomeDetailReport>();
		// The adapter also receives the mode, so rows can render differently for income and
		// payable.
		reportReceiveAdapt = new ReportReceiveAdapt(memberIncomeDetailReports,
				this, position);
		mLvList = (XListView) findViewById(R.id.lv_list);
		mLvList.setAdapter(reportReceiveAdapt);
		mLvList.setPullRefreshEnable(true);
		mLvList.setPullLoadEnable(true);
		mLvList.setXListViewListener(this);
		// Page 1 is requested right away; the first-load layout stays visible until a response
		// arrives.
		getIncomeDetailReport();
	}

	/**
	 * Builds the form fields from the saved company id, the member id (`memberid` in mode 1,
	 * `supplyid` in mode 2), period type, the `now` date, page size and page index, then posts
	 * them to the endpoint for the mode; the listener handles the result.
	 */
	private void getIncomeDetailReport() {
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(
					new GetIncomeDetailReportHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyid", userInfo.companyid);
			if (position == 1) {
				textFields.put("memberid", memberid);
			} else if (position == 2) {
				textFields.put("supplyid", memberid);
			}
			textFields.put("type", type);
			textFields.put("now", now);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			if (position == 1) {
				RequestEntity entity = new RequestEntity(
						"http://www.merchant-service.example:10000/CommercialService.asmx/GetIncomeDetailReport",
						1, textFields);
				apiCaller.call(entity, this);
			}else if (position == 2) {
				RequestEntity entity = new RequestEntity(
						"http://www.merchant-service.example:10000/CommercialService.asmx/GetAccPayDetailReport",
						1, textFields);
				apiCaller.call(entity, this);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_head:
			Intent allIntent = new Intent(this,
					ReportReceivableDetailActivity.class);
			startActivity(allIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Only ends the pull-refresh indicator; the load-more footer is stopped by the response
	 * callback.
	 */
	private void onLoad() {
		mLvList.stopRefresh();
	}

	@Override
	public void onRefresh() {
		// Runs on the UI thread after 2000 ms; resetting to page 1 makes the next successful
		// response clear the list before adding rows.
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				getIncomeDetailReport();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				// For example, after page 1 this requests page 2; if that fails, onResponseFailed
				// returns pageIndex to 1 so the next load-more asks for page 2 again.
				pageIndex++;
				getIncomeDetailReport();
				onLoad();
			}
		}, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ReportReceiveRecordDetail");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ReportReceiveRecordDetail");
		MobclickAgent.onPause(this);
	}

	/**
	 * Inner class so callbacks can reach the activity's list, adapter, views and pageIndex.
	 */
	class GetIncomeDetailReportHttpListener extends DefaultHttpCallback {

		public GetIncomeDetailReportHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rlFirstLoad.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
			List<MemberIncomeDetailReport> list = JsonUtil.toObjectList(result,
					MemberIncomeDetailReport.class);
			// Page 1 replaces the list; later pages are appended below the existing rows.
			if (pageIndex == 1) {
				memberIncomeDetailReports.clear();
			}
			// The footer gets the row count only for a non-empty page; an empty page skips both
			// calls and adds nothing.
			if (list.size() > 0) {
				mLvList.setResult(list.size());
				mLvList.stopLoadMore();
			}
			memberIncomeDetailReports.addAll(list);
			reportReceiveAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// Rolls back the increment done by onLoadMore; page 1 is never decremented below 1.
			if (pageIndex > 1) {
				pageIndex--;
			}
			rlFirstLoad.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
			String string = JsonUtil.getJsonValueByKey(result, "state");
			// A state of "-1" sets -2 when rows are already shown and -1 when the list is empty;
			// any other state, including a missing one, sets -3.
			if (StringUtil.isSame(string, "-1")) {
				if (memberIncomeDetailReports != null
						&& memberIncomeDetailReports.size() > 0) {
					reportReceiveAdapt.notifyDataSetChanged();
					mLvList.setResult(-2);
				} else {
					reportReceiveAdapt.notifyDataSetChanged();
					mLvList.setResult(-1);
				}
			} else {
				mLvList.setResult(-3);
			}
			mLvList.stopLoadMore();
		}
	}
}
