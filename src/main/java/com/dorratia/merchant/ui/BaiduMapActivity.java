/*
 * Shows a map location in one of two modes, chosen from the launching intent. With a nonzero
 * latitude extra it only displays that point: it marks and centres it and hides the send button.
 * Otherwise it shows the device's location. It takes this from values cached in the application
 * object or, if no address is cached, starts location updates and waits two seconds for the cache
 * to fill. The send button then returns latitude, longitude and address to the caller as the
 * activity result, and the map view's lifecycle calls are forwarded from the activity's own.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.dorratia.merchant.R;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

public class BaiduMapActivity extends Activity implements
		android.view.View.OnClickListener {
	MapView mMapView; // 在布局文件添加控件
	BaiduMap mBaiduMap;

	double latitude;// 纬度
	double longitude;// 经度
	String address;// 地址

	AppContext appContext;

	Handler handler;
	Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The map SDK must be initialised before setContentView inflates the MapView in the
		// layout.
		SDKInitializer.initialize(getApplicationContext());
		appContext = (AppContext) getApplication();
		setContentView(R.layout.activity_baidumap);

		mMapView = (MapView) findViewById(R.id.bmapView);
		RelativeLayout rlBack = (RelativeLayout) this
				.findViewById(com.dorratia.merchant.R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(com.dorratia.merchant.R.id.tv_title);
		TextView tvSubmit = (TextView) findViewById(com.dorratia.merchant.R.id.tv_submit);
		tvSubmit.setText("发送");
		tvSubmit.setOnClickListener(this);
		tvSubmit.setVisibility(View.VISIBLE);
		tvTitle.setText("位置信息");
		mBaiduMap = mMapView.getMap();

		Intent intent = getIntent();
		if (intent != null) {
			latitude = intent.getDoubleExtra("latitude", 0);
		}
		// A latitude of exactly 0, or no extra at all, counts as no location given and switches to
		// the current-location mode.
		if (intent != null && latitude != 0) {
			tvSubmit.setVisibility(View.GONE);
			longitude = intent.getDoubleExtra("longitude", 0);
			addMark(latitude, longitude);
			setcenter(latitude, longitude);

		} else {
			tvSubmit.setVisibility(View.VISIBLE);
			// The application object caches location under "address", "latitude" and "lontitude";
			// coordinates are read only when a non-empty address shows the cache is filled.
			address = (String) appContext.get("address");
			if (!StringUtil.isEmpty(address)) {
				latitude = (double) appContext.get("latitude");
				longitude = (double) appContext.get("lontitude");
				addMark(latitude, longitude);
				setcenter(latitude, longitude);
			} else {
				initCurrentLocation();
			}
		}

	}

	/**
	 * Each call adds another marker overlay; nothing here clears earlier ones.
	 */
	private void addMark(double lanting, double longtang) {
		// 定义Maker坐标点
		LatLng point = new LatLng(lanting, longtang);
		// 构建Marker图标
		BitmapDescriptor myBitMap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_my_address);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(point).icon(
				myBitMap);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}

	private void initCurrentLocation() {
		appContext.initLocationClient();
		handler = new Handler();
		// The dialog is also kept in a field so onDestroy can dismiss it if the activity closes
		// during the wait.
		final Dialog dialog = DialogUtil.createLoadingDialog(this,
				getString(R.string.wait));
		loadingDialog = dialog;
		dialog.show();
		// After 2000 ms the cache is read once with no retry, so a fix that arrives later only
		// leaves the failure toast.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
				address = (String) appContext.get("address");
				if (!StringUtil.isEmpty(address)) {
					latitude = (double) appContext.get("latitude");
					longitude = (double) appContext.get("lontitude");

					addMark(latitude, longitude);
					setcenter(latitude, longitude);
				} else {
					ToastUtil.showmToast(BaiduMapActivity.this, "获取当前位置失败",
							500);
				}
			}
		}, 2000);
	}

	/**
	 * Moves the camera to the point at zoom level 15; it adds no marker, so callers pair it with
	 * addMark.
	 */
	public void setcenter(double lanting, double longtang) {
		LatLng cenpt = new LatLng(lanting, longtang);
		// 定义地图状态
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case com.dorratia.merchant.R.id.rl_back:
			finish();
			break;
		case com.dorratia.merchant.R.id.tv_submit:
			sendLocation();
			break;

		}
	}

	/**
	 * Reuses the launching intent as the result, so any extras it already carried go back too; the
	 * values are whatever the fields hold when send is pressed, which is zero and null if the
	 * delayed lookup has not filled them yet.
	 */
	public void sendLocation() {
		Intent intent = getIntent();
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("address", address);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
		MobclickAgent.onPageEnd("BaiduMapActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onPageStart("BaiduMapActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Removing pending callbacks stops the delayed lookup from running against a destroyed map
		// when the user leaves early.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		mMapView.onDestroy();
		super.onDestroy();
	}
}
