/*
 * Lets a merchant view and edit the store profile: name, address, contact, phone, opening hours,
 * business scope, introduction, logo and map location. It seeds the form from the cached
 * GetUserInfo and Login objects in PreferencesUtils, validates the input, and posts it to the
 * company-update endpoint. On success it writes the same values back to both cached objects. The
 * logo goes through camera or gallery, a square crop and a multipart upload, and only the returned
 * URL is later sent with the profile. Map coordinates come back through the shared AppContext
 * store on onResume and are pushed to the server at once, separately from the Save button.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mapapi.SDKInitializer;
import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.MultipartFormEntity;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.model.GetUserInfo;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.FileHelper;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.MyDialog;
import com.dorratia.merchant.util.RoundProgressBar;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Is its own click listener for every tappable view, dispatching on view id in onClick.
 */
public class StoreInfoActivity extends BaseActivity  implements View.OnClickListener{
	RoundProgressBar rpb,rpb2;
	/**
	 * Selects which time label the picker edits: 1 means opening time, 2 means closing time; it is
	 * read again when the picker reports a time.
	 */
	int TAG;
	RelativeLayout rlEditor;
	ImageView iv_pic,iv_map;
	EditText et_store_name,et_store_address,et_store_contact,et_store_phone,et_business,et_introduce;
	TextView tv_mark,tv_startTime,tv_endTime;
	ImageLoader mImageLoader;
	/**
	 * Cached login record; altreShopInfo rewrites its name, image and phone after each successful
	 * save.
	 */
	Login userInfo;
	/**
	 * Cached store profile; it is both the source for the form and the baseline that checkIsChange
	 * compares against.
	 */
	GetUserInfo mUserInfo;
	PreferencesUtils preferencesUtils;
	AppContext appContext;
	String longLa;  //经度
	String lat;		//纬度
	/**
	 * Logo URL that is sent as imgurl; it starts as the cached one and is replaced by the URL
	 * returned from a finished upload.
	 */
	String imgurl;
	RelativeLayout ll_Map;  //整个布局
	LinearLayout ll_unMarker;		//未标注地图
	Button btn_editorMap;   //编辑
	int AddressTag=1;
	/**
	 * Address text read from AppContext in onResume and sent by UpdateAddressServer.
	 */
	String Address;
	/**
	 * Snapshot of the form taken by CheckEditextValues or RegCheck; the success callback copies
	 * these into the cache, not the live widget text.
	 */
	String companyname,address,linkname,linkmobile,business,description;
	/**
	 * File path the camera was told to write to; empty when the gallery was used, which skips the
	 * camera branch of onActivityResult.
	 */
	String takePhotoPathStr = "";
	/**
	 * Path of the cropped image returned by the crop screen; it is the file that gets uploaded.
	 */
	String cliPath = "";
	Bitmap bitmap;
	int isCheckTag;     //对数据是否更改过进行判断  1:增删改过   0:没有修改
	int RegCheckTag;    //注册进入时通过判断 再跳转页面
	String  RegTag;     //由注册页面进入
	/**
	 * Set to 1 only by the save-confirmation dialog, so a successful save then closes the screen
	 * after a one-second delay.
	 */
	int jump;			//跳转标识位
	/**
	 * Reads the optional RegTag extra ("1" marks entry from registration) before init, because
	 * every back and save path branches on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the map SDK with the application context before the layout is inflated.
		SDKInitializer.initialize(getApplicationContext());
		AppContext.getInstance().addActivity3(this);
		appContext=AppContext.getInstance();
		setContentView(R.layout.activity_store_info);
		Intent intent=getIntent();    //由注册页面进入标识
		if (intent!=null) {
			RegTag = intent.getStringExtra("RegTag");
		}
		init();
	}

	/**
	 * Loads the cached profile, falls back to 08:00 and 18:00 for missing hours, wires every view,
	 * fills the form, then adds the address focus listener; load errors are only logged.
	 */
	private void init() {
		try {
			preferencesUtils=new PreferencesUtils(this);
			userInfo =(Login) preferencesUtils.getObjectFromSp(Login.class);
			mUserInfo=(GetUserInfo) preferencesUtils.getObjectFromSp(GetUserInfo.class);
			if (StringUtil.isEmpty(mUserInfo.beginworktime)) {
				mUserInfo.beginworktime="08:00";
			}
			if (StringUtil.isEmpty(mUserInfo.endworktime)) {
				mUserInfo.endworktime="18:00";
			}
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		// Both round bars start at 0: rpb tracks the logo download and upload, rpb2 the static map
		// image.
		rpb = (RoundProgressBar)findViewById(R.id.roundProgressBar2);
        rpb.setProgress(0);
        rpb2 = (RoundProgressBar)findViewById(R.id.roundProgressBar3);
        rpb2.setProgress(0);
		RelativeLayout rlBack=(RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("店铺信息");
		rlEditor=(RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setVisibility(View.VISIBLE);
		rlEditor.setOnClickListener(this);
		TextView tv_editor=(TextView) findViewById(R.id.tv_editor);
		tv_editor.setText("保存");
		tv_mark=(TextView) findViewById(R.id.tv_mark);
		tv_mark.setOnClickListener(this);
		RelativeLayout rl_time=(RelativeLayout) findViewById(R.id.rl_time);
		rl_time.setOnClickListener(this);
		iv_pic=(ImageView)findViewById(R.id.iv_pic);
		iv_pic.setOnClickListener(this);
		et_store_name=(EditText) findViewById(R.id.tv_store_name);
		et_store_address=(EditText) findViewById(R.id.et_store_address);
		et_store_address.setOnClickListener(this);
		et_store_contact=(EditText) findViewById(R.id.tv_store_contact);
		et_store_phone=(EditText) findViewById(R.id.et_store_phone);
		tv_startTime=(TextView) findViewById(R.id.tv_startTime);
		tv_endTime=(TextView) findViewById(R.id.tv_endTime);
		et_business=(EditText) findViewById(R.id.tv_business);
		et_introduce=(EditText) findViewById(R.id.tv_introduce);
		ll_Map=(RelativeLayout) findViewById(R.id.rl_Map);
		ll_unMarker=(LinearLayout) findViewById(R.id.ll_unMarker);
		btn_editorMap=(Button) findViewById(R.id.btn_editorMap);
		iv_map=(ImageView) findViewById(R.id.iv_map);
		btn_editorMap.setOnClickListener(this);
		tv_startTime.setOnClickListener(this);
		tv_endTime.setOnClickListener(this);
		// Filled before the focus listener is attached, so setting the address text here cannot
		// open the map picker.
		BindStoreData();
		//输入框获取焦点弹地图
		et_store_address.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Only an empty address field opens the picker, flagged with IsEmpty "1"; a filled
				// field needs the mark or edit-map button instead.
				if(hasFocus){
					String  AddRess=et_store_address.getText().toString();
					if (StringUtil.isEmpty(AddRess)) {
						Intent intent=new Intent(StoreInfoActivity.this,AddressMarkActivity.class);
						intent.putExtra("IsEmpty", "1");
						intent.putExtra("longLa", longLa);
						intent.putExtra("lat", lat);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Copies the cached profile into the widgets, derives longLa and lat from the coordinate
	 * string, starts the logo download, and shows either the map preview or the unmarked
	 * placeholder.
	 */
	private void BindStoreData() {
		et_store_name.setText(mUserInfo.companyname);
		et_store_address.setText(mUserInfo.address);
		et_store_contact.setText(mUserInfo.companyman);
		et_store_phone.setText(mUserInfo.servicestel);
		// The coordinate is "longitude,latitude": "116.40,39.91" gives longLa "116.40" and lat
		// "39.91"; "116.40" or "116.40," splits to one part, so lat becomes "0".
		if (!StringUtil.isEmpty(mUserInfo.coordinate)) {
			String longlaStr[]=mUserInfo.coordinate.split(",");
			if (longlaStr.length>1) {
				longLa=longlaStr[0];
				lat=longlaStr[1];
			}else if (longlaStr.length>0&&longlaStr.length<2){
				longLa=longlaStr[0];
				lat="0";
			}
		}
		else {
			// With no coordinate both parts are "0"; the map URL below is still built but is not
			// loaded in this case.
			longLa="0";
			lat="0";
		}
		if (!StringUtil.isEmpty(mUserInfo.beginworktime)) {
			tv_startTime.setText(mUserInfo.beginworktime);
		}else {
			mUserInfo.beginworktime="08:00";
			tv_startTime.setText("08:00");
		}
		if (!StringUtil.isEmpty(mUserInfo.endworktime)) {
			tv_endTime.setText(mUserInfo.endworktime);
		}else {
			mUserInfo.endworktime="18:00";
			tv_endTime.setText("18:00");
		}
		et_business.setText(mUserInfo.business);
		et_introduce.setText(mUserInfo.productdesc);
		// Progress of the logo download is reported to downLoadhandler, which drives rpb.
		mImageLoader=new ImageLoader(getApplicationContext());
		if (!StringUtil.isEmpty(mUserInfo.companyimageurl)) {
			mImageLoader.DisplayImage(mUserInfo.companyimageurl, iv_pic, false, downLoadhandler);
		}
		// Keeps the current logo URL so a save without a new upload resends the same image.
		imgurl=mUserInfo.companyimageurl;
		// Static map URL centred on and marking the store at zoom 15, e.g. center=116.40,39.91 and
		// markers=116.40,39.91.
		String addressurl="http://api.map.baidu.com/staticimage?center="+longLa+","+lat+"&zoom=15&markerStyles=m,,0xFF0000&markers="+longLa+","+lat;
		if (!StringUtil.isEmpty(mUserInfo.coordinate)) {
			try {
				ll_Map.setVisibility(View.VISIBLE);
				ll_unMarker.setVisibility(View.GONE);
				// If decoding throws, the exception is swallowed and the map area stays visible
				// without an image.
				String url2 = URLDecoder.decode(addressurl, "ASCII");
				mImageLoader.DisplayImage(url2, iv_map, false,downLoadhandler2);
			} catch (UnsupportedEncodingException e) {
			}
		}else {
			ll_Map.setVisibility(View.GONE);
			ll_unMarker.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles back, logo, both time labels, the two map buttons that open AddressMarkActivity, and
	 * Save.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:  //注册返回的标识
			// A store reached from registration cannot be left until a save has succeeded
			// (RegCheckTag == 1); it then goes on to MainActivity.
			if (StringUtil.isSame(RegTag, "1")) {
				if (RegCheckTag==1) {
					Intent intent=new Intent(this,MainActivity.class);
					startActivity(intent);
					finish();
				}else {
					ToastUtil.showmToast(this, "请填写详细信息，确认保存", 100);
				}
			}else {   //个人信息返回
				// Sets isCheckTag; an unchanged form closes once the three required fields are
				// filled, while a changed form must also pass the mobile-number check and then
				// asks whether to save.
				checkIsChange();
				if (isCheckTag==0) {    //未改变
					String companyname=et_store_name.getText().toString();
					String linkname=et_store_contact.getText().toString();
					String linkmobile=et_store_phone.getText().toString();
					if (StringUtil.isEmpty(companyname)){
						ToastUtil.showmToast(this, "请输入公司名称", 100);
					}else if (StringUtil.isEmpty(linkname)){
						ToastUtil.showmToast(this, "请输入联系人名称", 100);
					}else if (StringUtil.isEmpty(linkmobile)){
						ToastUtil.showmToast(this, "请输入电话号码", 100);
					}else {
						finish();
					}
				}else if (isCheckTag==1) {  //更改过
					String companyname=et_store_name.getText().toString();
					String linkname=et_store_contact.getText().toString();
					String linkmobile=et_store_phone.getText().toString();
					if (StringUtil.isEmpty(companyname)){
						ToastUtil.showmToast(this, "请输入公司名称", 100);
					}else if (StringUtil.isEmpty(linkname)){
						ToastUtil.showmToast(this, "请输入联系人名称", 100);
					}else if (StringUtil.isEmpty(linkmobile)){
						ToastUtil.showmToast(this, "请输入电话号码", 100);
					}else if (!StringUtil.isMobileNO(linkmobile)) {
						ToastUtil.showmToast(this, "请输入正确的电话号码", 100);
					}else {
						WarnSave();
					}
				}
			}
		break;
		case R.id.iv_pic:  //拍照和相册存储
			// Offers camera or gallery; the result comes back in onActivityResult.
			MyDialog.ShowDialog(this, "请选择", new String[]{"拍照","相册"}, new MyDialog.DialogItemClickListener() {
				@Override
				public void confirm(String str) {
					if (str == "拍照") {
						// A timestamped name gives each shot a new file, e.g.
						// img_1700000000000.jpg.
						String fileName = "img_" + System.currentTimeMillis() + ".jpg";
						takePhotoPathStr = ImageUtil.takePhoto(StoreInfoActivity.this, fileName);
					}else if (str=="相册") {
						ImageUtil.choosePhoto(StoreInfoActivity.this);
					}
				}
			});
			break;
		case R.id.tv_startTime:
			TAG=1;
			showTimeDialog();
			break;
		case R.id.tv_endTime:
			TAG=2;
			showTimeDialog();
			break;
		// With an address, the text goes to the marker screen as ParentAddress; without one,
		// IsEmpty "1" is sent. Both carry the current longLa and lat.
		case R.id.tv_mark:    //标注地址按钮     
			String  AddRess=et_store_address.getText().toString();
			if (StringUtil.isEmpty(AddRess)) {
				Intent intent=new Intent(StoreInfoActivity.this,AddressMarkActivity.class);
				intent.putExtra("IsEmpty", "1");
				intent.putExtra("longLa", longLa);
				intent.putExtra("lat", lat);
				startActivity(intent);
			}else {
				Intent intent=new Intent(StoreInfoActivity.this,AddressMarkActivity.class);
				intent.putExtra("ParentAddress", AddRess);
				intent.putExtra("longLa", longLa);
				intent.putExtra("lat", lat);
				startActivity(intent);
			}
			break;
		case R.id.btn_editorMap:  //地图信息编辑
			String  AddRess2=et_store_address.getText().toString();
			if (StringUtil.isEmpty(AddRess2)) {
				Intent intent=new Intent(StoreInfoActivity.this,AddressMarkActivity.class);
				intent.putExtra("IsEmpty", "1");
				intent.putExtra("longLa", longLa);
				intent.putExtra("lat", lat);
				startActivity(intent);
			}else {
				Intent intent=new Intent(StoreInfoActivity.this,AddressMarkActivity.class);
				intent.putExtra("ParentAddress", AddRess2);
				intent.putExtra("longLa", longLa);
				intent.putExtra("lat", lat);
				startActivity(intent);
			}
			break;
		// Registration entry saves through RegCheck; normal entry saves through
		// CheckEditextValues, which also disables Save until the request finishes.
		case R.id.rl_editor:
			if (StringUtil.isSame(RegTag, "1")) {
				RegCheck();
			}else {
				CheckEditextValues();
			}
			
			break;
		default:
			break;
		}
	}
   
	/**
	 * 跟新本地信息
	 */
	public void altreShopInfo(){
		// Mirrors name, logo and phone into the Login record; xpartsid is only filled from
		// companyid when it is still empty, so an existing id is kept.
		if (userInfo != null&&mUserInfo!=null) {
			userInfo.name=mUserInfo.companyname;
			userInfo.faceimgurl=mUserInfo.companyimageurl;
			userInfo.mobile=mUserInfo.servicestel;
			if (StringUtil.isEmpty(userInfo.xpartsid)&&!StringUtil.isEmpty(mUserInfo.companyid)) {
				userInfo.xpartsid=mUserInfo.companyid+"";
			}
			preferencesUtils.save(userInfo);
		}
	}
	
	/**
	 * 弹出时间框
	 */
	private void showTimeDialog() {
		// The picker opens at 07:00 for the opening time and 18:00 for the closing time, ignoring
		// the current label text, and stays at hour 0 if TAG is neither.
		int i=0;
		if (TAG==1) {
			i=7;
		}else if (TAG==2) {
			i=18;
		}
		// The last argument selects the 24-hour picker.
		TimePickerDialog time=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Hours and minutes are zero-padded to two digits: 9:05 becomes "09:05", 14:30
				// stays "14:30".
				String hour,minu;
				if (hourOfDay<10) {
					hour = "0"+hourOfDay;
				}else {
					hour=hourOfDay+"";
				}
				if (minute<10) {
					minu = "0"+minute;
				}else {
					minu= minute+"";
				}
				if (TAG==1) {
					tv_startTime.setText(hour+":"+minu);
				}else if (TAG==2) {
					tv_endTime.setText(hour+":"+minu);
				}
				
			}
		}, i, 0, true);
		time.show();
	}
	/**
	 * Captures the form into the shared fields, validates, then disables Save and sends the
	 * update. The phone format is checked before the empty-field checks, so an empty phone is
	 * judged by isMobileNO first.
	 */
	private void CheckEditextValues(){
		companyname=et_store_name.getText().toString();
		linkmobile=et_store_phone.getText().toString();;
		linkname=et_store_contact.getText().toString();
		address=et_store_address.getText().toString();
		business=et_business.getText().toString();
		description=et_introduce.getText().toString();;
		// Sent as "start-end", e.g. "08:00-18:00".
		String officehours =tv_startTime.getText().toString()+"-"+tv_endTime.getText().toString();
		if (!StringUtil.isMobileNO(linkmobile)){
			ToastUtil.showmToast(this, "请正确输入手机号码", 100);
		}else if (StringUtil.isEmpty(companyname)){
			ToastUtil.showmToast(this, "请输入公司名称", 100);
		}else if (StringUtil.isEmpty(linkname)){
			ToastUtil.showmToast(this, "请输入联系人名称", 100);
		}else if (StringUtil.isEmpty(linkmobile)){
			ToastUtil.showmToast(this, "请输入电话号码", 100);
		}else {
			// Save stays disabled until the callback re-enables it, which blocks duplicate
			// submissions.
			rlEditor.setClickable(false);
			UpdateCompany(officehours);
		}
	}
	/**
	 * 更新公司信息
	 */
	private void UpdateCompany(String officehours) {
		// Sends nothing when the login id equals the empty string.
		if (!StringUtil.isSame(userInfo.id, "")) {
			ApiCaller apiCaller = new ApiCaller(new UpdateCompanyHttpCallBack(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			// Targets the company by the Login record's xpartsid, not by the user id.
			textFields.put("companyid", userInfo.xpartsid);
			textFields.put("companyname", companyname);
			textFields.put("imgurl", imgurl);
			textFields.put("address", address);
			textFields.put("linkname", linkname);
			textFields.put("linkmobile",linkmobile);
			textFields.put("officehours", officehours);
			textFields.put("business", business);
			textFields.put("description", description);
			LogFactory.createLog().i(textFields);
			RequestEntity requestEntity = new RequestEntity("http://api.merchant.example:10000/CommercialService.asmx/UpdateCompany", 1,
					textFields);
			apiCaller.call(requestEntity, this);
		}
	}
	/**
	 * Requests 0 (camera) and 1 (gallery) both lead to ClipPictureActivity with a 1.0 ratio, a
	 * square crop, under request code 7. Code 7 then decodes the cropped file and uploads it.
	 * Anything other than RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				if (!StringUtil.isEmpty(takePhotoPathStr)) {
					Intent intent = new Intent(this,  ClipPictureActivity.class);
					intent.putExtra("path", takePhotoPathStr);
					intent.putExtra("clipRatio", 1.0d);
					startActivityForResult(intent, 7);
				}
				break;
			case 1:
				if (data != null) {
					Uri selectedImage = data.getData();
					// A gallery URI that cannot be turned into a local path is dropped without
					// feedback.
					if (!StringUtil.isEmpty(selectedImage)) {
						String localPath = ImageUtil.uriConverToPath(getApplicationContext(), selectedImage);
						if (!StringUtil.isEmpty(localPath)) {
							Intent intent = new Intent(this, ClipPictureActivity.class);
							intent.putExtra("path", localPath);
							intent.putExtra("clipRatio", 1.0d);
							startActivityForResult(intent, 7);
						}
					}
				}
				break;
			case 7:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						cliPath = data.getStringExtra("path");
						if (!StringUtil.isEmpty(cliPath)) {
							// Once a crop exists, the full-size camera file is deleted; gallery
							// originals are never deleted because takePhotoPathStr is empty for
							// them.
							if (!StringUtil.isEmpty(takePhotoPathStr)) {
								FileHelper.deleteFile(takePhotoPathStr);
							}
							// If decoding fails the bitmap is null, and addUpload then does
							// nothing.
							bitmap= BitmapFactory.decodeFile(cliPath);
							addUpload();
						}
					}

				}
				break;
			}
		}
	}

	/**
	 * Sends the cropped file as multipart form data with the user id, token, type 1, company id
	 * and file name. Upload progress is reported to handler. The preview is updated before the
	 * request, so the image appears even if the upload later fails.
	 */
	private void addUpload() {
		if (userInfo != null&&bitmap!=null) {
			File file = new File(cliPath);
			if (file!=null) {
				rpb.setVisibility(View.VISIBLE);   //圆形进度条
				rpb.setProgress(0);
				ApiCaller apiCaller = new ApiCaller(new DoUploadImageHttpCallback(getApplicationContext()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("userId", userInfo.id);
				textFields.put("token", userInfo.token);
				textFields.put("type", 1);
				textFields.put("companyid",userInfo.companyid);
				textFields.put("fileName", file.getName());
				MultipartFormEntity multipartFormEntity = new MultipartFormEntity("http://api.merchant.example:10000/UploadUserImage.ashx");
				multipartFormEntity.setTextFields(textFields);
				multipartFormEntity.setFileField(file);
				multipartFormEntity.setFileFieldName(file.getName());
				// Upload progress messages carry the percentage in what; handler copies it onto
				// rpb.
				multipartFormEntity.setHandler(handler);
				iv_pic.setImageBitmap(bitmap);
				apiCaller.call(multipartFormEntity, this);
			}
		}
	}
     // 图片操作上传回调
	  class DoUploadImageHttpCallback extends DefaultHttpCallback{
		  /**
		   * Loading dialog created in onRequestPrepared and dismissed by either outcome.
		   */
		  Dialog uploaDialog=null;
			public DoUploadImageHttpCallback(Context context) {
				super(context);
			}
			@Override
			public void onRequestPrepared() {
				uploaDialog=DialogUtil.createLoadingDialog(StoreInfoActivity.this, StoreInfoActivity.this.getResources().getString(R.string.wait));
				uploaDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onResponseSuccess(String result) {
				uploaDialog.dismiss();
				// Only stores the new URL; the profile on the server changes when the next
				// UpdateCompany sends imgurl.
				imgurl=JsonUtil.getJsonValueByKey(result,"url");
				rpb.setVisibility(View.GONE);
				
			}
			@Override
			public void onResponseFailed(String result) 
			{
				// On failure imgurl keeps its previous value, although the preview already shows
				// the new bitmap.
				ToastUtil.showmToast(StoreInfoActivity.this.getApplicationContext(), "上传失败,请重试", 1);
				uploaDialog.dismiss();
				rpb.setVisibility(View.GONE);
				
			}
	    }
	  
     
     /**
      * Sets isCheckTag to 0 only when the logo URL and every form field match the cached profile,
      * otherwise to 1. A null imgurl counts as "", and only the opening time is trimmed before
      * comparing.
      */
     private void checkIsChange() {
    	 String Upurl="";
    	 if (!StringUtil.isEmpty(imgurl)) {
    		 Upurl=imgurl; 
    	 }
    	 String UpcompanyName=et_store_name.getText().toString();   
    	 String UpAddress=et_store_address.getText().toString();
    	 String UpcontactName=et_store_contact.getText().toString();
    	 String UpcontactPhone=et_store_phone.getText().toString();
    	 String UpBussiness=et_business.getText().toString();
    	 String Upintroduce=et_introduce.getText().toString();
    	 if (StringUtil.isSame(mUserInfo.companyimageurl,Upurl)&&
    		 StringUtil.isSame(mUserInfo.companyname,UpcompanyName)&&
    		 StringUtil.isSame(mUserInfo.address,UpAddress)&&
    		 StringUtil.isSame(mUserInfo.companyman,UpcontactName)&&
    		 StringUtil.isSame(mUserInfo.servicestel,UpcontactPhone)&&
    		 StringUtil.isSame(mUserInfo.beginworktime, tv_startTime.getText().toString().trim())&&
    		 StringUtil.isSame(mUserInfo.endworktime, tv_endTime.getText().toString())&&
    		 StringUtil.isSame(mUserInfo.business,UpBussiness)&&
    		 StringUtil.isSame(mUserInfo.productdesc, Upintroduce)) {
			isCheckTag=0;
		}else {
			isCheckTag=1;
		}
	}
     
     /**
      * Asks whether to save. Confirm sets jump and reruns the normal save, so success closes the
      * screen; cancel dismisses the dialog and stays on the form.
      */
     private void WarnSave() {
 		View dialogView = LayoutInflater.from(StoreInfoActivity.this).inflate(R.layout.save_dialog, null);
 		final Dialog dialog = new Dialog(this,R.style.alertView);
 		Button bnCancle= (Button) dialogView.findViewById(R.id.bn_cancle);
 		Button bn_ok=(Button) dialogView.findViewById(R.id.bn_ok);
 		// The dialog is shown before its content view is set.
 		dialog.show();
 		dialog.setContentView(dialogView);
 		dialog.setCanceledOnTouchOutside(true);
 		bn_ok.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();    
 				jump=1;
 				CheckEditextValues();
 			}
 		});
 		bnCancle.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				dialog.dismiss();    
 			}
 		});
 	}
 	// 更新公司信息回调
	 class UpdateCompanyHttpCallBack extends DefaultHttpCallback {
            /**
             * Loading dialog shown while the update request runs.
             */
            Dialog dialog;
			public UpdateCompanyHttpCallBack(Context context) {
				super(context);
			}
			@Override
			public void onRequestPrepared() {
				dialog=DialogUtil.createLoadingDialog(StoreInfoActivity.this, "请稍后...");
				dialog.show();
			}
			@Override
			public void onResponseSuccess(String result) {
				LogFactory.createLog().i(result);
				dialog.dismiss();
				// An empty response leaves the cache untouched and Save stays disabled.
				if (!StringUtil.isEmpty(result)) {
					// The company id returned by the server becomes mUserInfo.companyid, which
					// altreShopInfo may copy into an empty Login.xpartsid.
					String xpartsId=JsonUtil.getJsonValueByKey(result,"xpartsId" );
					rlEditor.setClickable(true);
					mUserInfo.companyname=companyname;
					mUserInfo.beginworktime=tv_startTime.getText().toString().trim();
					mUserInfo.endworktime=tv_endTime.getText().toString().trim();
					mUserInfo.servicestel=linkmobile;
					mUserInfo.companyman=linkname;
					mUserInfo.address=address;
					mUserInfo.business=business;
					mUserInfo.productdesc=description;
					mUserInfo.companyimageurl=imgurl;
					mUserInfo.companyid=xpartsId;
					// The cache is updated from the values captured at validation time, so
					// checkIsChange then sees the form as unchanged.
					preferencesUtils.save(mUserInfo);
					altreShopInfo(); 
					ToastUtil.showmToast(StoreInfoActivity.this, "保存成功", 100);
				    // From registration, success only unlocks leaving; the user must still press
				    // back to reach MainActivity.
				    if (StringUtil.isSame(RegTag, "1")) {   //从注册进入
				    	RegCheckTag=1;
					}else {
						if (jump==1) {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							},1000);
						}
					}
				}
			}
			@Override
			public void onResponseFailed(String result) {
				// Failure re-enables Save and leaves the cached profile unchanged.
				LogFactory.createLog().i(result);
				dialog.dismiss();
				rlEditor.setClickable(true);
				ToastUtil.showmToast(StoreInfoActivity.this, "保存失败", 100);
			}
	    }
     
