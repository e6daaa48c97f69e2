/*
 * Shows one counterpart's paged list of collection or payment records. Position 3 requests the
 * gathering report keyed by memberid, position 4 the payment report keyed by vendorid, and any
 * other position sends no request. init reads the saved login and the intent extras, labels the
 * header, binds the list to the shared mReceivePaymentReports list and loads page 1.
 * Pull-to-refresh resets the shared pageIndex and load-more bumps it before calling
 * getGatheringReport again. The nested listener reads that same pageIndex to decide whether to
 * replace or append rows. When detail is empty, the header totals come from the response instead
 * of from the passed report.
 */
package com.dorratia.merchant.ui.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportReceiveRecordAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.DetailReport;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.ReceivePaymentReport;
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

public class ReportReceiveReordActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {
	XListView mlvList;
	DetailReport detailReport;
	List<ReceivePaymentReport> mReceivePaymentReports;
	ReportReceiveRecordAdapt mReportReceiveRecordAdapt;
	Login userInfo;
	/**
	 * Defaults to -1 when the extra is absent; only 3 and 4 select a report, so any other value
	 * leaves the labels unset and sends no request.
	 */
	int position = -1;
	String now = "";
	/**
	 * pageSize rows per request; pageIndex is 1-based and is shared between the request builder
	 * and the response listener.
	 */
	int pageSize = 10;
	int pageIndex = 1;
	String detail = "";
	int type;
	TextView tvCoun, tvMoney, tvNoReceive, tvCountReceive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_receive_record);
		init();
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			// If reading the saved login fails, userInfo stays null and getGatheringReport sends
			// nothing.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		Intent intent = getIntent();
		String datename = "";
		if (intent != null) {
			detailReport = (DetailReport) intent.getSerializableExtra("detailReport");
			position = intent.getIntExtra("position", -1);
			detail = intent.getStringExtra("detail");
			now = intent.getStringExtra("now");
			datename = intent.getStringExtra("datename");
			type = intent.getIntExtra("type", -1);
			intent.getStringExtra("name");
		}
		RelativeLayout rlHead = (RelativeLayout) findViewById(R.id.rl_head);
		rlHead.setOnClickListener(this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		TextView tv_count_receive_indicate = (TextView) findViewById(R.id.tv_count_receive_indicate);
		tvCountReceive = (TextView) findViewById(R.id.tv_count_receive);
		TextView tv_count_no_pay = (TextView) findViewById(R.id.tv_count_no_pay);
		TextView tv_count_indicate = (TextView) findViewById(R.id.tv_count_indicate);
		tvCoun = (TextView) findViewById(R.id.tv_count);
		// Position 3 labels the screen as receivables and shows gatcount, position 4 as payables
		// with paycount; when detail is empty the response later overwrites this count.
		if (position == 3) {
			tvTitle.setText(detailReport.name + datename + "的收款记录");
			tv_count_receive_indicate.setText("全部历史应收 :");
			tv_count_no_pay.setText("总未收 :");
			tv_count_indicate.setText("共收款");
			tvCoun.setText(detailReport.gatcount);
		} else if (position == 4) {
			tvTitle.setText(detailReport.name + datename + "的付款记录");
			tv_count_receive_indicate.setText("全部历史应付 :");
			tv_count_no_pay.setText("总未付 :");
			tv_count_indicate.setText("共付款");
			tvCoun.setText(detailReport.paycount);
		}
		tvMoney = (TextView) findViewById(R.id.tv_money);
		tvNoReceive = (TextView) findViewById(R.id.tv_no_receive);
		if (detailReport != null) {
			tvMoney.setText("¥" + detailReport.amt);
			tvNoReceive.setText("¥" + detailReport.leftamt);
		}
		// An empty detail marks the all-history view, whose title drops datename.
		if (!StringUtil.isEmpty(detail)) {
			rlHead.setVisibility(View.GONE);
		} else {
			rlHead.setVisibility(View.GONE);
			if (position == 3) {
				tvTitle.setText(detailReport.name + "的全部历史应收");
			} else if (position == 4) {
				tvTitle.setText(detailReport.name + "的全部历史应付");
			}
		}
		mReceivePaymentReports = new ArrayList<>();
		mReportReceiveRecordAdapt = new ReportReceiveRecordAdapt(mReceivePaymentReports, this);
		mlvList = (XListView) findViewById(R.id.lv_list);
		mlvList.setPullRefreshEnable(true);
		mlvList.setPullLoadEnable(true);
		mlvList.setXListViewListener(this);
		mlvList.setAdapter(mReportReceiveRecordAdapt);
		// The initial page 1 load runs immediately, unlike refresh and load-more, which wait two
		// seconds.
		getGatheringReport();
	}

	// 收款记录
	private void getGatheringReport() {
		// Both the login and the report are required; without either, no request is made and the
		// list stays empty.
		if (userInfo != null && detailReport != null) {
			ApiCaller apiCaller = new ApiCaller(new GetGatheringReportHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			// The all-history view always asks for type 0; otherwise the type extra is passed
			// through, which is -1 when it was absent.
			if (StringUtil.isEmpty(detail)) {
				textFields.put("type", 0);
			} else {
				textFields.put("type", type);
			}
			// Keeps the now field present in every request, sent as an empty string when
			// StringUtil.isEmpty reports none was given.
			if (StringUtil.isEmpty(now)) {
				textFields.put("now", "");
			} else {
				textFields.put("now", now);
			}
			textFields.put("companyid", userInfo.companyid);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			// The counterpart id goes under memberid for receivables and vendorid for payables,
			// and each case uses its own endpoint.
			if (position == 3) {
				textFields.put("memberid", detailReport.id);
				RequestEntity requestEntity = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/GetGatheringReport", 1, textFields);
				apiCaller.call(requestEntity, this);
			} else if (position == 4) {
				textFields.put("vendorid", detailReport.id);
				RequestEntity requestEntity = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/GetPaymentReport", 1, textFields);
				apiCaller.call(requestEntity, this);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_head:
			// Reopens this screen with an empty detail and no now or datename extra, which puts
			// the new screen in the all-history view: it sends type 0 and reads its totals from
			// the response.
			Intent intent = new Intent(this, ReportReceiveReordActivity.class);
			intent.putExtra("detail", "");
			intent.putExtra("detailReport", detailReport);
			intent.putExtra("position", position);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Only ends the pull-to-refresh animation; load-more is stopped by the listener.
	 */
	private void onLoad() {
		mlvList.stopRefresh();
	}

	@Override
	public void onRefresh() {
		// After a two-second delay, resets to page 1 and refetches; onLoad runs right after
		// getGatheringReport returns rather than from the listener.
		mlvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				getGatheringReport();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mlvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Advances the page before fetching; a failed response steps it back so the next
				// attempt asks for the same page again.
				pageIndex++;
				getGatheringReport();
				onLoad();
			}
		}, 2000);
	}

	// 收款 响应
	class GetGatheringReportHttpListener extends DefaultHttpCallback {
		public GetGatheringReportHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<ReceivePaymentReport> receivePaymentReports;
			// Rows come from the table_1 array of the response; summary figures come from table_2.
			String table_1 = JsonUtil.getJsonValueByKey(result, "table_1");
			receivePaymentReports = JsonUtil.toObjectList(table_1, ReceivePaymentReport.class);
			// Page 1 replaces the list and refreshes totals: the all-history view updates count,
			// total amount and outstanding amount, while the dated view updates only
			// tvCountReceive.
			if (pageIndex == 1) {
				mReceivePaymentReports.clear();
				if (StringUtil.isEmpty(detail)) {
					String table_2 = JsonUtil.getJsonValueByKey(result, "table_2");
					String tlcount = JsonUtil.getJsonValueByKey(table_2, "tlcount");
					tvCoun.setText(tlcount);
					tvMoney.setText("¥" + JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(result, "table_2"), "tlamt"));
					tvNoReceive.setText("¥" + JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(result, "table_2"), "leftamt"));
				} else {
					String table_2 = JsonUtil.getJsonValueByKey(result, "table_2");
					tvCountReceive.setText("¥" + JsonUtil.getJsonValueByKey(table_2, "tlamt"));
				}
			}
			// An empty page skips setResult and stopLoadMore, so the list footer keeps its
			// previous state.
			if (receivePaymentReports.size() > 0) {
				mlvList.setResult(receivePaymentReports.size());
				mlvList.stopLoadMore();
			}
			// Appends after any page 1 clear, so the list holds every page fetched since the last
			// refresh.
			mReceivePaymentReports.addAll(receivePaymentReports);
			mReportReceiveRecordAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// Rolls back the increment made by onLoadMore, never going below page 1.
			if (pageIndex > 1) {
				pageIndex--;
			}
			String state = JsonUtil.getJsonValueByKey(result, "state");
			// State -1 reports -2 to the list when rows are already shown and -1 when none are;
			// any other state reports -3.
			if (StringUtil.isSame(state, "-1")) {
				if (mReceivePaymentReports != null && mReceivePaymentReports.size() > 0) {
					mReportReceiveRecordAdapt.notifyDataSetChanged();
					mlvList.setResult(-2);
				} else {
					mReportReceiveRecordAdapt.notifyDataSetChanged();
					mlvList.setResult(-1);
				}
			} else {
				mlvList.setResult(-3);
			}
			mlvList.stopLoadMore();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ReportReceiveReordActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ReportReceiveReordActivity");
		MobclickAgent.onPause(this);
	}
}
