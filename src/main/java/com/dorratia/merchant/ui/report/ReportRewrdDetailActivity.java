/*
 * Shows one period's accounting entries, split into a receive tab (intype 1) and a pay tab (intype
 * 2) that share a single paged list. Each tab's fetched rows are also kept in its own cache,
 * mReceiveDate or mpayDate. Switching back to a tab with cached rows restores them through
 * isNeedLoad instead of refetching, while an empty cache triggers a refresh. Requests are built
 * from the intent's type and datett plus the current intype and pageIndex. Each listener remembers
 * the intype it was created for and ignores responses once the user has switched tabs. Tapping a
 * row opens the income or spending detail screen for that entry.
 */
package com.dorratia.merchant.ui.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportRewardDeatilAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.AccntByDate;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.mine.IncomeDetailActivity;
import com.dorratia.merchant.ui.mine.SpendingDetailActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportRewrdDetailActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener {
	Button bnPay, bnReward;
	/**
	 * Intent extras: datett is sent as the now field, gatamt and payamt are the totals shown on
	 * the receive and pay tabs, and datename is the period label.
	 */
	String datett, payamt, gatamt, datename;
	List<AccntByDate> mAccntByDates;
	ReportRewardDeatilAdapt reportRewardDeatilAdapt;
	ImageView ivIndicate;
	TextView tvReward, tvReceivePay, tvTime;
	XListView lvListView;
	/**
	 * bmpW is the indicator's travel distance, half the screen width; currIndex is the tab the
	 * indicator currently sits under.
	 */
	int bmpW;
	int currIndex = 0;
	int pageSize = 10;
	int pageIndex = 1;
	/**
	 * type comes from the intent and is sent unchanged; intype selects the tab and starts on
	 * receive.
	 */
	int type, intype = 1;// 1收 2付
	Login userInfo;
	RelativeLayout rlFirstLoad;
	/**
	 * Per-tab caches of every row fetched since that tab's last page 1 response, used to restore a
	 * tab without a request.
	 */
	List<AccntByDate> mReceiveDate = new ArrayList<>();
	List<AccntByDate> mpayDate = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_reward_detail);
		init();
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			// If reading the saved login fails, userInfo stays null and getAccntByDate sends
			// nothing.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		Intent intent = getIntent();
		if (intent != null) {
			type = intent.getIntExtra("type", -1);
			datett = intent.getStringExtra("datett");
			payamt = intent.getStringExtra("payamt");
			gatamt = intent.getStringExtra("gatamt");
			datename = intent.getStringExtra("datename");
		}
		rlFirstLoad = (RelativeLayout) findViewById(R.id.first_load);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvReward = (TextView) findViewById(R.id.tv_reward);
		// The screen opens on the receive tab, so its total is shown first.
		tvReward.setText("¥" + gatamt);
		tvReceivePay = (TextView) findViewById(R.id.tv_receive_pay);
		tvTime.setText(datename);
		mAccntByDates = new ArrayList<>();
		reportRewardDeatilAdapt = new ReportRewardDeatilAdapt(mAccntByDates, this);
		lvListView = (XListView) findViewById(R.id.lv_list);
		lvListView.setAdapter(reportRewardDeatilAdapt);
		lvListView.setPullRefreshEnable(true);
		lvListView.setPullLoadEnable(true);
		lvListView.setXListViewListener(this);
		lvListView.setOnItemClickListener(this);
		bnReward = (Button) findViewById(R.id.bn_reward);
		bnReward.setOnClickListener(this);
		bnPay = (Button) findViewById(R.id.bn_pay);
		bnPay.setOnClickListener(this);
		ivIndicate = (ImageView) findViewById(R.id.iv_indicate);
		InitImageView();
		// The first load goes through onRefresh, so it starts after the two-second delay on page
		// 1.
		onRefresh();
	}

	private void getAccntByDate() {
		// Without a saved login no request is sent, so no listener runs to hide rlFirstLoad.
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new GetAccntByDateHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyid", userInfo.companyid);
			textFields.put("intype", intype);
			textFields.put("type", type);
			textFields.put("now", datett);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity requestEntity = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/GetAccntByDate", 1, textFields);
			apiCaller.call(requestEntity, this);
		}
	}

	private void InitImageView() {
		int screenW = CommonUtil.getScreenWidth(ReportRewrdDetailActivity.this);
		int height = CommonUtil.dip2px(ReportRewrdDetailActivity.this, 3.0F);
		// Example: on a 1080 px wide screen the bar is 540 px wide and 3 dp high, and it moves 540
		// px between tabs.
		bmpW = screenW / 2;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenW / 2, height);
		ivIndicate.setLayoutParams(lp);
	}

	/**
	 * 切换标签时移动指示条 0.收 1.支
	 * 
	 * @param index
	 */
	public void onPageSelected(int index) {
		// An animation is created only when the target tab differs from currIndex; tapping the
		// current tab leaves it null, so currIndex and the bar stay where they are.
		Animation animation = null;
		switch (index) {
		case 0:
			if (currIndex == 1) {
				animation = new TranslateAnimation(bmpW, 0, 0, 0);
			}
			break;
		case 1:
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, bmpW, 0, 0);
			}
			break;

		}
		if (animation != null) {
			currIndex = index;
			animation.setFillAfter(true);// true:图片停在动画结束位置
			animation.setDuration(300);
			ivIndicate.startAnimation(animation);
		}

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_reward:
			onPageSelected(0);
			changeFontColor(0);
			intype = 1;
			tvReceivePay.setText("收 :");
			tvReward.setText("¥" + gatamt);
			// A cached tab is restored locally; an empty cache, including one whose last fetch
			// returned no rows, triggers a refresh.
			if (mReceiveDate.size() > 0) {
				isNeedLoad(mReceiveDate);
			} else {
				onRefresh();
			}
			break;
		case R.id.bn_pay:
			intype = 2;
			onPageSelected(1);
			changeFontColor(1);
			tvReceivePay.setText("支 :");
			tvReward.setText("¥" + payamt);
			if (mpayDate.size() > 0) {
				isNeedLoad(mpayDate);
			} else {
				// Only the pay tab's first load swaps the list for the rlFirstLoad placeholder;
				// the matching response, success or failure, swaps them back.
				rlFirstLoad.setVisibility(View.VISIBLE);
				lvListView.setVisibility(View.GONE);
				onRefresh();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Restores a tab's cached rows and sets pageIndex to the number of full pages, so load-more
	 * continues from there. Example with pageSize 10: 25 cached rows give pageIndex 2 and
	 * remainder 5, so the list gets -2; 30 rows give pageIndex 3 and remainder 0, so it gets 10; 7
	 * rows give pageIndex 1 and -2.
	 */
	private void isNeedLoad(List<AccntByDate> mAccntByDatez) {
		mAccntByDates.clear();
		mAccntByDates.addAll(mAccntByDatez);
		if (mAccntByDatez.size() < pageSize) {
			pageIndex = 1;
		} else {
			pageIndex = mAccntByDatez.size() / pageSize;
		}
		int listSize = mAccntByDatez.size() % pageSize;
		if (listSize > 0 && listSize < pageSize) {
			lvListView.setResult(-2);
		} else if (listSize == 0) {
			lvListView.setResult(pageSize);
		}
		lvListView.stopLoadMore();
		reportRewardDeatilAdapt.notifyDataSetChanged();
	}

	private void changeFontColor(int i) {
		if (i == 0) {
			bnReward.setTextColor(getResources().getColor(R.color.blue_color));
			bnPay.setTextColor(getResources().getColor(R.color.hui_color));
		} else if (i == 1) {
			bnPay.setTextColor(getResources().getColor(R.color.blue_color));
			bnReward.setTextColor(getResources().getColor(R.color.hui_color));
		}
	}

	private void onLoad() {
		lvListView.stopRefresh();
	}

	@Override
	public void onRefresh() {
		lvListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resets to page 1 after two seconds; onLoad stops the refresh animation right
				// after the request is issued rather than from the listener.
				pageIndex = 1;
				getAccntByDate();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lvListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only a failure whose state is not -1 steps pageIndex back.
				pageIndex++;
				getAccntByDate();
				onLoad();
			}
		}, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ReportRewrdDetailActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ReportRewrdDetailActivity");
		MobclickAgent.onPause(this);
	}

	class GetAccntByDateHttpListener extends DefaultHttpCallback {

		/**
		 * Captures the tab active when the request was made and shadows the outer type field;
		 * comparing it with intype drops responses that arrive after a tab switch.
		 */
		final int type = intype;

		public GetAccntByDateHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			if (type != intype) {
				return;
			}
			rlFirstLoad.setVisibility(View.GONE);
			lvListView.setVisibility(View.VISIBLE);
			// The whole response body is parsed as the row array.
			List<AccntByDate> actAccntByDates = JsonUtil.toObjectList(result, AccntByDate.class);
			// An empty page skips setResult and stopLoadMore.
			if (actAccntByDates.size() > 0) {
				lvListView.setResult(actAccntByDates.size());
				lvListView.stopLoadMore();
			}
			// Page 1 replaces both the visible list and the current tab's cache; later pages
			// append to both.
			if (pageIndex == 1) {
				mAccntByDates.clear();
				if (intype == 1) {
					mReceiveDate.clear();
				} else if (intype == 2) {
					mpayDate.clear();
				}
			}
			if (intype == 1) {
				mReceiveDate.addAll(actAccntByDates);
			} else if (intype == 2) {
				mpayDate.addAll(actAccntByDates);
			}
			mAccntByDates.addAll(actAccntByDates);
			reportRewardDeatilAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			if (type != intype) {
				return;
			}
			rlFirstLoad.setVisibility(View.GONE);
			lvListView.setVisibility(View.VISIBLE);
			String state = JsonUtil.getJsonValueByKey(result, "state");
			// On state -1, page 1 empties the visible list and reports -1, while later pages keep
			// their rows and report -2; the tab cache and pageIndex are left unchanged. Other
			// states step pageIndex back and report -3.
			if (StringUtil.isSame(state, "-1")) {
				if (pageIndex == 1) {
					mAccntByDates.clear();
				}
				if (mAccntByDates != null && mAccntByDates.size() > 0) {
					lvListView.setResult(-2);
				} else {
					reportRewardDeatilAdapt.notifyDataSetChanged();
					lvListView.setResult(-1);
				}
			} else {
				if (pageIndex > 1) {
					pageIndex--;
				}
				lvListView.setResult(-3);
			}
			lvListView.stopLoadMore();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (mAccntByDates != null && mAccntByDates.size() > 0) {
			// List positions run one ahead of mAccntByDates indices, so position arg2 maps to
			// index arg2 - 1; intype then picks the detail screen, which gets the entry id under
			// IncomeID or PayID.
			AccntByDate actAccntByDate = mAccntByDates.get(arg2 - 1);
			if (intype == 1) {// 收入明细
				Intent intent = new Intent(ReportRewrdDetailActivity.this, IncomeDetailActivity.class);
				intent.putExtra("IncomeID", actAccntByDate.id);
				startActivity(intent);
			} else if (intype == 2) {// 支出明细
				Intent intent = new Intent(ReportRewrdDetailActivity.this, SpendingDetailActivity.class);
				intent.putExtra("PayID", actAccntByDate.id);
				startActivity(intent);
			}
		}
	}
}
