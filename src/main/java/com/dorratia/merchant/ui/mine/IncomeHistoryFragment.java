/*
 * Shows a paged list of the logged-in company's income records, loaded from a web service by a
 * plain keyword search or by an advanced search that adds a date range, payment type, handler and
 * account type. Both requests send pageSize and pageIndex. Refresh resets pageIndex to 1 and
 * load-more increments it. The seniorSearch flag, set by whichever request ran last, decides which
 * request load-more repeats. Response callbacks clear mList on page 1, otherwise append to it,
 * then notify the adapter that shares mList.
 */
package com.dorratia.merchant.ui.mine;

import android.annotation.SuppressLint;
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
import com.dorratia.merchant.adapter.GetAccTypeAdapter;
import com.dorratia.merchant.adapter.GetHandlerAdapter;
import com.dorratia.merchant.adapter.IncomeHistoryAdapter;
import com.dorratia.merchant.adapter.SettlementAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetAccType;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.GetIncomeByKey;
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
 * Acts as its own click listener for the search, advanced-search and retry views, and as the
 * XListView's pull-to-refresh and load-more listener.
 */
@SuppressLint("NewApi")
public class IncomeHistoryFragment extends Fragment implements OnClickListener,XListView.IXListViewListener{
	ImageView iv_search;//搜索
	EditText et_key;
	TextView iv_avand_search;//高级搜索
	XListView lv_record;
	Login userInfo;
	/**
	 * Keyword for the plain search; it is only updated when the search icon is tapped, so
	 * refreshes and resumes keep reusing the last one.
	 */
	String keys;
	List<GetIncomeByKey> mList;
	IncomeHistoryAdapter mAdapter;
	View view;
	Dialog dialog;
	TextView et_StartTime;
	TextView et_EndTime;
	EditText et_keywords;
	/**
	 * Set from the settlement spinner's position, 0 or 1, and sent as-is with the advanced search.
	 */
	int paymentsID;//付款方式ID
	GetHandlerAdapter mHandlerAdapter;
	SettlementAdapter mSettlementAdapter;
	GetAccTypeAdapter mTypeAdapter;
	/**
	 * Filled by GetHandlerHttpcallback and shown through mHandlerAdapter, which wraps this same
	 * list instance, so the list must be changed in place rather than replaced.
	 */
	List<GetHandler> mListHandler = new ArrayList<GetHandler>();
	List<GetAccType> mListType = new ArrayList<GetAccType>();
	/**
	 * Set by the handler spinner's selection; they stay null if nothing was ever selected and are
	 * then sent as null.
	 */
	String handlerid;
	String handlerName;
	String typeid;
	//高级搜索各属性
	String keywords;//描述
	String begindate;//起始日期
	String enddate;//结束日期
	/**
	 * Tells dateListener which field to fill: 1 for the start date, 2 for the end date; other
	 * values change nothing.
	 */
	int timeFlag;
	/**
	 * rlFirstLoad covers the content until the first keyword-search response; rlLoad and rlClick
	 * inside it switch between a loading state and a tap-to-retry state.
	 */
	RelativeLayout rl_content,rlFirstLoad,rlLoad,rlClick;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_income_history, null);
		init();
		return view;
	}
	
	/**
	 * 初始化控件
	 */
	private void init() {
		// If reading the stored login fails, the error is logged and userInfo stays null. Every
		// request is skipped when it is null.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(getActivity());
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) view.findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		
		// Content stays hidden until ServerHttpListener gets a success or a failure and swaps the
		// panels.
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		et_key = (EditText) view.findViewById(R.id.et_key);
		iv_search = (ImageView) view.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		iv_avand_search = (TextView) view.findViewById(R.id.iv_avand_search);
		iv_avand_search.setOnClickListener(this);
		lv_record = (XListView) view.findViewById(R.id.lv_record);
		
		mList = new ArrayList<GetIncomeByKey>();
		mAdapter = new IncomeHistoryAdapter(getActivity(), mList);
		lv_record.setAdapter(mAdapter);
		lv_record.setPullRefreshEnable(true);
		lv_record.setPullLoadEnable(true);
		lv_record.setXListViewListener(this);
		// Starts the first load, which runs after the two-second delay in onRefresh.
		onRefresh();
		lv_record.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from the clicked position, so position 1 maps to mList index 0.
				String IncomeID = mList.get(position-1).id;
				Intent intent = new Intent(getActivity(),IncomeDetailActivity.class);
				intent.putExtra("IncomeID", IncomeID);
				startActivity(intent);
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search://搜索
			// Stored in the field so that getServerData (when offline) or ServerHttpListener can
			// dismiss it.
			dialog = DialogUtil.createLoadingDialog(getActivity(), "请稍后.......");
			dialog.show();
			// Clears the list at once; the page-1 response clears it again before adding results.
			mList.clear();
			keys = et_key.getText().toString();
			onRefresh();
			break;
		case R.id.iv_avand_search://高级搜索
			AvandSearch();
			break;
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			// Switches the retry panel back to its loading state before loading again.
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取服务器数据
	 */
	private void getServerData(){
		// Marks the plain search as the mode that load-more should continue.
		seniorSearch = false;
		// When offline no request is made: the retry view is shown and any loading dialog is
		// closed.
		if(!ConnectivityUtil.isOnline(getActivity())){
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
			if(dialog!=null)
				dialog.dismiss();
		}else{
			// The request is sent only when userInfo is set and its id is not the same as "".
			if(userInfo!=null&&!StringUtil.isSame(userInfo.id, "")){
				ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(getActivity()));
				Map<String,Object> textFields = new HashMap<String, Object>();
				textFields.put("companyID", userInfo.companyid);
				textFields.put("key", keys);
				textFields.put("pageSize", pageSize);
				textFields.put("pageIndex", pageIndex);
				RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/GetIncomeByKey",1, textFields);
				apiCaller.call(entity,getActivity());
			}
		}
	}
	
	/**
	 * 高级搜索
	 */
	private void AvandSearch(){
		// The two settlement labels are rebuilt on each open; their positions 0 and 1 become
		// paymentsID.
		settlementList.clear();
		settlementList.add("现金");
		settlementList.add("挂账");
		
		// Handler and account-type lists are cleared and then requested again on each open; the
		// spinners fill in when the callbacks add results.
		mListHandler.clear();
		GetHandlers();
		mListType.clear();
		GetAccType();
		View mView = LayoutInflater.from(getActivity()).inflate(R.layout.avand_search_dialog, null);
		Button bnCancle = (Button) mView.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) mView.findViewById(R.id.bn_ok);
		et_StartTime = (TextView) mView.findViewById(R.id.et_start_time);
		et_EndTime = (TextView) mView.findViewById(R.id.et_end_time);
		et_keywords = (EditText) mView.findViewById(R.id.et_keywords);
		// With no earlier advanced search, the range defaults to today back to the same day three
		// months earlier; otherwise the last dates used are shown again.
		if(StringUtil.isEmpty(begindate)){
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			cal.add(Calendar.MONTH, -3);
			// Calendar.MONTH is zero-based, so 1 is added before padding: a month index of 2
			// becomes "03".
			et_EndTime.setText(calendar.get(Calendar.YEAR)+"-"+changeTime(calendar.get(Calendar.MONTH)+1)+"-"+changeTime(calendar.get(Calendar.DAY_OF_MONTH)));
			et_StartTime.setText(cal.get(Calendar.YEAR)+"-"+changeTime(cal.get(Calendar.MONTH)+1)+"-"+changeTime(cal.get(Calendar.DAY_OF_MONTH)));
		}else{
			et_StartTime.setText(begindate);
			et_EndTime.setText(enddate);
		}
		
		// Local dialog that hides the fdield of the same name; only this advanced-search window
		// uses it.
		final Dialog dialog = new Dialog(getActivity(), R.style.alertView);
		
		//结算方式
		Spinner sp = (Spinner) mView.findViewById(R.id.sp);
		mSettlementAdapter = new SettlementAdapter(getActivity(), settlementList);
		sp.setAdapter(mSettlementAdapter);
		
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystyle);
		dialog.show();
		dialog.setContentView(mView);
		dialog.setCanceledOnTouchOutside(true);
		et_StartTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timeFlag = 1;
				showDateDialog();
			}
		});
		et_EndTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timeFlag = 2;
				showDateDialog();
			}
		});
		bnCancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		bn_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads the dialog's inputs into the fields GetSeniorServer sends, and restarts
				// from page 1 on an emptied list.
				dialog.dismiss();
				keywords = et_keywords.getText().toString();
				begindate = et_StartTime.getText().toString();
				enddate = et_EndTime.getText().toString();
				mList.clear();
				pageIndex = 1;
				GetSeniorServer();
			}
		});
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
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
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		Spinner sp_handler = (Spinner) mView.findViewById(R.id.sp_handler);
		mHandlerAdapter = new GetHandlerAdapter(getActivity(), mListHandler);
		sp_handler.setAdapter(mHandlerAdapter);
		sp_handler.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the handler at the spinner position from the same list the adapter shows.
				GetHandler mHandler = mListHandler.get(position);
				handlerName = mHandler.name;
				handlerid = mHandler.id;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		Spinner sp_income = (Spinner) mView.findViewById(R.id.sp_income);
		mTypeAdapter = new GetAccTypeAdapter(getActivity(), mListType);
		sp_income.setAdapter(mTypeAdapter);
		sp_income.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				GetAccType mAccType = mListType.get(position);
				typeid = mAccType.id;
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	/**
	 * Backs the settlement spinner; AvandSearch refills it each time.
	 */
	List<String> settlementList = new ArrayList<String>();
	/**
	 * 高级搜索（服务器请求）
	 */
	private void GetSeniorServer(){
		// Marks the advanced search as the mode that load-more continues. Unlike getServerData,
		// this checks only that userInfo is set and does not check connectivity.
		seniorSearch = true;
		if(userInfo!=null){
			ApiCaller apiCaller = new ApiCaller(new SeniorServerHttpListener(getActivity()));
			Map<String,Object> textFields = new HashMap<String, Object>();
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
			RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/GetIncomeBySenior",1, textFields);
			apiCaller.call(entity,getActivity());
		}
	}
	
	/**
	 * 获取经办人信息
	 */
	private void GetHandlers(){
		if(userInfo!=null){
			ApiCaller apiCaller = new ApiCaller(new GetHandlerHttpcallback(getActivity()));
			Map<String,Object> textFields = new HashMap<String, Object>();
			textFields.put("companyId", userInfo.companyid);
			RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/GetHandler",1, textFields);
			apiCaller.call(entity,getActivity());
		}
	}
	
	/**
	 * 获取账目类型
	 */
	private void GetAccType(){
		if(userInfo!=null){
			ApiCaller apiCaller = new ApiCaller(new GetAccTypeHttpcallback(getActivity()));
			Map<String,Object> textFields = new HashMap<String, Object>();
			textFields.put("companyId", userInfo.companyid);
			// Sends a fixed type id of 1 with the company id.
			textFields.put("typeid", 1);
			RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/GetAccType",1, textFields);
			apiCaller.call(entity,getActivity());
		}
	}
	
	
	/**
	 * 日期转换处理
	 * @param endMonth
	 * @return
	 */
	private String changeTime(int endMonth) {
		String endMonthStr = null;
		if(endMonth<10)
			endMonthStr = "0"+endMonth;
		else
			endMonthStr = endMonth+"";
		return endMonthStr;
	}
	
	/**
	 * 显示dialog
	 */
	private void showDateDialog(){
		// The picker always opens on today's date, not on the date already in the field.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), dateListener, 
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		DatePicker dp = dpd.getDatePicker();
		// Dates after the current moment cannot be picked.
		dp.setMaxDate(System.currentTimeMillis());
		dpd.show();
	}
	
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		// Formats the picked date as year-month-day with two-digit month and day; monthOfYear is
		// zero-based, so monthOfYear 0 and day 5 give "-01-05".
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String monthstr = null;
			String daystr = null;
			if(timeFlag==1){
				if(monthOfYear+1<10)
					monthstr = "0"+(monthOfYear+1);
				else
					monthstr = (monthOfYear+1)+"";
				if(dayOfMonth<10)
					daystr = "0"+dayOfMonth;
				else
					daystr =dayOfMonth+"";
				et_StartTime.setText(year+"-"+monthstr+"-"+daystr);
			}else if(timeFlag==2){
				if(monthOfYear+1<10)
					monthstr = "0"+(monthOfYear+1);
				else
					monthstr = (monthOfYear+1)+"";
				if(dayOfMonth<10)
					daystr = "0"+dayOfMonth;
				else
					daystr =dayOfMonth+"";
				et_EndTime.setText(year+"-"+monthstr+"-"+daystr);
			}
		}
	};
	
	/**
	 * Page size sent with every request; pageIndex is the 1-based page requested next, shared by
	 * both search modes.
	 */
	int pageSize=10;
	int pageIndex=1;
	boolean seniorSearch;
	
	/**
	 * 停止下拉刷新
	 */
	private void onLoad() {
		
		lv_record.stopRefresh();
	}

	/**
	 * After two seconds, if the fragment is still attached, reloads page 1 with the plain keyword
	 * search, even when an advanced search ran before.
	 */
	public void onRefresh() {
		lv_record.postDelayed(new Runnable() {
			
			public void run() {
				if (!isAdded()) {
					return;
				}
				pageIndex = 1;
				getServerData();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * After two seconds, if still attached, asks for the next page from whichever search mode ran
	 * last, so advanced results keep their filters while paging.
	 */
	public void onLoadMore() {
		lv_record.postDelayed(new Runnable() {
			
			public void run() {
				if (!isAdded()) {
					return;
				}
				// pageIndex is incremented before the request is made; if that request fails, the
				// index stays advanced.
				pageIndex++;
				if(seniorSearch)
					GetSeniorServer();
				else
					getServerData();
				onLoad();
			}
		}, 2000);
	}
	/**
	 * 根据关键字搜索
	 */
	class ServerHttpListener extends DefaultHttpCallback{
		
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			if(dialog!=null)
				dialog.dismiss();
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			
			List<GetIncomeByKey> list = JsonUtil.toObjectList(result, GetIncomeByKey.class);//得到记录
			// The list view gets the count and stops its load-more state only when the page has
			// records.
			if(list.size()>0){
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			// Page 1 replaces the list and later pages append, so a refresh does not duplicate
			// rows.
			if(pageIndex==1)
				mList.clear();
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			if(dialog!=null)
				dialog.dismiss();
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			
			// A state of "-1" in the response sets result -2 if records are already shown, or
			// notifies the adapter and sets -1 if the list is empty; other failures only stop
			// load-more.
			if(StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")){
				if(mList!=null&&mList.size()>0){
					lv_record.setResult(-2);
				}else{
					mAdapter.notifyDataSetChanged();
					lv_record.setResult(-1);
				}
			}
			lv_record.stopLoadMore();
		}
		
	}
	
	/**
	 * 高级搜索
	 */
	class SeniorServerHttpListener extends DefaultHttpCallback{
		
		/**
		 * This callback's own loading dialog, created when the request is prepared and closed on
		 * success or failure.
		 */
		Dialog dialog=null;
		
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
			dialog.dismiss();
			
			// Parses and merges results the same way as the keyword search, but leaves the
			// first-load panels unchanged.
			List<GetIncomeByKey> list = JsonUtil.toObjectList(result, GetIncomeByKey.class);//得到记录
			if(list.size()>0){
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			if(pageIndex==1)
				mList.clear();
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			// Handles a "-1" state the same way as the keyword-search failure callback.
			if(StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")){
				if(mList!=null&&mList.size()>0){
					lv_record.setResult(-2);
				}else{
					mAdapter.notifyDataSetChanged();
					lv_record.setResult(-1);
				}
			}
			lv_record.stopLoadMore();
		}
		
	}
	
	/**
	 * 获取经办人回调
	 */
	class GetHandlerHttpcallback extends DefaultHttpCallback{

		public GetHandlerHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<GetHandler> list = JsonUtil.toObjectList(result, GetHandler.class);
			// Appends only a non-null, non-empty result; the list was cleared when the
			// advanced-search window opened.
			if(list!=null&&list.size()>0){
				mListHandler.addAll(list);
				mHandlerAdapter.notifyDataSetChanged();
			}
			
		}
		
	}
	
	/**
	 * 获取账目类型回调
	 */
	class GetAccTypeHttpcallback extends DefaultHttpCallback{

		public GetAccTypeHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<GetAccType> list = JsonUtil.toObjectList(result, GetAccType.class);
			// Appends account types to the list behind the income-type spinner and refreshes it.
			if(list!=null&&list.size()>0){
				mListType.addAll(list);
				mTypeAdapter.notifyDataSetChanged();
			}
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Fetches page 1 again on every resume, using the current keys. This is separate
		// from the delayed refresh that init starts.
		pageIndex = 1;
		getServerData();
		// Starts Umeng page tracking under "MainScreen", which onPause ends.
		MobclickAgent.onPageStart("MainScreen"); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		// Ends the page tracking started in onResume under the same name.
		MobclickAgent.onPageEnd("MainScreen");
	}
}