     //用于增加控件进度
 	Handler handler = new Handler() {
 		// Sets rpb to the upload percentage sent by the multipart request.
 		@Override
 		public void handleMessage(Message msg) {
 			LogFactory.createLog().i(msg.what);
 			rpb.setProgress(msg.what);
 		}
 	};
 	/**
 	 * Same as handler but for rpb2, and it also makes rpb2 visible.
 	 */
 	Handler handler2 = new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			LogFactory.createLog().i(msg.what);
 			rpb2.setVisibility(View.VISIBLE);
 			rpb2.setProgress(msg.what);
 		}
 	};
 	//用于头标更新
 	Handler downLoadhandler = new Handler() {
		// Shows rpb with the logo-download percentage and hides it when the value reaches 100.
		@Override
		public void handleMessage(Message msg) {
			LogFactory.createLog().i("商户的头标"+msg.what);
			rpb.setProgress(msg.what);
			rpb.setVisibility(View.VISIBLE);
			if (msg.what==100) {
				rpb.setVisibility(View.GONE);
			}
			
		}
	};
	//用于图片标注
	Handler downLoadhandler2 = new Handler() {
		// Shows rpb2 while the static map image loads and hides it at 100.
		@Override
		public void handleMessage(Message msg) {
			rpb2.setProgress(msg.what);
			LogFactory.createLog().i("图片标注"+msg.what);
			rpb2.setVisibility(View.VISIBLE);
			if (msg.what==100) {
				rpb2.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Registration variant of CheckEditextValues: empty-field checks come before the phone-format
	 * check, and Save is not disabled while the request runs.
	 */
	private void RegCheck(){
		companyname=et_store_name.getText().toString();  
		String officehours =tv_startTime.getText().toString()+"-"+tv_endTime.getText().toString();
		linkmobile=et_store_phone.getText().toString();;
		linkname=et_store_contact.getText().toString();
		address=et_store_address.getText().toString();
		business=et_business.getText().toString();
		description=et_introduce.getText().toString();;
			
			if (StringUtil.isEmpty(companyname)){
				ToastUtil.showmToast(this, "请输入公司名称", 100);
			}else if (StringUtil.isEmpty(linkname)){
				ToastUtil.showmToast(this, "请输入联系人名称", 100);
			}else if (StringUtil.isEmpty(linkmobile)){
				ToastUtil.showmToast(this, "请输入电话号码", 100);
			}else if (!StringUtil.isMobileNO(linkmobile)){
				ToastUtil.showmToast(this, "请输入正确的电话号码", 100);
			}else {
				UpdateCompany(officehours);
			}
			
	}
	
	/**
	 * 返回事件监听
	 */
	@Override
	public void onBackPressed() {
		// Mirrors the back button in onClick, except that an unchanged form here must also have a
		// valid mobile number before the screen closes.
		if (StringUtil.isSame(RegTag, "1")) {
			if (RegCheckTag==1) {
				Intent intent=new Intent(this,MainActivity.class);
				startActivity(intent);
				finish();
			}else {
				ToastUtil.showmToast(this, "请填写详细信息，确认保存", 100);
			}
		}else {   //个人信息返回
			checkIsChange();
			if (isCheckTag==0) {    //未改变
				String companyname=et_store_name.getText().toString();
				String linkname=et_store_contact.getText().toString();
				String linkmobile=et_store_phone.getText().toString();
				if (StringUtil.isEmpty(companyname)){
					ToastUtil.showmToast(this, "请输入公司名称", 100);
				}else if (StringUtil.isEmpty(linkname)){
					ToastUtil.showmToast(this, "请输入联系人名称", 100);
				}else if (StringUtil.isEmpty(linkmobile)){
					ToastUtil.showmToast(this, "请输入电话号码", 100);
				}else if (!StringUtil.isMobileNO(linkmobile)) {
					ToastUtil.showmToast(this, "请输入正确的电话号码", 100);
				}else {
					finish();
				}
			}else if (isCheckTag==1) {  //更改过
				String companyname=et_store_name.getText().toString();
				String linkname=et_store_contact.getText().toString();
				String linkmobile=et_store_phone.getText().toString();
				if (StringUtil.isEmpty(companyname)){
					ToastUtil.showmToast(this, "请输入公司名称", 100);
				}else if (StringUtil.isEmpty(linkname)){
					ToastUtil.showmToast(this, "请输入联系人名称", 100);
				}else if (StringUtil.isEmpty(linkmobile)){
					ToastUtil.showmToast(this, "请输入电话号码", 100);
				}else if (!StringUtil.isMobileNO(linkmobile)) {
					ToastUtil.showmToast(this, "请输入正确的电话号码", 100);
				}else {
					WarnSave();
				}
			}
		}
	}
	
	//获取地图标注地址及经纬度
		@Override
		protected void onResume() {
			// Picks up results left in AppContext by the address-marking screen, since that screen
			// is started with startActivity and returns no result.
			super.onResume();
			// Runs the base activity's token check on every resume.
			super.checkToken();
			MobclickAgent.onPageStart("StoreInfoActivity"); 
			MobclickAgent.onResume(this);
		     // The localLongLa key decides whether new coordinates are waiting.
		     String localAddressPathStr = (String)AppContext.getInstance().get("localLongLa");
		     Address=(String)AppContext.getInstance().get("address");
		    if (!StringUtil.isEmpty(Address)) {
		    	et_store_address.setText(Address);
		    	// The address key is cleared after use so a later resume does not apply it again.
		    	AppContext.getInstance().put("address", "");
			}
		    if (!StringUtil.isEmpty(localAddressPathStr)) {
		    	longLa = (String) AppContext.getInstance().get("localLongLa");
				lat=(String) AppContext.getInstance().get("localLat");
				String addressurl="http://api.map.baidu.com/staticimage?center="+longLa+","+lat+"&zoom=15&markerStyles=m,,0xFF0000&markers="+longLa+","+lat;
				// The new location goes to the server immediately, without waiting for Save.
				UpdateAddressServer(addressurl);
				ll_Map.setVisibility(View.VISIBLE);
				ll_unMarker.setVisibility(View.GONE);
				try {
					// Decode errors are ignored and leave the map preview without an image.
					String url2 = URLDecoder.decode(addressurl, "ASCII");
					mImageLoader.DisplayImage(url2, iv_map, false,downLoadhandler2);
				} catch (Exception e) {
				}
				// All location keys are blanked so the same coordinates are not uploaded twice.
				AppContext.getInstance().put("localAddressPath", "");
				AppContext.getInstance().put("localLongLa", "");
				AppContext.getInstance().put("localLat", "");
			}
		}
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("StoreInfoActivity"); 
			MobclickAgent.onPause(this);
		}
		
		/**
		 * 刷新服务器店铺地址
		 */
		private void UpdateAddressServer(String addressurl) {
			// Posts the company id, coordinates, the Address read at this resume, the map URL and
			// the login mobile to the address-update endpoint.
			if (userInfo!=null) {
				ApiCaller apiCaller = new ApiCaller(new UpdateAddressHttpCallBack(this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("companyid", userInfo.xpartsid);
				textFields.put("longitude", longLa);
				textFields.put("latitude", lat);
				textFields.put("address",Address);
				textFields.put("addressurl",addressurl);
				textFields.put("mobile",userInfo.mobile);
				LogFactory.createLog().i("addMarkActivity-->"+textFields);
				RequestEntity requestEntity = new RequestEntity("http://api.merchant.example:10000/CommercialService.asmx/UpdateCompanyAddress", 1,
						textFields);
				apiCaller.call(requestEntity, this);
			}
		}	
		// 更新公司地址请求回调
		class UpdateAddressHttpCallBack extends DefaultHttpCallback 
		{
			public UpdateAddressHttpCallBack(Context context) 
			{
				super(context);
			}
			/**
			 * On success the cached address and coordinate ("lng,lat") are updated. The form's
			 * address then matches the cache in checkIsChange only if the field still holds that
			 * same text.
			 */
			@Override
			public void onResponseSuccess(String result)
			{
				mUserInfo.address=Address;
				mUserInfo.coordinate=longLa+","+lat;
				preferencesUtils.save(mUserInfo);
			}
			@Override
			public void onResponseFailed(String result)
			{
				LogFactory.createLog().i(result);
				ToastUtil.showmToast(StoreInfoActivity.this, "店铺地址保存失败", 100);
			}
		}
}
