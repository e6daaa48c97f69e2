/*
 * Shows the detail of one supplier bill. It reads the bill fields from the launching intent and
 * fills a list header with the bill number, supplier and total. It then starts two requests: one
 * loads the bill's line items into mList, which backs the adapter; the other asks whether the bill
 * key was already uploaded and sets isSynchronous and the status label. The top-right "同步" button
 * reads isSynchronous. If the bill is already synced it shows a confirmation dialog first; if not,
 * it opens RememberAcountActivity straight away. Both paths pass the bill fields as extras and
 * mList through AppContext. A loading overlay covers the content until the detail request answers.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.QPYOrderDetailAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetSupplierBillDetail;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QPYOrderDetailActivity extends Activity implements View.OnClickListener {
	ListView lv_view;
	List<GetSupplierBillDetail> mList;
	QPYOrderDetailAdapter mAdapter;
	/**
	 * Bill fields copied from the intent; each stays null when its extra is missing or there is no
	 * intent, and they are forwarded unchanged to the next screen.
	 */
	String billid;
	String billtype;
	String dno;
	String tlamt;
	String xpartsid;
	String supplierid;
	String supplierName;
	RelativeLayout rlFirstLoad, rlLoad, rlClick,rl_content;
	// 中间部分
	LinearLayout ll_middle;
	TextView list_count;// 配件数量
	TextView tv_price;// 总金额
	TextView tv_no, tv_status;
	/**
	 * Stays false until the upload check succeeds, so a tap on the sync button before that answer,
	 * or after a failed check, skips the confirmation dialog.
	 */
	boolean isSynchronous;
	Login userInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity2(this);
		setContentView(R.layout.activity_qpyorder_detail);
		Intent intent = getIntent();
		if (intent != null) {
			billid = intent.getStringExtra("billid");
			billtype = intent.getStringExtra("billtype");
			dno = intent.getStringExtra("dno");
			tlamt = intent.getStringExtra("tlamt");
			xpartsid = intent.getStringExtra("xpartsid");
			supplierid = intent.getStringExtra("supplierid");
			supplierName = intent.getStringExtra("supplierName");
		}
		// Runs after the extras are read because the header texts take dno, supplierName and
		// tlamt.
		init();
	}

	private void init() {
		// A failure to read the saved login is only logged, so the screen still opens with
		// userInfo left null.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("订单详细");
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) findViewById(R.id.rl_firstLoad);
		// The spinner and the tap-to-retry area both live inside the loading overlay, so they are
		// looked up from it.
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		rlFirstLoad.setVisibility(View.VISIBLE);
		
		RelativeLayout rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setOnClickListener(this);
		rlEditor.setVisibility(View.VISIBLE);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("同步");
		
		lv_view = (ListView) findViewById(R.id.lv_view);
		View headView = getLayoutInflater().inflate(
				R.layout.head_qpyorder_detail, null);
		// The header is added as non-selectable and before setAdapter at the end of init, which
		// older Android list views require.
		lv_view.addHeaderView(headView, null, false);
		tv_status = (TextView) headView.findViewById(R.id.tv_status);
		tv_no = (TextView) headView.findViewById(R.id.tv_no);
		tv_no.setText(dno);
		TextView tv_supplier = (TextView) headView.findViewById(R.id.tv_supplier);
		tv_supplier.setText(supplierName);
		// 中间部分
		ll_middle = (LinearLayout) headView.findViewById(R.id.ll_middle);
		list_count = (TextView) headView.findViewById(R.id.list_count);
		tv_price = (TextView) headView.findViewById(R.id.tv_price);
		// The total is shown as received with a currency prefix, e.g. "128.50" becomes "¥128.50".
		tv_price.setText("¥" + tlamt);
		mList = new ArrayList<GetSupplierBillDetail>();
		mAdapter = new QPYOrderDetailAdapter(this, mList);
		IsUpload();
		getServerData();
		lv_view.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		// Retry swaps the prompt back to the spinner and requests the line items again.
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			getServerData();
			break;
		case R.id.rl_editor:
			if (isSynchronous) {
				//同步
				IsUploadDialog();
			} else {
				//未同步
				Intent intent = new Intent(QPYOrderDetailActivity.this, RememberAcountActivity.class);
				intent.putExtra("qpy", "qpy");
				intent.putExtra("dno", dno);
				intent.putExtra("tlamt", tlamt);
				intent.putExtra("supplierName", supplierName);
				intent.putExtra("supplierid", supplierid);
				// The item list goes through the shared AppContext store under "QPYList" rather
				// than as an intent extra.
				AppContext.getInstance().put("QPYList", mList);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			List<GetSupplierBillDetail> list = JsonUtil.toObjectList(result,
					GetSupplierBillDetail.class);
			if (list.size() > 0) {
				// Items are appended rather than replacing mList. The count is the list size, so
				// three returned items show "3".
				mList.addAll(list);
				ll_middle.setVisibility(View.VISIBLE);
				list_count.setText(mList.size() + "");
			} else{
				// An empty result hides the count-and-total section and leaves the list empty.
				ll_middle.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// On failure only the header stays visible, without the count section.
			ll_middle.setVisibility(View.GONE);
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
		}
	}

	private void getServerData() {
		// When offline, no request is sent. The overlay stays up with the retry prompt in place of
		// the spinner.
		if (!ConnectivityUtil.isOnline(this)) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
		} else {
			ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(
					QPYOrderDetailActivity.this));
			Map<String, Object> textFields = new HashMap<String, Object>();

			// The request is keyed by bill id, bill type and xpartsid, all taken from the intent.
			textFields.put("billid", billid);
			textFields.put("billtype", billtype);
			textFields.put("xpartsid", xpartsid);
			RequestEntity entity = new RequestEntity(
					"http://www.partsorder.example:10000/CommercialService.asmx/GetSupplierBillDetail",
					1, textFields);
			apiCaller.call(entity, QPYOrderDetailActivity.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("QPYOrderDetailActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QPYOrderDetailActivity");
		MobclickAgent.onPause(this);
	}

	
	class IsUploadHttpcallBack extends DefaultHttpCallback {

		public IsUploadHttpcallBack(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Any success response counts as synced; the body is not inspected.
			isSynchronous = true;
			tv_status.setText("已同步");
		}

		@Override
		public void onResponseFailed(String result) {
			isSynchronous = false;
			tv_status.setText("未同步");
		}
	}
	
	/**
	 * Checks the upload state using dno as the bill key. Unlike getServerData it does no
	 * connectivity check, so offline the outcome depends on the failure callback.
	 */
	private void IsUpload() {
		ApiCaller apiCaller = new ApiCaller(new IsUploadHttpcallBack(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("billkey", dno);
		RequestEntity entity = new RequestEntity(
				"http://www.partsorder.example:10000/CommercialService.asmx/IsExistUpload",
				1, textFields);
		apiCaller.call(entity, this);
	}
	
	private void IsUploadDialog() {
		View mDialogView = LayoutInflater
				.from(QPYOrderDetailActivity.this).inflate(R.layout.upload_check_dialog,
						null);// get layout
		// The content view is set after show(); touching outside the dialog dismisses it, the same
		// as cancel.
		final Dialog dialog = new Dialog(QPYOrderDetailActivity.this, R.style.alertView);
		Button bnCancle = (Button) mDialogView.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) mDialogView.findViewById(R.id.bn_ok);
		dialog.show();
		dialog.setContentView(mDialogView);
		dialog.setCanceledOnTouchOutside(true);
		bn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Confirming closes the dialog, then opens the same screen with the same extras
				// and shared list as the unsynced path in onClick.
				dialog.dismiss();
				Intent intent = new Intent(QPYOrderDetailActivity.this, RememberAcountActivity.class);
				intent.putExtra("qpy", "qpy");
				intent.putExtra("dno", dno);
				intent.putExtra("tlamt", tlamt);
				intent.putExtra("supplierName", supplierName);
				intent.putExtra("supplierid", supplierid);
				AppContext.getInstance().put("QPYList", mList);
				startActivity(intent);
			}
		});
		bnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}
}
