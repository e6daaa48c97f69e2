/*
 * Shows a merchant's payment history in a paged pull-to-refresh list, with a quick keyword search
 * and an advanced search dialog that filters by date range, keywords and handler. onRefresh and
 * onLoadMore each wait two seconds, then call getServerData or GetSeniorServer, which post form
 * fields with the current pageIndex. The inner callback classes parse the JSON reply into mList
 * and refresh the adapter. isSenior records which search mode is active, so loading more pages
 * repeats the same kind of request. A placeholder layout covers the list until the first
 * plain-search reply, success or failure, arrives.
 */
package com.dorratia.merchant.ui.mine;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.GetHandlerAdapter;
import com.dorratia.merchant.adapter.PayHistoryAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.GetPaymentByKey;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles clicks on the two search controls and the retry area itself, and also listens for the
 * list's refresh and load-more gestures.
 */
public class PayHistoryFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {
	View view;
	Login userInfo;
	/**
	 * Loading dialog shown only by the quick search; the plain-search callbacks dismiss it when it
	 * is set, and it stays null until the first quick search.
	 */
	Dialog dialog;
	XListView lv_record;
	RelativeLayout rl_content;
	RelativeLayout rlFirstLoad;
	RelativeLayout rlLoad;
	RelativeLayout rlClick;
	ImageView iv_search;
	EditText et_key;
	TextView iv_avand_search;
	/**
	 * Backing list shared with mAdapter: cleared when a new search starts or a page-1 reply
	 * arrives, and appended to for later pages.
	 */
	List<GetPaymentByKey> mList;
	PayHistoryAdapter mAdapter;
	/**
	 * Choices for the handler spinner in the advanced dialog, emptied and refetched each time the
	 * dialog opens.
	 */
	List<GetHandler> mListHandler = new ArrayList<GetHandler>();
	GetHandlerAdapter mHandlerAdapter;
	TextView et_StartTime;
	TextView et_EndTime;
	EditText et_keywords;
	/**
	 * 1 sends the next picked date to the start field and 2 to the end field; the two fields'
	 * click listeners set it just before opening the picker.
	 */
	int timeFlag;
	/**
	 * Advanced-search range as yyyy-MM-dd text; empty until the first OK in the dialog, after
	 * which the dialog reopens showing these values.
	 */
	String begindate;
	String enddate;
	String keywords;
	String handlerName;
	String handlerId;
	int pageIndex = 1;// 初始化当前页
	/**
	 * True after an advanced search is confirmed; onRefresh clears it, so pull-to-refresh always
	 * falls back to the plain keyword search.
	 */
	boolean isSenior;
	int pageSize = 10;
	/**
	 * Quick-search keyword sent as "key" by getServerData; null until the search icon is first
	 * tapped, and kept for later refreshes and pages.
	 */
	String keys;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_pay_history, null);
		init();
		return view;
	}

	/**
	 * A failure reading the saved login is only logged and leaves userInfo null, in which case
	 * getServerData sends nothing.
	 */
	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					getActivity());
			userInfo = (Login) preferencesUtils
					.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}

		rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) view.findViewById(R.id.rl_firstLoad);
		// Both views live inside the first-load placeholder: rlLoad is the loading state and
		// rlClick the tap-to-retry state used when offline.
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		// The list stays hidden behind the placeholder until a plain-search callback swaps them.
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		iv_search = (ImageView) view.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		et_key = (EditText) view.findViewById(R.id.et_key);
		iv_avand_search = (TextView) view.findViewById(R.id.iv_avand_search);
		iv_avand_search.setOnClickListener(this);
		lv_record = (XListView) view.findViewById(R.id.lv_record);
		mList = new ArrayList<GetPaymentByKey>();
		mAdapter = new PayHistoryAdapter(getActivity(), mList);
		lv_record.setAdapter(mAdapter);
		lv_record.setPullRefreshEnable(true);
		lv_record.setPullLoadEnable(true);
		lv_record.setXListViewListener(this);
		// Starts the first load; the request itself goes out two seconds later.
		onRefresh();
		lv_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the clicked position to mList index position - 1, so position 1 opens the
				// first payment, whose id reaches PayDetailActivity as "itemID".
				String itemID = mList.get(position -1).id;
				Intent intent = new Intent(getActivity(),PayDetailActivity.class);
				intent.putExtra("itemID", itemID);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// Clears the visible rows at once; onRefresh then resets to page 1 and plain mode so the
		// reply replaces, not appends.
		case R.id.iv_search:
			keys = et_key.getText().toString();
			dialog = DialogUtil.createLoadingDialog(getActivity(), "请稍后.......");
			dialog.show();
			mList.clear();
			mAdapter.notifyDataSetChanged();
			onRefresh();
			break;
		case R.id.iv_avand_search:
			AvandSearch();
			break;
		// Retry after an offline first load: switch the placeholder back to its loading state and
		// request again.
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		}
	}

	/**
	 * Offline, it shows the retry view and dismisses any quick-search dialog; online, it posts
	 * only when a login with a non-empty id was loaded.
	 */
	private void getServerData() {
		if (ConnectivityUtil.isOnline(getActivity()) != true) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
			if (dialog != null) {
				dialog.dismiss();
			}
		} else if (userInfo != null && !StringUtil.isSame(userInfo.id, "")) {
			
			ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(
					getActivity()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyID", userInfo.companyid);
			textFields.put("key", keys);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity(
					"http://api.merchant-service.example:10000/CommercialService.asmx/GetPaymentByKey",
					1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	/**
	 * The handler list is fetched before the spinner adapter below is built; the callback fills
	 * mListHandler and notifies that adapter when the reply arrives.
	 */
	private void AvandSearch() {
		mListHandler.clear();
		GetHandlers();
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.avand_search_dialog, null);
		RelativeLayout rlIncomeType = (RelativeLayout) view
				.findViewById(R.id.rl_income_type);
		// The shared dialog layout's income-type and type rows are hidden; this screen filters
		// only by dates, keywords and handler.
		rlIncomeType.setVisibility(View.GONE);
		RelativeLayout rlType = (RelativeLayout) view.findViewById(R.id.rl_type);
		rlType.setVisibility(View.GONE);
		final Button bnCancle = (Button) view.findViewById(R.id.bn_cancle);
		final Button bn_ok = (Button) view.findViewById(R.id.bn_ok);
		et_StartTime = (TextView) view.findViewById(R.id.et_start_time);
		et_EndTime = (TextView) view.findViewById(R.id.et_end_time);
		et_keywords = (EditText) view.findViewById(R.id.et_keywords);
		// Defaults the range to today back to three months earlier. Calendar.MONTH is zero-based,
		// hence the +1, and add() clamps the day, so three months before the 31st of a month lands
		// on the last day of the shorter month.
		if (StringUtil.isEmpty(begindate)) {
			Calendar endCalendar = Calendar.getInstance(Locale.CHINA);
			Calendar startCalendar = Calendar.getInstance(Locale.CHINA);
			startCalendar.add(Calendar.MONTH, -3);
			et_EndTime.setText(endCalendar.get(Calendar.YEAR)
					+ "-"
					+ changeTime(endCalendar.get(Calendar.MONTH) + 1)
					+ "-"
					+ changeTime(endCalendar.get(Calendar.DATE)));
			et_StartTime.setText(startCalendar.get(Calendar.YEAR)
					+ "-"
					+ changeTime(startCalendar.get(Calendar.MONTH) + 1)
					+ "-"
					+ changeTime(startCalendar.get(Calendar.DATE)));
		} else {
			et_StartTime.setText(begindate);
			et_EndTime.setText(enddate);
		}
		// This local dialog shadows the field, so the plain-search callbacks never dismiss it; the
		// buttons below close it directly.
		final Dialog dialog = new Dialog(getActivity(), R.style.alertView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystyle);
		dialog.show();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		et_StartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				timeFlag = 1;
				showDateDialog();
			}
		});
		et_EndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				timeFlag = 2;
				showDateDialog();
			}
		});
		bnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Confirming captures the filters, clears the list and restarts at page 1 in advanced
		// mode, so later load-more calls repeat GetSeniorServer.
		bn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				keywords = et_keywords.getText().toString();
				begindate = et_StartTime.getText().toString();
				enddate = et_EndTime.getText().toString();
				mList.clear();
				mAdapter.notifyDataSetChanged();
				pageIndex = 1;
				isSenior = true;
				GetSeniorServer();
			}
		});
		Spinner sp_handler = (Spinner) view.findViewById(R.id.sp_handler);
		mHandlerAdapter = new GetHandlerAdapter(getActivity(), mListHandler);
		sp_handler.setAdapter(mHandlerAdapter);
		// Selecting an entry stores its id and name for the next advanced request; until a
		// selection is reported they keep their previous values, null at first.
		sp_handler.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				GetHandler mHandler = mListHandler.get(position);
				handlerId = mHandler.id;
				handlerName = mHandler.name;

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	/**
	 * Sends every advanced filter with the current page; SeniorServerHttpListener shows its own
	 * loading dialog and appends or replaces rows by pageIndex.
	 */
	private void GetSeniorServer() {
		ApiCaller apiCaller = new ApiCaller(new SeniorServerHttpListener(
				getActivity()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("companyID", userInfo.companyid);
		textFields.put("key", keywords);
		textFields.put("dtStart", begindate);
		textFields.put("dtEnd", enddate);
		textFields.put("handlerName", handlerName);
		textFields.put("handlerid", handlerId);
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		RequestEntity entity = new RequestEntity(
				"http://api.merchant-service.example:10000/CommercialService.asmx/GetPaymentBySenior",
				1, textFields);
		apiCaller.call(entity, getActivity());

	}

	/**
	 * Requests the company's handlers; GetHandlerHttpcallback appends the reply to mListHandler.
	 */
	private void GetHandlers() {
		ApiCaller apiCaller = new ApiCaller(new GetHandlerHttpcallback(
				getActivity()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("companyId", userInfo.companyid);
		RequestEntity entity = new RequestEntity(
				"http://api.merchant-service.example:10000/CommercialService.asmx/GetHandler",
				1, textFields);
		apiCaller.call(entity, getActivity());
	}

	/**
	 * Pads to two digits for the date text: 3 becomes "03", 12 stays "12"; used for both month and
	 * day.
	 */
	private String changeTime(int endMonth) {
		String endMonthStr;
		if (endMonth < 10) {
			endMonthStr = "0" + endMonth;
		} else {
			endMonthStr = endMonth + "";
		}
		return endMonthStr;
	}

	/**
	 * The picker always opens on today, whatever the field holds, and its maximum is the current
	 * time so future dates cannot be picked.
	 */
	private void showDateDialog() {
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
	 * Writes the picked date into the field chosen by timeFlag; monthOfYear is zero-based, so
	 * monthOfYear 0 and day 5 give "-01-05" after the year.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String monthStr;
			String dayStr;
			if (timeFlag == 1) {
				if (monthOfYear + 1 < 10) {
					monthStr = "0" + (monthOfYear + 1);
				} else {
					monthStr = (monthOfYear + 1) + "";
				}
				if (dayOfMonth < 10) {
					dayStr = "0" + (dayOfMonth);
				} else {
					dayStr = (dayOfMonth) + "";
				}
				et_StartTime
						.setText(year + "-" + monthStr + "-" + dayStr + "");
			} else if (timeFlag == 2) {
				if (monthOfYear + 1 < 10) {
					monthStr = "0" + (monthOfYear + 1);
				} else {
					monthStr = (monthOfYear + 1) + "";
				}
				if (dayOfMonth < 10) {
					dayStr = "0" + (dayOfMonth);
				} else {
					dayStr = (dayOfMonth) + "";
				}
				et_EndTime.setText(year + "-" + monthStr + "-" + dayStr + "");
			}
		}

	};

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// Stops only the refresh header; the load-more footer is stopped by the callbacks or by
		// the offline check in onLoadMore.
		lv_record.stopRefresh();
	}

	/**
	 * The isAdded check skips the work if the fragment was detached during the two-second delay,
	 * when getActivity would no longer be usable.
	 */
	@Override
	public void onRefresh() {
		lv_record.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				pageIndex = 1;
				isSenior = false;
				getServerData();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Offline, it only stops the footer and leaves pageIndex unchanged; otherwise it advances
	 * pageIndex first, so the reply is appended rather than replacing page 1.
	 */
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
				pageIndex++;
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
	 * An empty or unparsable handler list leaves the spinner unchanged.
	 */
	class GetHandlerHttpcallback extends DefaultHttpCallback {

		public GetHandlerHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			
			List<GetHandler> list = JsonUtil.toObjectList(result,
					GetHandler.class);
			if (list != null && list.size() > 0) {
				mListHandler.addAll(list);
				mHandlerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Owns a separate loading dialog, shown in onRequestPrepared and dismissed in both outcomes,
	 * independent of the fragment's quick-search dialog.
	 */
	class SeniorServerHttpListener extends DefaultHttpCallback {
		Dialog dialog = null;

		public SeniorServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = DialogUtil
					.createLoadingDialog(PayHistoryFragment.this.getActivity(), "请稍后.......");
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			dialog.dismiss();
			List<GetPaymentByKey> list = JsonUtil.toObjectList(result,
					GetPaymentByKey.class);
			// Reports the row count and stops the footer only for a non-empty page; an empty page
			// adds nothing.
			if (list.size() > 0) {
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			if(pageIndex == 1){
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			// A state of "-1" is reported to the list with a different code depending on whether
			// rows are already shown; other failures only stop the footer.
			if (StringUtil.isSame(
					JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
				if (mList != null && mList.size() > 0) {
					lv_record.setResult(-2);
				} else {
					mAdapter.notifyDataSetChanged();
					lv_record.setResult(-1);
				}
			}
			lv_record.stopLoadMore();
		}

	}

	/**
	 * Besides filling the list, both outcomes reveal the content and hide the first-load
	 * placeholder, and dismiss the quick-search dialog if one exists.
	 */
	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			if (PayHistoryFragment.this.dialog != null) {
				PayHistoryFragment.this.dialog.dismiss();
			}
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			List<GetPaymentByKey> list = JsonUtil.toObjectList(result,
					GetPaymentByKey.class);
			if (list.size() > 0) {
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			if(pageIndex == 1){
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			if (PayHistoryFragment.this.dialog != null) {
				PayHistoryFragment.this.dialog.dismiss();
			}
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			if (StringUtil.isSame(
					JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
				if (mList != null && mList.size() > 0) {
					lv_record.setResult(-2);
				} else {
					mAdapter.notifyDataSetChanged();
					lv_record.setResult(-1);
				}
			}
			lv_record.stopLoadMore();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported under the same name in onResume and onPause, so each
		// visible period is paired.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
