/*
 * Lists receipt (position 3) or payment (position 4) detail records for one date, a page at a
 * time, in an XListView. init loads the saved Login, reads the caller's filters, fills the header
 * and binds the list to an adapter over mDetailReports, then requests page 1.
 * GetGatheringDetailReportHttpListener fills or extends that shared list, and on failure steps
 * pageIndex back. Pull-to-refresh resets pageIndex to 1 and load-more advances it, both after a
 * 2-second delay. Tapping a row opens ReportReceiveReordActivity with that record and the same
 * filters.
 */
package com.dorratia.merchant.ui.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ReportRecordDeatilAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.DetailReport;
import com.dorratia.merchant.model.Login;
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

//商户收付款记录
public class ReportReceiveRecord extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,XListView.IXListViewListener{
	XListView mLvList;
	int position=-1;
	/**
	 * Fixed page size; pageIndex is 1-based and shared between the request builder and the
	 * response callback.
	 */
	int pageSize=10;
	int pageIndex=1;
	List<DetailReport> mDetailReports;
	ReportRecordDeatilAdapt recordDeatilAdapt;
	Login userInfo;
	String now;
	int type;
	String datename=null;
	String countMoney=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_receive_record_deatil);
		init();
	}

	//初始化
	private void init(){
		// Any failure is logged and the screen still opens, but userInfo then stays null, so no
		// report is ever requested.
		try {
			PreferencesUtils preferencesUtils=new PreferencesUtils(this);
			userInfo=(Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		Intent intent=getIntent();
		if (intent!=null) {
			position=intent.getIntExtra("position", -1);
			type=intent.getIntExtra("type", 0);
			now=intent.getStringExtra("now");
			datename=intent.getStringExtra("datename");
			countMoney=intent.getStringExtra("countMoney");
		}

		TextView tvIndicate=(TextView) findViewById(R.id.tv_indicate);
		RelativeLayout rlBack=(RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle=(TextView) findViewById(R.id.tv_title);
		TextView tvTime=(TextView) findViewById(R.id.tv_time);
		tvTime.setText(datename);
		TextView tvReceive=(TextView) findViewById(R.id.tv_receive);
		tvReceive.setText("¥"+countMoney);

		if (position==3) {//收款
			tvIndicate.setText("收款 :");
			tvTitle.setText(datename+"的收款记录");
		}else if (position==4) {//付款
			tvIndicate.setText("付款 :");
			tvTitle.setText(datename+"的付款记录");
		}
		mDetailReports=new ArrayList<DetailReport>();
		// The adapter holds this same list instance, so the callbacks mutate it in place and then
		// notify.
		recordDeatilAdapt=new ReportRecordDeatilAdapt(mDetailReports, this, position);
		mLvList=(XListView) findViewById(R.id.lv_list);
		mLvList.setAdapter(recordDeatilAdapt);
		mLvList.setOnItemClickListener(this);
		mLvList.setPullRefreshEnable(true);
		mLvList.setPullLoadEnable(true);
		mLvList.setXListViewListener(this);

		getGatheringDetailReport();//收付汇总明细
	}


	/**
	 * 获得明细报表
	 */
	private void getGatheringDetailReport(){
		// Nothing is sent without a logged-in user. Modes other than 3 and 4 build the parameters
		// but send no request. Both endpoints receive the same parameters.
		if (userInfo!=null) {
			ApiCaller apiCaller=new ApiCaller(new GetGatheringDetailReportHttpListener(this));
			Map<String, Object> textMap=new HashMap<String, Object>();
			textMap.put("companyid", userInfo.companyid);
			textMap.put("type", type);
			textMap.put("now", now);
			textMap.put("pageSize", pageSize);
			textMap.put("pageIndex", pageIndex);


			if (position==3) {//收款
				RequestEntity requestEntity=new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/GetGatheringDetailReport", 1, textMap);
				apiCaller.call(requestEntity, this);
			}else if (position==4) {//付款
				RequestEntity requestEntity=new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/GetPaymentDetailReport", 1, textMap);
				apiCaller.call(requestEntity, this);
			}
		}
	}


	class GetGatheringDetailReportHttpListener extends DefaultHttpCallback{

		public GetGatheringDetailReportHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String resultDesc) {
			// Page 1 clears the list so a refresh replaces rows instead of duplicating them. For
			// example, refresh with 10 rows gives 10, and a following page 2 with 4 rows gives 14.
			// An empty page only notifies and leaves the load-more footer state alone.
			List<DetailReport> detailReports= JsonUtil.toObjectList(resultDesc, DetailReport.class);
			if (pageIndex==1) {
				mDetailReports.clear();
			}
			if (detailReports.size()>0) {
				mLvList.setResult(detailReports.size());
				mLvList.stopLoadMore();
			}

			mDetailReports.addAll(detailReports);
			recordDeatilAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String resultDesc) {
			// A state of "-1" reports -1 when no rows are held and -2 when rows remain; any other
			// state reports -3.
			String state=JsonUtil.getJsonValueByKey(resultDesc, "state");
			if (StringUtil.isSame(state, "-1")) {
				if (mDetailReports==null || mDetailReports.size()<=0) {

					recordDeatilAdapt.notifyDataSetChanged();
					mLvList.setResult(-1);
				}else {
					recordDeatilAdapt.notifyDataSetChanged();
					mLvList.setResult(-2);
				}
			}else {
				mLvList.setResult(-3);
			}
			// Undoing the increment made by onLoadMore means the next load-more asks for the same
			// page again. For example, a failed page 3 goes back to 2, and the retry requests 3.
			if (pageIndex>1) {
				pageIndex--;
			}
			mLvList.stopLoadMore();
		}

	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The parameter position shadows the field, so the entry mode is taken from this.position.
		// The row index is the click position minus one.
		Intent intent=new Intent(this, ReportReceiveReordActivity.class);
		DetailReport detailReport=mDetailReports.get(position-1);
		intent.putExtra("position", this.position);
		intent.putExtra("detail", "detail");
		//传递参数给明细详情
		intent.putExtra("type", type);
		intent.putExtra("now", now);
		intent.putExtra("datename", datename);

		intent.putExtra("detailReport", detailReport);
		startActivity(intent);
	}
	private void onLoad() {
		// Stops only the refresh header, and is called as soon as the request is sent rather than
		// when it answers.
		mLvList.stopRefresh();

	}

	@Override
	public void onRefresh() {
		// After 2000 ms, fetches page 1 again, which the callback uses to clear the old rows.
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex=1;
				getGatheringDetailReport();
				onLoad();
			}
		}, 2000);

	}

	@Override
	public void onLoadMore() {
		mLvList.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex++;
				getGatheringDetailReport();
				onLoad();
			}
		}, 2000);

	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ReportReceiveRecord"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ReportReceiveRecord");
		MobclickAgent.onPause(this);
	}

}
