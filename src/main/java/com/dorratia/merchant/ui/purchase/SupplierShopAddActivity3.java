/*
 * Lets a merchant find suppliers either nearby or by keyword. On startup it reads a cached
 * location from AppContext, or starts locating and checks again after two seconds. It then
 * requests nearby suppliers into mAllList, and refresh copies at most five of them into mList,
 * which backs the list adapter. A keyword search instead inflates one row per result into
 * lineLayout. Each row's add icon opens SupplierShopAddActivity2, and tapping a nearby entry opens
 * SupplierCard. When a search fails, a button appears that opens the custom-add screen prefilled
 * with the typed keyword.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.NearSupplyAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetCompanyForMap;
import com.dorratia.merchant.model.GetQpSupplier;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SupplierShopAddActivity3 extends Activity implements OnClickListener, OnItemClickListener {

	LinearLayout lineLayout;
	EditText etKey;
	TextView tvIndicate, tvNearNoShop;
	Button ivSupplyDate;
	Login userInfo;
	/**
	 * Loading dialog for keyword searches; the nearby-supplier callback keeps its own separate
	 * dialog.
	 */
	Dialog dialog;
	ListView mListView;
	/**
	 * Subset currently shown in the list; the adapter holds this same instance, so refresh changes
	 * it in place.
	 */
	List<GetCompanyForMap> mList;
	/**
	 * Full nearby-supplier result after entries without a name are removed; refresh samples from
	 * it.
	 */
	List<GetCompanyForMap> mAllList;
	NearSupplyAdapt shopAddAdapt;
	Random random1 = new Random();
	AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_supply_shop_add3);
		appContext = (AppContext) getApplicationContext();
		init();
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		lineLayout = (LinearLayout) findViewById(R.id.layout_add_supply);
		etKey = (EditText) findViewById(R.id.et_key);
		tvIndicate = (TextView) findViewById(R.id.tv_indicate);
		tvNearNoShop = (TextView) findViewById(R.id.tv_near_no_shop);
		TextView tvShuaxin = (TextView) findViewById(R.id.tv_shuaxin);
		tvShuaxin.setOnClickListener(this);
		ivSupplyDate = (Button) findViewById(R.id.iv_supply_data);
		Button ivSearch = (Button) findViewById(R.id.iv_search);
		ivSearch.setOnClickListener(this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("供应商添加");
		mListView = (ListView) findViewById(R.id.lv_list);
		mList = new ArrayList<GetCompanyForMap>();
		shopAddAdapt = new NearSupplyAdapt(mList, this);
		mListView.setAdapter(shopAddAdapt);
		mListView.setOnItemClickListener(this);
		getCurrentPosition();
	}

	/**
	 * 获取周围的商家
	 */
	void getCurrentPosition() {
		String address = (String) appContext.get("address");
		if (!StringUtil.isEmpty(address)) {
			// A non-empty address is taken to mean that latitude and the "lontitude" key are also
			// stored; both are unboxed from Double here.
			double latitude = (Double) appContext.get("latitude");
			double longitude = (Double) appContext.get("lontitude");
			getCompanyForMap(latitude, longitude);
		} else {
			initCurrentLocation();
		}
	}

	/**
	 * 初始化当前地址
	 */
	private void initCurrentLocation() {
		// The location is checked only once, 2000 ms after the client starts; if no address has
		// arrived by then, only a toast is shown and there is no retry.
		appContext.initLocationClient();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				String address = (String) appContext.get("address");
				if (!StringUtil.isEmpty(address)) {
					double latitude = (Double) appContext.get("latitude");
					double longitude = (Double) appContext.get("lontitude");
					getCompanyForMap(latitude, longitude);
				} else {
					ToastUtil.showmToast(SupplierShopAddActivity3.this, "获取当前位置失败", 500);
				}
			}
		}, 2000);
	}

	/**
	 * 获取附近的供应商
	 */
	private void getCompanyForMap(Double latitude, double longitude) {
		ApiCaller apiCaller = new ApiCaller(new GetCompanyForMapHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("longitude", longitude);
		textFields.put("latitude", latitude);
		// The request asks for suppliers within distance 10, capped at 100 results, with an empty
		// key so no name filter applies.
		textFields.put("distance", 10);
		textFields.put("limtcount", 100);
		textFields.put("key", "");
		// userInfo must be non-null here, since its companyid is read directly.
		textFields.put("companyid", userInfo.companyid);
		LogFactory.createLog().i(textFields);
		RequestEntity entity = new RequestEntity("http://www.merchant-api.example:10000/"
				+ "CommercialService.asmx/GetSupplierForMapAndKey", 1,
				textFields);
		apiCaller.call(entity, this);
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		// An empty or not-yet-loaded full list leaves the shown list untouched.
		if (mAllList != null && mAllList.size() > 0) {
			mList.clear();
			// With fewer than five suppliers, all of them are shown in their original order.
			if(mAllList.size()<5){
				mList.addAll(mAllList);
			}else{
				for (int i = 0; i < mAllList.size() && i < 5; i++) {
					// Each of the five picks is independent, so an entry can repeat. For example,
					// with 8 suppliers nextInt(7) yields indices 0 to 6 on each draw.
					int random = random1.nextInt(mAllList.size() - 1);
					mList.add(mAllList.get(random));
				}
			}
			shopAddAdapt.notifyDataSetChanged();
		}
	}

	void showNoSearchSupply() {
		tvIndicate.setVisibility(View.VISIBLE);
		ivSupplyDate.setVisibility(View.VISIBLE);
		// The custom-add button is wired only when it is first revealed; addCustom passes the
		// current keyword as "shopName".
		ivSupplyDate.setOnClickListener(this);
	}

	void hiddeNoSearch() {
		tvIndicate.setVisibility(View.GONE);
		ivSupplyDate.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_search:
			CommonUtil.hiddenInput(getApplicationContext(), v);
			search();
			break;
		case R.id.iv_supply_data:
			addCustom();
			break;
		case R.id.tv_shuaxin:
			refresh();
		}
	}

	/**
	 * 自定义添加供应商
	 */
	private void addCustom() {
		Intent intent = new Intent(this, SupplierShopCustomAddActivity.class);
		intent.putExtra("shopName", etKey.getText().toString());
		startActivity(intent);
	}

	/**
	 * 搜索
	 */
	private void search() {
		String key = etKey.getText().toString();
		dialog = DialogUtil.createLoadingDialog(this, getString(R.string.wait));
		// The dialog is shown before the connectivity and user checks; GetQpSupplierHttpListener
		// dismisses it when a response arrives.
		dialog.show();
		getSupplierList(key);
	}

	/**
	 * 根据关键字搜索供应商
	 */
	private void getSupplierList(String key) {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(this, getString(R.string.isOnline), 1);
		} else {
			if (userInfo != null) {
				ApiCaller apiCaller = new ApiCaller(new GetQpSupplierHttpListener(this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("keyword", key);
				textFields.put("companyid", userInfo.companyid);
				// Requests the first page with a page size of 500, so up to 500 matches come back
				// in one response.
				textFields.put("pageSize", 500);
				textFields.put("pageIndex", 1);
				LogFactory.createLog().i(textFields);
				RequestEntity entity = new RequestEntity("http://www.merchant-api.example:10000/"
						+ "CommercialService.asmx/GetQpSupplier", 1, textFields);
				apiCaller.call(entity, this);
			}
		}
	}

	/**
	 * Appends one inflated row per supplier to lineLayout without clearing it; the success
	 * callback removes the old rows first.
	 */
	public void dynamicAddSupply(List<GetQpSupplier> data) {
		for (final GetQpSupplier getQpSupplier : data) {
			LayoutInflater inflate = getLayoutInflater();
			View view = inflate.inflate(R.layout.view_supply_shop_add_item, null);
			TextView tvShopName = (TextView) view.findViewById(R.id.tv_shop_name);
			TextView tvPeopleName = (TextView) view.findViewById(R.id.tv_people_name);
			TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
			TextView tvTel = (TextView) view.findViewById(R.id.tv_tel);
			TextView tvAddress = (TextView) view.findViewById(R.id.tv_address);
			ImageView ivAdd = (ImageView) view.findViewById(R.id.iv_add);
			ivAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The final loop variable is captured so that each row's icon opens the add
					// screen for its own supplier.
					addSupply(getQpSupplier);
				}
			});

			// State "2" or an empty state shows the add icon. "1" shows "added" and "0" shows
			// "under review". Any other state hides the icon and shows the status label without
			// setting its text.
			if (StringUtil.isSame("2", getQpSupplier.state) || StringUtil.isEmpty(getQpSupplier.state)) {
				tvStatus.setVisibility(View.GONE);
				ivAdd.setVisibility(View.VISIBLE);

			} else {
				if (StringUtil.isSame("1", getQpSupplier.state)) {
					tvStatus.setText("已添加");
				} else if (StringUtil.isSame("0", getQpSupplier.state)) {
					tvStatus.setText("正在审核中");
				}
				tvStatus.setVisibility(View.VISIBLE);
				ivAdd.setVisibility(View.GONE);
			}
			tvShopName.setText(getQpSupplier.companyname);
			if (!StringUtil.isEmpty(getQpSupplier.companyman)) {
				// The contact name is set only when present, so an empty name leaves the layout's
				// default text.
				tvPeopleName.setText(getQpSupplier.companyman + " ");
			}
			tvTel.setText(getQpSupplier.telephone);
			tvAddress.setText(getQpSupplier.address);
			lineLayout.addView(view);
		}
	}

	protected void addSupply(GetQpSupplier getQpSupplier) {
		Intent intent = new Intent(getApplicationContext(), SupplierShopAddActivity2.class);
		intent.putExtra("getQpSupplier", getQpSupplier);
		startActivity(intent);
	}

	class GetCompanyForMapHttpCallback extends DefaultHttpCallback {
		/**
		 * This dialog shadows the activity's dialog field, so the nearby request and the search
		 * each dismiss only their own.
		 */
		Dialog dialog = null;

		public GetCompanyForMapHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// Shown when the request is prepared, so the loading indicator covers the whole nearby
			// lookup.
			dialog = DialogUtil.createLoadingDialog(SupplierShopAddActivity3.this, getResources().getString(R.string.wait));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			super.onResponseSuccess(result);
			if (dialog != null) {
				dialog.dismiss();
			}
			tvNearNoShop.setVisibility(View.GONE);
			mAllList = JsonUtil.toObjectList(result, GetCompanyForMap.class);
			// Entries with an empty supplier name are removed in place through the iterator, which
			// avoids a concurrent-modification error while looping.
			Iterator<GetCompanyForMap> iterator = mAllList.iterator();
			while(iterator.hasNext()){// 过滤供应商名称为空的数据
				GetCompanyForMap getCompanyForMap = iterator.next();
				if(StringUtil.isEmpty(getCompanyForMap.suppliername)){
					iterator.remove();
				}
			}
			// The first five picks are shown at once; the refresh button later re-samples from the
			// same mAllList.
			refresh();

		}

		@Override
		public void onResponseFailed(String result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				String status = JsonUtil.getJsonValueByKey(result, "state");
				// Only state "-1" reveals the "no nearby shops" text; other failure states just
				// close the dialog.
				if (StringUtil.isSame(status, "-1")) {
					ToastUtil.showToast(getApplicationContext(), "暂无周围商家");
					tvNearNoShop.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Reached if reading the failure body throws, for example when the result is not
				// parseable JSON.
				ToastUtil.showToast(getApplicationContext(), "获取周围商家失败");
			}
		}
	}

	class GetQpSupplierHttpListener extends DefaultHttpCallback {
		public GetQpSupplierHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			hiddeNoSearch();
			if (dialog != null) {
				dialog.dismiss();
			}
			// Rows from the previous search are cleared before the new results are added, so the
			// results are never appended twice.
			lineLayout.removeAllViews();
			lineLayout.setVisibility(View.VISIBLE);
			List<GetQpSupplier> mList = JsonUtil.toObjectList(result, GetQpSupplier.class);
			dynamicAddSupply(mList);

		}

		@Override
		public void onResponseFailed(String result) {
			String state = JsonUtil.getJsonValueByKey(result, "state");
			String data = "";
			lineLayout.removeAllViews();
			lineLayout.setVisibility(View.GONE);

			if (dialog != null) {
				dialog.dismiss();
			}
			// A failed search hides the results and offers the custom-add option. For state "-2",
			// the server's "table" field is shown as the toast text.
			showNoSearchSupply();
			if (StringUtil.isSame("-2", state)) {
				data = JsonUtil.getJsonValueByKey(result, "table");
				ToastUtil.showmToast(getApplicationContext(), data, 1);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position refers to the displayed subset mList, not the full mAllList.
		if (mList != null && mList.size() > 0) {
			GetCompanyForMap data = mList.get(position);
			Intent intent = new Intent(this, SupplierCard.class);
			SupplierList supplierList = new SupplierList();
			supplierList.linkmobile = data.linkmobile;
			// The fields are copied into a SupplierList, mapping supplierid to id, because
			// SupplierCard reads the "supplierList" extra. The "near" extra tells it that the
			// entry came from the nearby list.
			supplierList.id = data.supplierid;
			supplierList.suppliername = data.suppliername;
			supplierList.linkname = data.linkname;
			supplierList.address = data.address;
			intent.putExtra("supplierList", supplierList);
			intent.putExtra("near", "near");
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SupplierShopAddActivity3");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SupplierShopAddActivity3");
		MobclickAgent.onPause(this);
	}

}
