/*
 * Lets the user pick a store location by tapping a Baidu map, shows the reverse-geocoded address,
 * and on confirmation writes coordinates and address into the shared AppContext store. onCreate
 * reads the extras, then runs four steps in order: init binds the views, GetStoreAddress centres
 * the map and places the first marker, UpdateStoreAddress installs the tap handler, and
 * toAddressString starts the first lookup. The fields lat and longLa are shared state: taps
 * overwrite them, and both the geocoder request and the save dialog read them. Geocode results
 * reach onGetReverseGeoCodeResult asynchronously through the GeoCoder listener.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class AddressMarkActivity extends BaseActivity implements View.OnClickListener ,OnGetGeoCoderResultListener {
	
	/**
	 * Editable address box. When IsEmpty is non-empty, its text is what gets saved.
	 */
	EditText tv_location;
	/**
	 * Shown only while the address box is empty.
	 */
	ImageView iv_update;
	
	AppContext appContext;
	File tempFile;
	BaiduMap mBaiduMap;
	MapView mMapView = null;
	/**
	 * Address is the value written on confirm. ParentAddress is the address passed in by the
	 * caller.
	 */
	String Address,ParentAddress;
	GeoCoder mSearch = null; 
	/**
	 * When IsEmpty equals "1", geocode results overwrite the address box. When it holds any
	 * non-empty value, confirm saves the box text instead of ParentAddress.
	 */
	String IsEmpty;
	/**
	 * Marker coordinates. A zero in either one counts as unset in GetStoreAddress.
	 */
	double longLa,lat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu SDK must be initialised before the layout containing the MapView is inflated,
		// so this line comes before setContentView.
		SDKInitializer.initialize(getApplicationContext());
		AppContext.getInstance().addActivity3(this);
		appContext = (AppContext)getApplication();
		setContentView(R.layout.activity_address_mark);
		Intent intent = getIntent();
		if(intent!=null){
			IsEmpty = intent.getStringExtra("IsEmpty");
			ParentAddress = intent.getStringExtra("ParentAddress");
			longLa = StringUtil.parseDouble(intent.getStringExtra("longLa"));
			lat = StringUtil.parseDouble(intent.getStringExtra("lat"));
		}
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mSearch = GeoCoder.newInstance();
		// The listener is registered before toAddressString sends the first request, so that first
		// result is delivered here.
		mSearch.setOnGetGeoCodeResultListener(this);
		init();
		// GetStoreAddress must run before toAddressString, because it may replace zero coordinates
		// with the stored ones that the first lookup then uses.
		GetStoreAddress();
		UpdateStoreAddress();
		toAddressString();
	}
	/**
	 * 初始化
	 */
	private void init(){
		RelativeLayout rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
		rl_editor.setVisibility(View.VISIBLE);
		rl_editor.setOnClickListener(this);
		TextView tv_editor = (TextView)findViewById(R.id.tv_editor);
		tv_editor.setText("完成");
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText("地址标注");
		tv_location = (EditText)findViewById(R.id.tv_location);
		iv_update = (ImageView)findViewById(R.id.iv_update);
		iv_update.setOnClickListener(this);
		if(!StringUtil.isEmpty(ParentAddress)){
			tv_location.setText(ParentAddress);
		}
		tv_location.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// temp is set in onTextChanged, which fires before afterTextChanged, so its length
				// matches the current text. The icon hides as soon as anything is typed and
				// reappears when the box is cleared.
				if(temp.length() > 0){
					iv_update.setVisibility(View.GONE);
				}else if(temp.length() == 0){
					iv_update.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * 获取商户地址位置
	 */
	private void GetStoreAddress(){
		// If either coordinate is zero, the stored latitude and "lontitude" values are used, but
		// only when a stored address exists. Otherwise the zeros stay as they are.
		if(lat==0 || longLa==0){
			String address = (String) appContext.get("address");
			if(!StringUtil.isEmpty(address)){
				lat = (Double) appContext.get("latitude");
				longLa = (Double) appContext.get("lontitude");
			}
		}
		LatLng cenpt = new LatLng(lat,longLa);
		// Centres the map on the point at zoom level 17. A marker for the same point is added
		// below.
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(17).build();
		//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		//改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		 //定位图标
	    BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
	    mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(null, true, mCurrentMarker));
        //定义Maker坐标点
        LatLng point = new LatLng(lat,longLa);
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
	}
	/**
	 * 更新商户地址位置
	 */
	private void UpdateStoreAddress(){
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			/**
	         * 地图内 Poi 单击事件回调函数
	         * @param mapPoi 点击的 poi 信息
	         */
			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return false;
			}
			@Override
			public void onMapClick(LatLng point) {
				// Moves the chosen point. The new coordinates are stored so confirm saves them.
				// clear() removes the earlier marker so only one remains, and the new point is
				// then reverse-geocoded.
				longLa = point.longitude;
				lat = point.latitude;
	            //构建Marker图标
	            BitmapDescriptor bitmap = BitmapDescriptorFactory
	                    .fromResource(R.drawable.icon_gcoding);
	            //构建MarkerOption，用于在地图上添加Marker
	            OverlayOptions option = new MarkerOptions()
	                    .position(point)
	                    .icon(bitmap);
	            //在地图上添加Marker，并显示
	            mBaiduMap.clear();
	            mBaiduMap.addOverlay(option);
	            toAddressString();
			}
		});
	}
	/**
	 * 地址解析
	 */
	private void toAddressString(){
		//根据 经纬度坐标 反编译 地址
		LatLng ptCenter = new LatLng(lat, longLa);
		// Asynchronous: the address arrives later in onGetReverseGeoCodeResult, not as a return
		// value.
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On a null result or any error, a toast is shown and the address box keeps its text.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
		}else{
			// Only "1" lets the looked-up address replace the box text. With any other IsEmpty
			// value, the passed-in or typed text stays.
			if(StringUtil.isSame(IsEmpty, "1")){
				tv_location.setText(result.getAddress());
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_editor:
			// A non-empty IsEmpty saves the edited box text. A null or empty IsEmpty saves
			// ParentAddress, ignoring any edits.
			if(!StringUtil.isEmpty(IsEmpty)){
				 Address = tv_location.getText().toString();
			}else{
				Address = ParentAddress;
			}
			SureUpdateAddress();
			break;
		default:
			break;
		}
	}
	/**
	 * 更新地址框
	 */
	private void SureUpdateAddress(){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.update_address_dialog, null); // 得到加载view
		// Nothing is saved until OK is pressed. Cancel or a tap outside only dismisses the dialog.
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Button bnCancle = (Button) dialogView.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) dialogView.findViewById(R.id.bn_ok);
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		bn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Coordinates are saved as strings under localLongLa and localLat (for example
				// 31.2 becomes "31.2"). GetStoreAddress reads Double values under different keys;
				// only "address" is shared.
				AppContext.getInstance().put("localLongLa", longLa+"");
				AppContext.getInstance().put("localLat", lat+"");
				AppContext.getInstance().put("address", Address);
				finish();
			}
		});
		bnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		mSearch.destroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The MapView must receive the activity's resume and pause calls to keep its rendering in
		// step with the screen.
		mMapView.onResume();
		MobclickAgent.onPageStart("AddressMarkActivity");
		MobclickAgent.onResume(this);    
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		MobclickAgent.onPageEnd("AddressMarkActivity");
		MobclickAgent.onPause(this);    
	}

}
