/*
 * Shows a paged list of payment-receipt records for the logged-in user's company, loaded from two
 * server searches: a plain keyword search and an advanced search by date range, keywords and
 * handler. Refresh, keyword search and reload all go through onRefresh, which resets to page 1 of
 * the plain search after a 2 second delay. Load-more raises pageIndex and repeats whichever search
 * isSenior marks as current. Both searches share mList, pageIndex and pageSize, and their
 * callbacks clear mList only for page 1 and append otherwise. The company id comes from a Login
 * object read from preferences in init, and no search request is sent while it is null.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.GetHandlerAdapter;
import com.dorratia.merchant.adapter.ReceiveHistoryAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetGatheringByKey;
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

/**
 * Serves as the click listener for the search icon, the advanced-search link and the reload panel,
 * and as the XListView's pull-down refresh and load-more listener.
 */
public class ReceiverHistoryFragment extends Fragment implements
		OnClickListener, IXListViewListener {
	XListView lv_record;
	ImageView iv_search;
	EditText et_key;
	TextView iv_avand_search;
	ReceiveHistoryAdapter mAdapter;
	List<GetGatheringByKey> mList;
	Login userInfo;
	Dialog dialog;
	RelativeLayout rlFirstLoad, rl_content;
	RelativeLayout rlLoad;
	RelativeLayout rlClick;
	/**
	 * Keyword for the plain search, read from et_key only when the search icon is tapped and sent
	 * as is, so it is null before the first tap.
	 */
	String keys;
	/**
	 * pageIndex is 1-based: refresh and advanced-search submit set it to 1, and each load-more
	 * raises it by one.
	 */
	int pageSize = 10;
	int pageIndex = 1;
	/**
	 * Set to true by an advanced-search submit so load-more fetches the next advanced page;
	 * onRefresh sets it back to false.
	 */
	boolean isSenior;
	View view;
	/** 高级搜索 **/
	TextView et_StartTime;
	TextView et_EndTime;
	EditText et_keywords;
	/**
	 * These criteria are kept across dialog openings; an empty begindate is how AvandSearch
	 * decides to prefill a default range.
	 */
	String keywords;
	String begindate;
	String enddate;
	String handlerName;
	String handlerid;
	/**
	 * 1 sends the picked date to the start field and 2 to the end field; set by whichever field
	 * was tapped.
	 */
	int timeFlag;
	GetHandlerAdapter mHandlerAdapter;
	/**
	 * Shared with the spinner adapter, so handler responses appended here show up in the spinner
	 * after notifyDataSetChanged.
	 */
	List<GetHandler> mListHandler = new ArrayList<GetHandler>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_receive_history, null);
		init();
		return view;
	}

	/**
	 * Reads the saved login, wires views and listeners, hides the content behind the first-load
	 * panel and starts the first fetch.
	 */
	private void init() {
		// A failure reading the login is only logged; userInfo then stays null, so getServerData
		// sends nothing and the first-load panel stays up.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					getActivity());
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) view.findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		// Content stays hidden until the plain-search callback swaps it in on success or failure.
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		et_key = (EditText) view.findViewById(R.id.et_key);
		iv_search = (ImageView) view.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		iv_avand_search = (TextView) view.findViewById(R.id.iv_avand_search);
		iv_avand_search.setOnClickListener(this);
		lv_record = (XListView) view.findViewById(R.id.lv_record);
		mList = new ArrayList<GetGatheringByKey>();
		mAdapter = new ReceiveHistoryAdapter(getActivity(), mList);
		lv_record.setAdapter(mAdapter);
		lv_record.setPullRefreshEnable(true);
		lv_record.setPullLoadEnable(true);
		lv_record.setXListViewListener(this);

		// Starts the first fetch, which runs 2 seconds later through the delayed Runnable in
		// onRefresh.
		onRefresh();

		lv_record.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The position is shifted by one before indexing mList, so the row at position 1
				// opens mList.get(0); that record's id goes to the detail screen as the itemID
				// extra.
				String itemID = mList.get(position - 1).id;
				Intent intent = new Intent(getActivity(),
						ReceiveDetailActivity.class);
				intent.putExtra("itemID", itemID);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search:// 搜索
			// Stores the keyword, shows a loading dialog in the shared field that the plain-search
			// callback dismisses, and empties the list before the refresh fills it again.
			keys = et_key.getText().toString();
			dialog = DialogUtil.createLoadingDialog(getActivity(), "请稍后.......");
			dialog.show();
			mList.clear();
			mAdapter.notifyDataSetChanged();
			onRefresh();
			break;
		case R.id.iv_avand_search: // 高级搜索弹层
			AvandSearch();
			break;
		case R.id.rl_click:// 重新加载
			// Swaps the retry prompt for the loading indicator, the reverse of what getServerData
			// does when offline.
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * 功能描述：获取服务器端数据
	 * 
	 */
	private void getServerData() {
		// Offline, the first-load panel shows its retry prompt and any loading dialog is closed
		// without making a request.
		if (!ConnectivityUtil.isOnline(getActivity())) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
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
				// The same method serves refresh with page 1 and plain load-more with page 2 and
				// up, since it sends whatever pageIndex currently holds.
				textFields.put("pageIndex", pageIndex);
				RequestEntity entity = new RequestEntity(
						"http://merchant-api.example:10000/CommercialService.asmx/GetGatheringByKey",
						1, textFields);
				apiCaller.call(entity, getActivity());
			}
		}

	}

	/*********************** 高级搜索 ********************/
	// 订单高级搜索
	private void AvandSearch() {
		// The handler list is emptied and requested again on each opening; the response appends
		// into mListHandler and notifies mHandlerAdapter, which this method creates further down.
		mListHandler.clear();
		GetHandlers();
		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.avand_search_dialog, null);
		RelativeLayout rl_income_type = (RelativeLayout) dialogView
				.findViewById(R.id.rl_income_type);
		rl_income_type.setVisibility(View.GONE);
		RelativeLayout rl_type = (RelativeLayout) dialogView
				.findViewById(R.id.rl_type);
		rl_type.setVisibility(View.GONE);
		Button bnCancle = (Button) dialogView.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) dialogView.findViewById(R.id.bn_ok);
		et_StartTime = (TextView) dialogView.findViewById(R.id.et_start_time);
		et_EndTime = (TextView) dialogView.findViewById(R.id.et_end_time);
		et_keywords = (EditText) dialogView.findViewById(R.id.et_keywords);
		// With no earlier advanced search, the range defaults to three months back through today.
		// Calendar.MONTH is zero-based, hence the +1, and changeTime pads to two digits, so month
		// index 8 is written as "09".
		if (StringUtil.isEmpty(begindate)) {
			Calendar endCalendar = Calendar.getInstance(Locale.CHINA);
			Calendar startCalendar = Calendar.getInstance(Locale.CHINA);
			startCalendar.add(Calendar.MONTH, -3);
			et_EndTime.setText(new StringBuilder()
					.append(endCalendar.get(Calendar.YEAR)).append("-")
					.append(changeTime(endCalendar.get(Calendar.MONTH) + 1))
					.append("-")
					.append(changeTime(endCalendar.get(Calendar.DAY_OF_MONTH)))
					.toString());
			et_StartTime.setText(new StringBuilder()
					.append(startCalendar.get(Calendar.YEAR)).append("-")
					.append(changeTime(startCalendar.get(Calendar.MONTH) + 1))
					.append("-")
					.append(changeTime(startCalendar.get(Calendar.DAY_OF_MONTH)))
					.toString());
		} else {
			// Otherwise the range from the last submitted advanced search is shown again.
			et_StartTime.setText(begindate);
			et_EndTime.setText(enddate);
		}
		// This local dialog shadows the field of the same name, so the plain-search loading dialog
		// is left alone here.
		final Dialog dialog = new Dialog(getActivity(), R.style.alertView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystyle);
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);

		// 更改时间
		et_StartTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
		// 取消和确定按钮
		bnCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		bn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submitting copies the dialog's values into the fields, clears the list and
				// starts advanced mode at page 1; handlerid and handlerName keep the spinner's
				// last selection and stay null if nothing was selected.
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
		Spinner sp_handler = (Spinner) dialogView.findViewById(R.id.sp_handler);
		mHandlerAdapter = new GetHandlerAdapter(getActivity(), mListHandler);
		sp_handler.setAdapter(mHandlerAdapter);
		sp_handler.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mListHandler directly because the spinner adapter is built
				// on that same list.
				GetHandler mGetHandler = mListHandler.get(position);
				handlerid = mGetHandler.id;
				handlerName = mGetHandler.name;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Unlike getServerData, this does not check connectivity; its callback shows and dismisses its
	 * own loading dialog.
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
			textFields.put("handlerName", handlerName);
			textFields.put("handlerid", handlerid);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity(
					"http://merchant-api.example:10000/CommercialService.asmx/GetGatheringBySenior",
					1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	// 获取收款经手人
	private void GetHandlers() {
		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new GetHandlerHttpcallback(
					getActivity()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			// The key here is spelled companyId, while both search requests send companyID.
			textFields.put("companyId", userInfo.companyid);
			RequestEntity entity = new RequestEntity(
					"http://merchant-api.example:10000/CommercialService.asmx/GetHandler",
					1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	// 小于10的显示为2位
	private String changeTime(int endMonth) {
		// Pads values below 10 with a leading zero: 7 becomes "07", and 12 stays "12".
		String endMonthStr;
		if (endMonth < 10) {
			endMonthStr = "0" + endMonth;
		} else {
			endMonthStr = new StringBuilder().append(endMonth).toString();
		}
		return endMonthStr;
	}

	/**
	 * 显示日期对话框
	 */
	private void showDateDialog() {
		// The picker always opens on today's date, not on the field's current text, and setMaxDate
		// blocks any day after now.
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
	 * 获取日期
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writes yyyy-MM-dd into the field chosen by timeFlag. monthOfYear is zero-based, so
			// month index 2 with day 5 gives "-03-05".
			if (timeFlag == 1) {
				String moth;
				String day;
				if ((monthOfYear + 1) < 10) {
					moth = "0" + (monthOfYear + 1);
				} else {
					moth = new StringBuilder().append(monthOfYear + 1)
							.toString();
				}
				if ((dayOfMonth) < 10) {
					day = "0" + (dayOfMonth);
				} else {
					day = new StringBuilder().append(dayOfMonth).toString();
				}
				et_StartTime.setText(new StringBuilder().append(year).append("-")
						.append(moth).append("-").append(day).toString());
			} else if (timeFlag == 2) {
				String moth;
				String day;
				if ((monthOfYear + 1) < 10) {
					moth = "0" + (monthOfYear + 1);
				} else {
					moth = new StringBuilder().append(monthOfYear + 1)
							.toString();
				}
				if ((dayOfMonth) < 10) {
					day = "0" + (dayOfMonth);
				} else {
					day = new StringBuilder().append(dayOfMonth).toString();
				}
				et_EndTime.setText(new StringBuilder().append(year).append("-")
						.append(moth).append("-").append(day).toString());
			}
		}

	};

	// 当前页停止刷新
	private void onLoad() {
		// Ends only the pull-down header's refresh; load-more is ended by the response callbacks
		// or by the offline branch of onLoadMore.
		lv_record.stopRefresh();
	};

	// 下拉刷新
	@Override
	public void onRefresh() {
		// The Runnable runs on the UI thread after 2 seconds; isAdded stops it if the fragment was
		// detached in the meantime, because getServerData needs getActivity().
		lv_record.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				// A refresh always returns to page 1 of the plain search, even after an advanced
				// search.
				pageIndex = 1;
				isSenior = false;
				getServerData();
				// The header is stopped as soon as the request is sent, without waiting for the
				// response.
				onLoad();
			}
		}, 2000);
	};

	// 上拉加载
	@Override
	public void onLoadMore() {
		lv_record.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				// Offline, the footer is stopped and pageIndex is left as it was, so the next
				// attempt asks for the same page.
				if (!ConnectivityUtil.isOnline(getActivity())) {
					lv_record.stopLoadMore();
					return;
				}
				// The page number is raised before the request; isSenior decides which search
				// repeats.
				pageIndex++;
				if (isSenior) {
					GetSeniorServer();
				} else {
					getServerData();
				}
				onLoad();
			}
		}, 2000);

	};

	/**
	 * Handles plain-search responses; both outcomes close the shared loading dialog if one exists,
	 * hide the first-load panel and show the content.
	 */
	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			if (null != dialog) {
				dialog.dismiss();
			}
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			List<GetGatheringByKey> list = JsonUtil.toObjectList(result,
					GetGatheringByKey.class);
			// The row count is passed to the list view and load-more is stopped only for a
			// non-empty page; an empty page skips both calls.
			if (list.size() > 0) {
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			// Page 1 replaces the rows and later pages append, so after two full pages of 10,
			// mList holds 20 items.
			if (pageIndex == 1) {
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			if (null != dialog) {
				dialog.dismiss();
			}
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			// Only a state of "-1" changes the list view's result: -1 when no rows are loaded, -2
			// when earlier rows are kept.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(state, "-1")) {
				if ((mList == null) || mList.size() <= 0) {
					mAdapter.notifyDataSetChanged();
					lv_record.setResult(-1);
				} else {
					lv_record.setResult(-2);
				}
			}
			lv_record.stopLoadMore();
		}
	}

	/**
	 * Handles advanced-search responses with its own loading dialog, created in onRequestPrepared
	 * and dismissed in both outcomes; it leaves the first-load panel alone.
	 */
	class SeniorServerHttpListener extends DefaultHttpCallback {
		Dialog dialog = null;

		public SeniorServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = DialogUtil.createLoadingDialog(getActivity(), "请稍后.......");
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// Relies on onRequestPrepared having run first to create this dialog.
			dialog.dismiss();
			List<GetGatheringByKey> list = JsonUtil.toObjectList(result,
					GetGatheringByKey.class);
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
			dialog.dismiss();
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(state, "-1")) {
				if ((mList == null) || mList.size() <= 0) {
					mAdapter.notifyDataSetChanged();
					lv_record.setResult(-1);
				} else {
					lv_record.setResult(-2);
				}
			}
			lv_record.stopLoadMore();
		}
	}

	/**
	 * Appends the returned handlers to the spinner's list; a null or empty result changes nothing.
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

	@Override
	public void onResume() {
		super.onResume();
		// Page views are recorded under the name "MainScreen" through MobclickAgent, paired with
		// onPageEnd in onPause.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

}
