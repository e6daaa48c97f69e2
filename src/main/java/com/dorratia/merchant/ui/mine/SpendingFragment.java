/*
 * Shows a paged, pull-to-refresh list of the logged-in company's spending records and lets the
 * user filter it by a simple keyword or through an advanced dialog with a date range, a settlement
 * option, a handler and an income/expense type. Refresh and load-more both run a runnable delayed
 * by 2 seconds, which picks the keyword or advanced endpoint by isSenior and sends the shared
 * pageIndex. The inner callbacks replace mList when pageIndex is 1 and append to it otherwise. The
 * advanced dialog refetches the handler and type spinner lists each time it opens, and its chosen
 * filters stay in fields that later pages reuse.
 */
package com.dorratia.merchant.ui.mine;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.GetAccTypeAdapter;
import com.dorratia.merchant.adapter.GetHandlerAdapter;
import com.dorratia.merchant.adapter.SettlementAdapter;
import com.dorratia.merchant.adapter.SpendHistoryAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetAccPayByKey;
import com.dorratia.merchant.model.GetAccType;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.dorratia.merchant.util.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpendingFragment extends Fragment implements OnClickListener,
		IXListViewListener {

	View view;
	EditText et_key;
	XListView lv_record;
	SpendHistoryAdapter mAdapter;
	List<GetAccPayByKey> mList;
	RelativeLayout rl_content, rlFirstLoad, rlLoad, rlClick;
	Login userInfo;
	Dialog dialog;
	GetHandlerAdapter mHandlerAdapter;
	/**
	 * Settlement option sent as paymentsID: spinner position 0 gives 0 and position 1 gives 1; it
	 * stays 0 until a selection is made.
	 */
	int paymentsID;
	/**
	 * keys holds the simple-search text; keywords, begindate, enddate and the handler/type values
	 * hold the advanced filters and survive between dialog openings, so a reopened dialog shows
	 * the last chosen dates.
	 */
	String keys, keywords, handlerName, handlerid, typeid, begindate, enddate;
	TextView et_StartTime, et_EndTime;
	SettlementAdapter mSettlementAdapter;
	List<GetHandler> mListHandler = new ArrayList<GetHandler>();
	List<GetAccType> mListType = new ArrayList<GetAccType>();
	GetAccTypeAdapter mTypeAdapter;
	EditText et_keywords;
	/**
	 * pageIndex is shared by both endpoints and read by the response callbacks when they run, so
	 * it must already match the page that was requested; pageSize is fixed at 10 rows.
	 */
	int pageIndex = 1, pageSize = 10;
	List<String> settlementList = new ArrayList<String>();
	/**
	 * Chooses the endpoint for refresh and load-more: true after the advanced dialog's OK, false
	 * after a simple search.
	 */
	boolean isSenior;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_spending_history, null);
		init();
		return view;
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					getActivity());
			// If reading the saved login fails, userInfo stays null and every request method below
			// sends nothing.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) view.findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		// Content stays hidden behind the first-load panel until a response callback swaps the
		// two.
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		et_key = (EditText) view.findViewById(R.id.et_key);
		ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		TextView iv_avand_search = (TextView) view
				.findViewById(R.id.iv_avand_search);
		iv_avand_search.setOnClickListener(this);
		lv_record = (XListView) view.findViewById(R.id.lv_record);
		mList = new ArrayList<GetAccPayByKey>();
		mAdapter = new SpendHistoryAdapter(getActivity(), mList);
		lv_record.setAdapter(mAdapter);
		lv_record.setPullRefreshEnable(true);
		lv_record.setPullLoadEnable(true);
		lv_record.setXListViewListener(this);
		// Schedules the first load; onResume also fetches page 1 directly, so the first display
		// can issue two requests.
		onRefresh();
		lv_record.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getActivity(),
								SpendingDetailActivity.class);
						// Subtracts one from the row position, so row 1 maps to mList index 0; the
						// index math assumes one row ahead of the data.
						intent.putExtra("PayID", mList.get(position - 1).id);
						startActivity(intent);

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search:
			// The loading dialog goes into the field so that ServerHttpListener, or the offline
			// branch of getServerData, can dismiss it.
			dialog = DialogUtil.createLoadingDialog(getActivity(), "请稍后.......");
			dialog.show();
			// Empties the visible rows at once, before the delayed refresh fetches page 1 with the
			// new keys.
			mList.clear();
			mAdapter.notifyDataSetChanged();
			keys = et_key.getText().toString();
			isSenior = false;
			onRefresh();
			break;
		case R.id.iv_avand_search:
			AvandSearch();
			break;
		// Retry panel: swaps the retry view for the loading view and tries again.
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取服务器列表数据
	 */
	private void getServerData() {
		// Offline: shows the retry view, stops the load-more footer and dismisses any search
		// dialog; no request is sent.
		if (!ConnectivityUtil.isOnline(getActivity())) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
			lv_record.stopLoadMore();
			if (dialog != null) {
				dialog.dismiss();
			}
		} else {
			if (userInfo != null) {
				ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(
						getActivity()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("companyID", userInfo.companyid);
				textFields.put("key", keys);
				textFields.put("pageSize", pageSize);
				textFields.put("pageIndex", pageIndex);
				RequestEntity entity = new RequestEntity(
						"http://api.merchant-service.example:10000/CommercialService.asmx/GetAccPayByKey",
						1, textFields);
				apiCaller.call(entity, getActivity());
			}
		}
	}

	private void AvandSearch() {
		// The two settlement options are rebuilt each time, and their order must match the
		// position-to-paymentsID mapping in the spinner listener below.
		settlementList.clear();
		settlementList.add("现金");
		settlementList.add("挂账");
		mListHandler.clear();
		// Both lists are cleared and refetched on every opening; the responses append into them
		// and notify the adapters that are created further down in this method.
		GetHandlers();
		mListType.clear();
		GetAccType();
		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.avand_search_dialog, null);
		Button bnCancle = (Button) dialogView.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) dialogView.findViewById(R.id.bn_ok);
		et_StartTime = (TextView) dialogView.findViewById(R.id.et_start_time);
		et_EndTime = (TextView) dialogView.findViewById(R.id.et_end_time);
		et_keywords = (EditText) dialogView.findViewById(R.id.et_keywords);
		// With no saved range the dialog defaults to the last three months: the end is today and
		// the start is today minus three calendar months, both as year-MM-dd. Calendar.MONTH is
		// zero-based, so January's 0 becomes 1, which changeTime pads to 01.
		if (StringUtil.isEmpty(begindate)) {
			Calendar endCalendar = Calendar.getInstance(Locale.CHINA);
			Calendar startCalendar = Calendar.getInstance(Locale.CHINA);
			startCalendar.add(Calendar.MONTH, -3);
			et_EndTime.setText(endCalendar.get(Calendar.YEAR) + "-"
					+ changeTime(endCalendar.get(Calendar.MONTH) + 1) + "-"
					+ changeTime(endCalendar.get(Calendar.DAY_OF_MONTH)));
			et_StartTime
					.setText(startCalendar.get(Calendar.YEAR)
							+ "-"
							+ changeTime(startCalendar.get(Calendar.MONTH) + 1)
							+ "-"
							+ changeTime(startCalendar.get(Calendar.DAY_OF_MONTH)));
		} else {
			et_StartTime.setText(begindate);
			et_EndTime.setText(enddate);
		}

		// Local dialog, separate from the field used for the loading indicator.
		final Dialog dialog = new Dialog(getActivity(), R.style.alertView);
		Spinner sp = (Spinner) dialogView.findViewById(R.id.sp);
		mSettlementAdapter = new SettlementAdapter(getActivity(),
				settlementList);
		sp.setAdapter(mSettlementAdapter);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystyle);
		// The window is shown first and its content view is set after.
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		et_StartTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// timeFlag tells the shared dateListener which field to fill: 1 for the start, 2
				// for the end.
				timeFlag = 1;
				showDateDialog();

			}
		});

		et_EndTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				timeFlag = 2;
				showDateDialog();

			}
		});
		bnCancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		bn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the dialog inputs into fields so that load-more pages reuse the same
				// filters, then restarts at page 1 and queries at once, without the 2-second delay
				// used by refresh.
				keywords = et_keywords.getText().toString();
				begindate = et_StartTime.getText().toString();
				enddate = et_EndTime.getText().toString();
				mList.clear();
				mAdapter.notifyDataSetChanged();
				pageIndex = 1;
				isSenior = true;
				dialog.dismiss();
				GetSeniorServer();
			}
		});
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					paymentsID = 0;
					break;
				case 1:
					paymentsID = 1;
					break;
				default:
					break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		Spinner sp_handler = (Spinner) dialogView.findViewById(R.id.sp_handler);
		mHandlerAdapter = new GetHandlerAdapter(getActivity(), mListHandler);
		sp_handler.setAdapter(mHandlerAdapter);
		sp_handler.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores both the name and the id of the chosen handler; GetSeniorServer sends
				// both.
				GetHandler mHandler = mListHandler.get(position);
				handlerName = mHandler.name;
				handlerid = mHandler.id;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		Spinner sp_income = (Spinner) dialogView.findViewById(R.id.sp_income);
		mTypeAdapter = new GetAccTypeAdapter(getActivity(), mListType);
		sp_income.setAdapter(mTypeAdapter);
		sp_income
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						GetAccType mAccType = mListType.get(position);
						typeid = mAccType.id;

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

	}

	/**
	 * Fetches the company's handlers into mListHandler; does nothing when userInfo is null.
	 */
	private void GetHandlers() {
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new GetHandlerHttpcallback(
					getActivity()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyId", userInfo.companyid);
			RequestEntity entity = new RequestEntity(
					"http://api.merchant-service.example:10000/CommercialService.asmx/GetHandler",
					1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	private void GetAccType() {
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new GetAccTypeHttpcallback(
					getActivity()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyId", userInfo.companyid);
			textFields.put("typeid", 0);
			RequestEntity entity = new RequestEntity(
					"http://api.merchant-service.example:10000/CommercialService.asmx/GetAccType",
					1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	/**
	 * Advanced query that sends every filter plus paging. Its only guard is userInfo, with no
	 * connectivity check, and SeniorServerHttpListener shows its own loading dialog.
	 */
	private void GetSeniorServer() {
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new SeniorServerHttpListener(
					getActivity()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyID", userInfo.companyid);
			textFields.put("key", keywords);
			textFields.put("dtStart", begindate);
			textFields.put("dtEnd", enddate);
			textFields.put("paymentsID", paymentsID);
			textFields.put("handlerid", handlerid);
			textFields.put("handlerName", handlerName);
			textFields.put("typeid", typeid);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity(
					"http://api.merchant-service.example:10000/CommercialService.asmx/GetAccPayBySenior",
					1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	/**
	 * 将月份或日期补零为两位
	 * 
	 * @param endMonth
	 */
	private String changeTime(int endMonth) {
		String endMonthStr;
		// Pads single digits: 7 becomes "07", while 12 stays "12".
		if (endMonth < 10) {
			endMonthStr = "0" + endMonth;
		} else {
			endMonthStr = endMonth + "";
		}
		return endMonthStr;
	}

	/**
	 * 弹出日期选择框，最大日期为当前时间
	 */
	private void showDateDialog() {
		// The picker always opens on today, not on the date already in the field, and setMaxDate
		// blocks future dates.
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog d = new DatePickerDialog(getActivity(), dateListener,
				dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH));
		DatePicker dp = d.getDatePicker();
		dp.setMaxDate(System.currentTimeMillis());
		d.show();
	}

	/**
	 * Set to 1 or 2 just before showDateDialog; any other value makes onDateSet write nothing.
	 */
	int timeFlag;
	OnDateSetListener dateListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String monthStr;
			String dayStr;
			if (timeFlag == 1) {
				// Same padding as changeTime: monthOfYear is zero-based, so 8 becomes 9 and then
				// "09".
				if (monthOfYear + 1 < 10) {
					monthStr = "0" + (monthOfYear + 1);
				} else {
					monthStr = (monthOfYear + 1) + "";
				}
				if (dayOfMonth < 10) {
					dayStr = "0" + dayOfMonth;
				} else {
					dayStr = dayOfMonth + "";
				}
				et_StartTime.setText(year + "-" + monthStr + "-" + dayStr);
			} else if (timeFlag == 2) {
				if (monthOfYear + 1 < 10) {
					monthStr = "0" + (monthOfYear + 1);
				} else {
					monthStr = (monthOfYear + 1) + "";
				}
				if (dayOfMonth < 10) {
					dayStr = "0" + dayOfMonth;
				} else {
					dayStr = dayOfMonth + "";
				}
				et_EndTime.setText(year + "-" + monthStr + "-" + dayStr);
			}

		}
	};

	/**
	 * Only stops the refresh header; it runs right after the request is sent, not when the
	 * response arrives.
	 */
	private void onLoad() {
		lv_record.stopRefresh();

	}

	@Override
	public void onRefresh() {
		// 设置刷新执行任务
		lv_record.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The runnable fires 2 seconds later, when the fragment may be detached and
				// getActivity null, so it returns early.
				if (!isAdded()) {
					return;
				}
				// Refresh always restarts at page 1, so the callback replaces mList instead of
				// appending.
				pageIndex = 1;
				if (isSenior) {
					GetSeniorServer();
				} else {
					getServerData();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lv_record.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				if (!ConnectivityUtil.isOnline(getActivity())) {
					lv_record.stopLoadMore();
					return;
				}
				// Advances before the request: after page 1, load-more asks for page 2 (rows 11 to
				// 20 with pageSize 10), and the callback appends them. A failed page leaves
				// pageIndex advanced.
				pageIndex = pageIndex + 1;
				if (isSenior) {
					GetSeniorServer();
				} else {
					getServerData();
				}
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 消费记录
	 */
	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);

		}

		@Override
		public void onResponseSuccess(String result) {
			// Dismisses the loading dialog from a simple search, if one was opened.
			if (dialog != null) {
				dialog.dismiss();
			}
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			List<GetAccPayByKey> list = JsonUtil.toObjectList(result,
					GetAccPayByKey.class);
			// A non-empty page reports its size to the list view and ends the load-more state; an
			// empty page skips both calls.
			if (list.size() > 0) {
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			// pageIndex is read now, not when the request was made: page 1 replaces the rows and
			// later pages append.
			if (pageIndex == 1) {
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			// A state of "-1" counts as no more data: setResult gets -2 when rows are already
			// shown and -1 when the list is empty.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(state, "-1")) {// 加载最后一页
				if (mList != null && mList.size() > 0) {
					lv_record.setResult(-2);
				} else {// 原list就为空
					mAdapter.notifyDataSetChanged();
					// 显示无数据提示
					lv_record.setResult(-1);
				}
			}
			lv_record.stopLoadMore();

		}
	}

	/**
	 * 消费高级记录
	 */
	class SeniorServerHttpListener extends DefaultHttpCallback {
		public SeniorServerHttpListener(Context context) {
			super(context);
		}

		/**
		 * Per-request loading dialog that shadows the fragment's field; it is created in
		 * onRequestPrepared, which must run before either response method or dismiss is called on
		 * null.
		 */
		Dialog dialog = null;

		@Override
		public void onRequestPrepared() {
			dialog = DialogUtil.createLoadingDialog(getActivity(), "请稍后...");
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			dialog.dismiss();
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			List<GetAccPayByKey> list = JsonUtil.toObjectList(result,
					GetAccPayByKey.class);
			if (list.size() > 0) {
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			if (pageIndex == 1) {
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			// Unlike ServerHttpListener's failure path, this leaves the content and first-load
			// panels as they are.
			dialog.dismiss();
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(state, "-1")) {// 加载最后一页
				if (mList != null && mList.size() > 0) {
					lv_record.setResult(-2);
				} else {// 原list就为空
					mAdapter.notifyDataSetChanged();
					// 显示无数据提示
					lv_record.setResult(-1);
				}
			}
			lv_record.stopLoadMore();

		}
	}

	/**
	 * 经办人
	 */
	class GetHandlerHttpcallback extends DefaultHttpCallback {
		public GetHandlerHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<GetHandler> list = JsonUtil.toObjectList(result,
					GetHandler.class);
			// Null or empty results leave the spinner list unchanged.
			if (list != null && list.size() > 0) {
				mListHandler.addAll(list);
				mHandlerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 收支类型
	 */
	class GetAccTypeHttpcallback extends DefaultHttpCallback {
		public GetAccTypeHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<GetAccType> list = JsonUtil.toObjectList(result,
					GetAccType.class);
			if (list != null && list.size() > 0) {
				mListType.addAll(list);
				mTypeAdapter.notifyDataSetChanged();

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the fragment reloads page 1 through the keyword endpoint with the current
		// keys, even when isSenior is true.
		pageIndex = 1;
		getServerData();
		// Umeng page tracking, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
