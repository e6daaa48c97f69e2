/*
 * Shows the bills between the logged-in company and one supplier as a paged, pull-to-refresh list,
 * and opens a detail screen for the tapped bill. The supplier comes from the extras set by the
 * calling screen. It is sent with every request and forwarded to the detail screen. Paging works
 * as in the supplier list: delayed onRefresh and onLoadMore set pageIndex, getServerData sends it,
 * and ServerHttpListener merges the reply into mList. A search dialog lets the user pick a date
 * range limited to the last three months. The date fields and timeFlag are shared between the
 * dialog and the date listener.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.QPYOrderAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetSupplierBilValues;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.dorratia.merchant.util.XListView.IXListViewListener;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QPYOrderActivity extends Activity implements OnClickListener,IXListViewListener {

	XListView lv_record;
	Login userInfo;
	List<GetSupplierBilValues> mList;
	QPYOrderAdapter mAdapter;
	RelativeLayout rl_content,rlFirstLoad,rlLoad,rlClick;
	TextView iv_avand_search;
	int pageIndex = 1;
	int pageSize = 10;
	/**
	 * xpartsid, supplierName and supplierid come from the intent extras; begindate and enddate,
	 * when set, fill the search dialog instead of the default range.
	 */
	String keywords,begindate,enddate,xpartsid,companyxpartsid,supplierName,supplierid;
	TextView et_StartTime,et_EndTime;
	EditText et_keywords;
	/**
	 * Tells the shared date listener which field to fill: 1 for the start date, 2 for the end
	 * date; any other value writes nothing.
	 */
	int timeFlag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity2(this);
		setContentView(R.layout.activity_qpyorder);
		Intent intent = getIntent();
		// If an extra is absent, its field stays null and is sent and forwarded as null.
		if(intent != null){
			xpartsid = intent.getStringExtra("xpId");
			supplierName= intent.getStringExtra("suppliername");
			supplierid=intent.getStringExtra("supplierid");
		}
		   init();
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils=new PreferencesUtils(this);
			 userInfo= (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout)rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		rlFirstLoad.setVisibility(View.VISIBLE);
		
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("汽配云订单");
		
		iv_avand_search = (TextView) findViewById(R.id.iv_avand_search);
		iv_avand_search.setOnClickListener(this);
		
		lv_record = (XListView) findViewById(R.id.lv_record);
		mList = new ArrayList<GetSupplierBilValues>();
		mAdapter = new QPYOrderAdapter(this, mList);
		lv_record.setAdapter(mAdapter);
		lv_record.setPullRefreshEnable(true);
		lv_record.setPullLoadEnable(true);
		lv_record.setXListViewListener(this);
		onRefresh();
		
		lv_record.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by one for the list header
				String billid = mList.get(position-1).id+"";
				String billtype = mList.get(position-1).billtype;
				String dno = mList.get(position-1).docno;
				String tlamt = mList.get(position-1).tlamt+"";
				Intent intent = new Intent(QPYOrderActivity.this,QPYOrderDetailActivity.class);
				intent.putExtra("billid", billid);
				intent.putExtra("billtype", billtype);
				intent.putExtra("dno",dno);
				intent.putExtra("tlamt",tlamt);
				// Supplier context from this screen's own extras is passed on, so the detail
				// screen gets the same supplier as the list.
				intent.putExtra("xpartsid",xpartsid);
				intent.putExtra("supplierid", supplierid);
				intent.putExtra("supplierName", supplierName);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_avand_search:
			AvandSearch();
			break;
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		default:
			break;
		}
	}
	
	private void getServerData() {
		if (!ConnectivityUtil.isOnline(this)) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
			return;
		}
		ServerHttpListener listener = new ServerHttpListener(this);
		listener.requestPage = pageIndex;
		ApiCaller caller = new ApiCaller(listener);
		Map<String, Object> map = new HashMap<String, Object>();
		// The company's id comes from the saved login and the supplier's id from the intent; both
		// are sent on every page.
		map.put("companyxpartsid", userInfo.xpartsid);
		map.put("xpartsid", xpartsid);
		map.put("pageSize", pageSize);
		map.put("pageIndex", pageIndex);
		LogFactory.createLog().i(map);
		RequestEntity entity = new RequestEntity("http://www.carservice.example:10000/CommercialService.asmx/GetSupplierBill", 1,map);
		caller.call(entity,this);
	}
	
	private void  AvandSearch(){
		// Labels for the dialog's two-item spinner.
		final String[] arr = new String[]{"现金","挂账"};
		 ArrayAdapter<String> adapter;
		 adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
         adapter.setDropDownViewResource(R.layout.spinner_dropdown);
         
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.avand_qpy_search_dialog, null);
		
		
		Button bnCancle = (Button) dialogView.findViewById(R.id.bn_cancle);	
		Button bn_ok = (Button) dialogView.findViewById(R.id.bn_ok);	
		et_StartTime = (TextView) dialogView.findViewById(R.id.et_start_time);	
		et_EndTime = (TextView) dialogView.findViewById(R.id.et_end_time);	
		et_keywords = (EditText) dialogView.findViewById(R.id.et_keywords);
		// With no saved begin date, the range defaults to today back to three months earlier.
		// Calendar.add rolls the year back when needed, so a February day gives a start date in
		// November of the previous year.
		if(StringUtil.isEmpty(begindate)){
			Calendar dateAndTime2 = Calendar.getInstance(Locale.CHINA);
			Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
			dateAndTime.add(dateAndTime.MONTH, -3);
			// Calendar months are zero-based, hence the +1; changeTime pads both month and day to
			// two digits.
			et_EndTime.setText(dateAndTime2.get(dateAndTime2.YEAR) + "-"
					+ changeTime(dateAndTime2.get(dateAndTime2.MONTH) + 1)
					+ "-" + changeTime(dateAndTime2.get(dateAndTime2.DAY_OF_MONTH)));
			et_StartTime.setText(dateAndTime.get(dateAndTime.YEAR) + "-"
					+ changeTime(dateAndTime.get(dateAndTime.MONTH) + 1)
					+ "-" + changeTime(dateAndTime.get(dateAndTime.DAY_OF_MONTH)));
		}else{
			et_StartTime.setText(begindate);
			et_EndTime.setText(enddate);
		}
		
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Spinner sp = (Spinner) dialogView.findViewById(R.id.sp);
		sp.setAdapter(adapter);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystyle);
		// The dialog is shown before its content view is set, and the view lookups above are done
		// on the inflated layout, not on the dialog.
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		// Both date fields share one picker and one listener; the flag set before each opening
		// decides which field the chosen date goes to.
		et_StartTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 开始时间
				timeFlag = 1;
				showDateDialog();
			}
		});
		et_EndTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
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
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					
					break;
				case 1:
					
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	}
	
	/**
	 * Pads values below 10 with a leading zero, for example 3 to "03"; 12 stays "12". It is used
	 * for both months and days.
	 */
	private String changeTime(int endMonth) {
		String endMonthStr = "";
		if (endMonth < 10) {
			endMonthStr = "0" + endMonth;
		} else {
			endMonthStr = endMonth + "";
		}
		return endMonthStr;
	}
	
	private void showDateDialog() {
		// 实例化一个日期对象
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
		// The picker opens on today's date, and, like Calendar, it takes a zero-based month.
		DatePickerDialog d = new DatePickerDialog(this, dateListener,
				dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH));
		DatePicker dp = d.getDatePicker();
		// The earliest selectable date is three months back and the latest is now, the same window
		// as the default range.
		dateAndTime.add(dateAndTime.MONTH, -3);
		dp.setMinDate(dateAndTime.getTimeInMillis());
		dp.setMaxDate(System.currentTimeMillis());
		d.show();
	}
	
	/**
	 * Formats the chosen date as year-month-day with two-digit month and day; for example
	 * monthOfYear 8 and dayOfMonth 4 give "-09-04" after the year.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String month;
			String day;
			if (timeFlag == 1) {
				if ((monthOfYear + 1) < 10) {
					month = "0" + (monthOfYear + 1);
				} else {
					month = (monthOfYear + 1) + "";
				}
				if (dayOfMonth < 10) {
					day = "0" + dayOfMonth;
				} else {
					day = dayOfMonth + "";
				}
				et_StartTime.setText(year + "-" + month + "-" + day);
			} else if (timeFlag == 2) {
				
				if ((monthOfYear + 1) < 10) {
					month = "0" + (monthOfYear + 1);
				} else {
					month = (monthOfYear + 1) + "";
				}
				if (dayOfMonth < 10) {
					day = "0" + dayOfMonth;
				} else {
					day = dayOfMonth + "";
				}
				et_EndTime.setText(year + "-" + month + "-" + day);
			}
		}
	};
	
	private void onLoad() {
		
		lv_record.stopRefresh();
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay, the task resets to page 1 and sends the request; the refresh
		// header is stopped as soon as the request is out.
		lv_record.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex = 1;
				getServerData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lv_record.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Offline load-more stops both indicators and leaves pageIndex unchanged, so the
				// same page is asked for next time.
				if (!ConnectivityUtil.isOnline(QPYOrderActivity.this)) {
					lv_record.stopLoadMore();
					onLoad();
					return;
				}
				// Each load-more asks for the next page of ten bills.
				pageIndex = pageIndex + 1;
				getServerData();
				onLoad();
			}
		}, 2000);
	}
	/**
	 * Receives the bill-list replies; requestPage holds the page that each request was sent for.
	 */
	class ServerHttpListener extends DefaultHttpCallback {
		int requestPage;
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			if (requestPage > pageIndex) {
				return;
			}
			// Unlike the supplier list, the rows here are read from the "result" field of the
			// reply.
			String resultString = JsonUtil.getJsonValueByKey(result, "result");
			List<GetSupplierBilValues> list = JsonUtil.toObjectList(resultString, GetSupplierBilValues.class);
			// An empty page skips setResult and stopLoadMore; for page 1 it still clears the rows
			// below.
			if (list.size() > 0) {
				lv_record.setResult(list.size());
				lv_record.stopLoadMore();
			}
			// The page asked for is kept with the request, and a reply for a later page than the
			// current one (sent before a refresh) is dropped. Page 1 replaces the rows and later
			// pages append, so a refresh after scrolling starts over from the first ten bills.
			if (requestPage == 1) {
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			String state=JsonUtil.getJsonValueByKey(result, "state");
			// Only a state of "-1" updates the footer: -2 when rows are already shown, -1 after
			// redrawing an empty list. Every failure stops the load-more indicator.
			if(StringUtil.isSame(state, "-1")){
				if(null != mList && mList.size()>0){
					lv_record.setResult(-2);
				}else{
					mAdapter.notifyDataSetChanged();
					lv_record.setResult(-1);
				}
			}
			lv_record.stopLoadMore();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Starts page tracking and is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("QPYOrderActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QPYOrderActivity");
		MobclickAgent.onPause(this);
	}
}
