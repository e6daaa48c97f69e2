/*
 * Shows paged account entries for one income or expense category, described by extras in the
 * launching Intent. onCreate reads those extras, sets the title and the total label, and requests
 * page 1. Pull-to-refresh resets pageIndex and load-more advances it, and both call getAccntByDate
 * again. GetAccntBySeniorHttpListener shows a loading dialog for each request, merges each
 * returned page into mAccntByDates, which backs the adapter, and steps pageIndex back when a
 * request fails.
 */
package com.dorratia.merchant.ui.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportRewardDeatilAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.AccntByDate;
import com.dorratia.merchant.model.AccntMenu;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportDetailActivity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener {
	TextView tvReceivePay;
	TextView tvReward;
	ReportRewardDeatilAdapt reportRewardDeatilAdapt;
	List<AccntByDate> mAccntByDates;
	XListView mLvList;
	Login userInfo;
	int pageIndex = 1;
	int pageSize = 10;
	/**
	 * Passed through unchanged as the "type" request field; it is -1 when the extra is missing.
	 */
	int type = 0;
	/**
	 * 5 selects income and 6 selects expense; any other value leaves intype at 0 and the title
	 * unset.
	 */
	int position = 0;
	String now;
	/**
	 * Request direction derived from position: 1 for income, 2 for expense, 0 otherwise.
	 */
	int intype = 0;
	/**
	 * Optional filter; its type decides which id field carries its typeid.
	 */
	AccntMenu accntMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_detail);
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		Intent intent = getIntent();
		String countMoney = "";
		String nowname = "";
		if (intent != null) {
			accntMenu = (AccntMenu) intent.getSerializableExtra("accntMenu");
			type = intent.getIntExtra("type", -1);
			position = intent.getIntExtra("position", -1);
			now = intent.getStringExtra("now");
			nowname = intent.getStringExtra("nowname");
			countMoney = intent.getStringExtra("countMoney");
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTime = (TextView) findViewById(R.id.tv_time);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvReceivePay = (TextView) findViewById(R.id.tv_receive_pay);
		// At position 5, a menu of type "accnttype" gets its name with the plain detail suffix,
		// and any other type gets the income-detail suffix; position 6 does the same with the
		// expense suffix.
		if (position == 5) {// 收入
			if (accntMenu != null) {
				if (StringUtil.isSame("accnttype", accntMenu.type)
						&& position == 5) {
					tvTitle.setText(accntMenu.name + "详细");
				} else {
					tvTitle.setText(accntMenu.name + "收入详细");
				}
			}
			intype = 1;
			tvReceivePay.setText("收入 :");
		} else if (position == 6) {// 支出
			if (accntMenu != null) {
				if (StringUtil.isSame("accnttype", accntMenu.type)
						&& position == 6) {
					tvTitle.setText(accntMenu.name + "详细");
				} else {
					tvTitle.setText(accntMenu.name + "支出详细");
				}
			}
			tvReceivePay.setText("支出 :");
			intype = 2;
		}
		tvTime.setText(nowname);
		tvReward = (TextView) findViewById(R.id.tv_reward);
		// countMoney is shown as given after the currency sign; string concatenation prints "null"
		// if the extra is missing.
		tvReward.setText("¥" + countMoney);
		mLvList = (XListView) findViewById(R.id.lv_list);
		mAccntByDates = new ArrayList<AccntByDate>();
		reportRewardDeatilAdapt = new ReportRewardDeatilAdapt(mAccntByDates,
				this);
		mLvList.setAdapter(reportRewardDeatilAdapt);
		mLvList.setPullRefreshEnable(true);
		mLvList.setPullLoadEnable(true);
		mLvList.setXListViewListener(this);
		// Page 1 is loaded here; later loads come only from the list's pull gestures.
		getAccntByDate();
	}

	private void getAccntByDate() {
		// All three filters default to -1, and at most one of them is replaced below.
		int billtype = -1;
		int paymentsid = -1;
		int handlerid = -1;
		// If the stored user could not be read, no request is made and the list stays empty.
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new GetAccntBySeniorHttpListener(
					this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyid", userInfo.companyid);
			textFields.put("intype", intype);
			textFields.put("type", type);
			textFields.put("now", now);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			if (accntMenu != null) {
				// Example: type "handler" with typeid "12" sends handlerid 12, with billtype and
				// paymentsid left at -1; parseInt throws NumberFormatException on a non-numeric
				// typeid.
				if (StringUtil.isSame("accnttype", accntMenu.type)) {
					billtype = Integer.parseInt(accntMenu.typeid);
				} else if (StringUtil.isSame("handler", accntMenu.type)) {
					handlerid = Integer.parseInt(accntMenu.typeid);
				} else if (StringUtil.isSame("payments", accntMenu.type)) {
					paymentsid = Integer.parseInt(accntMenu.typeid);
				}
			}
			textFields.put("paymentsid", paymentsid);
			textFields.put("billtype", billtype);
			textFields.put("handlerid", handlerid);
			LogFactory.createLog().i(textFields);
			RequestEntity entity = new RequestEntity(
					"http://api.service.example:10000/CommercialService.asmx/GetAccntBySenior", 1, textFields);
			apiCaller.call(entity, this);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	private void onLoad() {
		// Stops only the refresh animation, right after the request is issued; the callbacks end
		// load-more.
		mLvList.stopRefresh();
	}

	@Override
	public void onRefresh() {
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resets to page 1, so the reply replaces mAccntByDates instead of appending.
				pageIndex = 1;
				getAccntByDate();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Moves to the next page; the failure callback undoes this if the request fails.
				pageIndex++;
				getAccntByDate();
				onLoad();
			}
		}, 2000);
	}

	class GetAccntBySeniorHttpListener extends DefaultHttpCallback {

		Dialog loadDialog2;

		public GetAccntBySeniorHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			// Shows a new loading dialog as each request starts; both outcome callbacks dismiss
			// it.
			loadDialog2 = DialogUtil.createLoadingDialog(
					ReportDetailActivity.this,
					ReportDetailActivity.this.getString(R.string.wait));
			loadDialog2.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
			}
			List<AccntByDate> list = JsonUtil.toObjectList(result,
					AccntByDate.class);
			// setResult and stopLoadMore run only for a non-empty page; an empty page still
			// reaches the replace-or-append step.
			if (list.size() > 0) {
				mLvList.setResult(list.size());
				mLvList.stopLoadMore();
			}
			if (pageIndex == 1) {
				mAccntByDates.clear();
			}
			mAccntByDates.addAll(list);
			reportRewardDeatilAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
			}
			// Example: a failure while fetching page 3 drops pageIndex to 2, so the next load-more
			// asks for page 3 again.
			if (pageIndex > 1) {
				pageIndex--;
			}
			// A "-1" state passes -2 when rows exist and -1 when there are none, and any other
			// failure passes -3; unlike the fragment, the existing rows are kept.
			if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"),
					"-1")) {
				if (mAccntByDates != null && mAccntByDates.size() > 0) {
					reportRewardDeatilAdapt.notifyDataSetChanged();
					mLvList.setResult(-2);
				} else {
					reportRewardDeatilAdapt.notifyDataSetChanged();
					mLvList.setResult(-1);
				}
			} else {
				mLvList.setResult(-3);
			}
			mLvList.stopLoadMore();
		}
	}

	// 统计初始化
	@Override
	protected void onResume() {
		super.onResume();
		// Starts page and session-duration tracking, which onPause ends in the same pairs.
		MobclickAgent.onPageStart("ReportDetailActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ReportDetailActivity");
		MobclickAgent.onPause(this);
	}
}
