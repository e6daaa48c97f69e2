/*
 * Shows one supplier's card and lets the user edit, call or delete the supplier, or replace its
 * picture. The supplier arrives as a serialized SupplierList extra and is refreshed from the
 * server by getSupplierInfo on create and again on every resume. Each text row opens
 * UpdateDataActivity with a TAG from "1" to "5" that names the field to edit. A new picture goes
 * from camera or gallery to ClipPictureActivity, then to a multipart upload whose progress reaches
 * the round bar through the handler, and finally UpdateShop saves the returned URL on the
 * supplier. The Login read from preferences supplies the user and company ids for the delete,
 * upload and update requests.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.MultipartFormEntity;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.SupplierInfo;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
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
import java.util.HashMap;
import java.util.Map;

/**
 * 供应商名片
 */
public class SupplierCard extends Activity implements View.OnClickListener {
	/**
	 * Loading placeholder; it is hidden and lyContent shown when the info request succeeds, when
	 * it fails, or at once when offline.
	 */
	RelativeLayout firstLoad;
	LinearLayout lyContent;
	RoundProgressBar rpb;
	ImageView ivSupply, ivPhone;
	TextView tvTitle, tvSupplyName, tvAddress, tvContactPhone,
			tvContactPeople, tvRemarks;
	/**
	 * Loads the supplier's default image URL into ivSupply once the info response arrives.
	 */
	ImageLoader imageLoader = new ImageLoader(this);
	/**
	 * Supplier passed in by the caller; its id keys every request here, and its linkmobile decides
	 * both the phone icon and what the phone row does.
	 */
	SupplierList supplierList;
	/**
	 * Stays null if reading it from preferences throws; addUpload checks for null before
	 * uploading.
	 */
	Login userInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_card);
		init();
	}

	/**
	 * Copied from the "near" extra; when it is empty the delete icon is shown, otherwise the icon
	 * is hidden.
	 */
	String naer = "";

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils
					.getObjectFromSp(Login.class);
		} catch (Exception e) {
			// A failed read is only logged, so the screen still opens without a logged-in user.
			LogFactory.createLog().e(e);
		}
		lyContent = (LinearLayout) findViewById(R.id.ly_content);
		firstLoad = (RelativeLayout) findViewById(R.id.first_load);

		Intent intent = getIntent();
		if (intent != null) {
			naer = intent.getStringExtra("near");
			supplierList = (SupplierList) intent.getSerializableExtra("supplierList");
		}

		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);

		RelativeLayout rLPhone = (RelativeLayout) findViewById(R.id.rl_phone);
		ivPhone = (ImageView) findViewById(R.id.iv_phone);
		// Same test that dialogOrAdd uses: head_phone marks a supplier with no mobile, and
		// phone_03 marks one that can be dialled.
		if (StringUtil.isEmpty(supplierList.linkmobile)) {
			ivPhone.setBackgroundResource(R.drawable.head_phone);
		} else {
			ivPhone.setBackgroundResource(R.drawable.phone_03);
		}

		rLPhone.setOnClickListener(this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		ivSupply = (ImageView) findViewById(R.id.iv_supply);
		ivSupply.setOnClickListener(this);
		ImageView iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_delete.setOnClickListener(this);

		tvSupplyName = (TextView) findViewById(R.id.tv_supply_name);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvContactPhone = (TextView) findViewById(R.id.tv_contact_phone);
		tvContactPeople = (TextView) findViewById(R.id.tv_contact_people);
		tvRemarks = (TextView) findViewById(R.id.tv_remarks);
		
		RelativeLayout rl_contact = (RelativeLayout) findViewById(R.id.rl_contact);
		RelativeLayout rl_mobile = (RelativeLayout) findViewById(R.id.rl_mobile);
		RelativeLayout rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		RelativeLayout rl_remarks = (RelativeLayout) findViewById(R.id.rl_remarks);
		
		rl_address.setOnClickListener(this);
		rl_contact.setOnClickListener(this);
		rl_mobile.setOnClickListener(this);
		rl_remarks.setOnClickListener(this);
		tvSupplyName.setOnClickListener(this);

		// Fills the text rows and picture from the server; firstLoad covers the content until a
		// result or failure comes back.
		getSupplierInfo();
		
		if (StringUtil.isEmpty(naer)) {
			iv_delete.setVisibility(View.VISIBLE);
		} else {
			iv_delete.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		// Each text row opens UpdateDataActivity with the supplier id, the row's current text as
		// content, and a TAG naming the field: 1 contact person, 2 mobile, 3 address, 4 remarks, 5
		// name.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_contact:
			Intent intent1 = new Intent(this, UpdateDataActivity.class);
			intent1.putExtra("TAG", "1");
			intent1.putExtra("content", tvContactPeople.getText().toString());
			intent1.putExtra("supplyId", supplierList.id);
			startActivity(intent1);
			break;
		case R.id.rl_address:

			Intent intent3 = new Intent(this, UpdateDataActivity.class);
			intent3.putExtra("TAG", "3");
			intent3.putExtra("supplyId", supplierList.id);
			intent3.putExtra("content", tvAddress.getText().toString());
			startActivity(intent3);
			break;
		case R.id.iv_delete:
			Delete();
			break;
		case R.id.tv_supply_name:
			Intent intent5 = new Intent(this, UpdateDataActivity.class);
			intent5.putExtra("TAG", "5");
			intent5.putExtra("supplyId", supplierList.id);
			intent5.putExtra("content", tvSupplyName.getText().toString());
			startActivity(intent5);
			break;
			 
		case R.id.rl_phone:
			dialogOrAdd();
			break;
		case R.id.iv_supply:

			// Offers two sources; the camera branch keeps the generated path, such as
			// img_<millis>.jpg, in takePhotoPathStr so onActivityResult can find the shot.
			MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" },
					new MyDialog.DialogItemClickListener() {
						@Override
						public void confirm(String w_Item_Select) {
							if (w_Item_Select == "拍照") {
								String fileName = "img_"
										+ System.currentTimeMillis() + ".jpg";
								takePhotoPathStr = ImageUtil.takePhoto(
										SupplierCard.this, fileName);
							} else if (w_Item_Select == "相册") {

								ImageUtil.choosePhoto(SupplierCard.this);

							}
						}
					});

			break;
		case R.id.rl_mobile:
			Intent intent2 = new Intent(this, UpdateDataActivity.class);
			intent2.putExtra("TAG", "2");
			intent2.putExtra("supplyId", supplierList.id);
			intent2.putExtra("content", tvContactPhone.getText().toString());
			startActivity(intent2);
			break;
		case R.id.rl_remarks:
			Intent intent4 = new Intent(this, UpdateDataActivity.class);
			intent4.putExtra("TAG", "4");
			intent4.putExtra("supplyId", supplierList.id);
			intent4.putExtra("content", tvRemarks.getText().toString());
			startActivity(intent4);
			break;

		default:
			break;
		}

	}
	

	private void getSupplierInfo(){
		// Offline, the content is revealed at once with whatever the views already hold, and no
		// request is sent.
		if(!ConnectivityUtil.isOnline(this)){
			ToastUtil.showmToast(this, getString(R.string.isOnline),1);
			firstLoad.setVisibility(View.GONE);
			lyContent.setVisibility(View.VISIBLE);
			return;
		}

		if(supplierList == null)
			return;
		
		ApiCaller apiCaller = new ApiCaller(new GetSupplierInfoHttpListener(this));
		Map<String,Object> fields = new HashMap<String,Object>();
		
		// The supplier id is the only field sent.
		fields.put("supplierid", supplierList.id);
		
		RequestEntity re = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/GetSupplierInfo",1,fields);
		apiCaller.call(re, this);
	}
	 

	class GetSupplierInfoHttpListener extends DefaultHttpCallback {

		public GetSupplierInfoHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			 // Only the name is copied back into supplierList; the phone number it holds still
			 // comes from the intent or from onResume.
			 SupplierInfo si = JsonUtil.toObject(result,SupplierInfo.class);
			 supplierList.suppliername = si.suppliername;
			 firstLoad.setVisibility(View.GONE);
			 lyContent.setVisibility(View.VISIBLE);
			 tvTitle.setText(si.suppliername);

			 
			 imageLoader.DisplayImage(si.defaultimgurl, ivSupply, false);
			 
			 tvSupplyName.setText(si.suppliername);
			 tvAddress.setText(si.addressdtl);
			 tvContactPhone.setText(si.linkmobile);
			 tvContactPeople.setText(si.linkname);
			 tvRemarks.setText(si.remark);
		}
		@Override
		public void onResponseFailed(String result) {
			LogFactory.createLog().e(result);
			firstLoad.setVisibility(View.GONE);
			lyContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without a mobile number the user is sent to SupplyAddTelActivity with the whole supplier;
	 * with one, the dialer opens instead.
	 */
	private void dialogOrAdd() {
		if (StringUtil.isEmpty(supplierList.linkmobile)) {
			Intent intent = new Intent(this, SupplyAddTelActivity.class);
			intent.putExtra("SupplierList", supplierList);
			startActivity(intent);
		} else {
			// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
			// to the user.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ supplierList.linkmobile));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	/**
	 * Builds a confirm dialog; only OK calls deleteShop, both buttons dismiss it, and a touch
	 * outside also closes it.
	 */
	private void Delete() {
		final View dialogView = LayoutInflater.from(this).inflate(
				R.layout.delete_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Button bnCancle = (Button) dialogView.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) dialogView.findViewById(R.id.bn_ok);
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);

		bn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteShop();
				dialog.dismiss();
			}
		});

		bnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Sends the supplier id with the logged-in user's company and user ids; nothing is sent when
	 * offline.
	 */
	private void deleteShop() {
		if(!ConnectivityUtil.isOnline(this)){
			ToastUtil.showmToast(this, getString(R.string.isOnline),1);
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new DeleteHttpListener(this));
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("supplierid", supplierList.id);
		fields.put("companyid", userInfo.companyid);
		fields.put("userid", userInfo.id);
		RequestEntity re = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/DelSupplier",
				1, fields);

		apiCaller.call(re, this);
	}

	class DeleteHttpListener extends DefaultHttpCallback {

		public DeleteHttpListener(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			// After closing this screen it stores "supplycustomAdd" = "1" in AppContext and then
			// asks AppContext to clear its activities.
			ToastUtil.showmToast(SupplierCard.this, "删除成功", 100);
			SupplierCard.this.finish();
			AppContext.getInstance().put("supplycustomAdd", "1");
			AppContext.getInstance().clearActivity();
		}

		@Override
		public void onResponseFailed(String result) {
			LogFactory.createLog().i(result);
			ToastUtil.showmToast(SupplierCard.this, "删除失败", 100);
		}
	}
	
	/**
	 * Empty unless the camera option was chosen; both the camera-result branch and the cleanup
	 * after clipping test it.
	 */
	String takePhotoPathStr = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results chain together: a camera (0) or gallery (1) result launches ClipPictureActivity
		// with request code 7, and the clip result (7) shows the picture and starts the upload.
		if (resultCode == RESULT_OK) {
			// Code 0 is treated as the camera return; the photo is found through the path saved
			// before launching, not through data.
			if (requestCode == 0) {
				if (!StringUtil.isEmpty(takePhotoPathStr)) {
					Intent intent = new Intent(this, ClipPictureActivity.class);
					intent.putExtra("path", takePhotoPathStr);
					startActivityForResult(intent, 7);
				}
			} else if (requestCode == 1) {
				// Code 1 reads a content Uri from data and converts it to a file path before
				// clipping; an empty Uri or path ends the chain here.
				if (data != null) {
					Uri selectedImage = data.getData();
					if (StringUtil.isEmpty(selectedImage)) {
						return;
					}
					String localPath = ImageUtil.uriConverToPath(
							getApplicationContext(), selectedImage);
					if (!StringUtil.isEmpty(localPath)) {
						Intent intent = new Intent(this,
								ClipPictureActivity.class);
						intent.putExtra("path", localPath);
						startActivityForResult(intent, 7);
					}
				}
			} else if (requestCode == 7 && resultCode == RESULT_OK && data != null) {
				// Once a clipped path exists the camera original is deleted, so only the clipped
				// file is kept.
				cliPath = data.getStringExtra("path");
				if (!StringUtil.isEmpty(cliPath)) {
					if (!StringUtil.isEmpty(takePhotoPathStr)) {
						FileHelper.deleteFile(takePhotoPathStr);
					}
					// If decoding fails, the picture is left unchanged and nothing is uploaded.
					bitmap = BitmapFactory.decodeFile(cliPath);
					if (bitmap != null) {
						ivSupply.setImageBitmap(bitmap);
						addUpload();
					}
				}
			}
		}
	}

	/**
	 * cliPath holds the clipped file that addUpload sends; imageUrl holds the server URL from the
	 * upload, which UpdateShop then saves.
	 */
	String imageUrl, cliPath = "";
	Bitmap bitmap;

	/**
	 * Uploads the clipped picture as multipart form data with user, token and company fields;
	 * without a logged-in user it returns before any request.
	 */
	private void addUpload() {
		if (userInfo == null) {
			ivSupply.setVisibility(View.VISIBLE);
			return;
		}
		File file = null;
		try {
			file = new File(cliPath);
		} catch (Exception e) {

		}
		if (file == null) {
			rpb.setVisibility(View.GONE);
			ivSupply.setVisibility(View.VISIBLE);
		} else {
			ApiCaller apiCaller = new ApiCaller(new DoUploadImageHttpCallback(
					getApplicationContext()));
			Map<String, Object> fields = new HashMap<String, Object>();

			fields.put("userId", userInfo.id);
			fields.put("token", userInfo.token);
			fields.put("type", 7);
			fields.put("companyid", userInfo.companyid);
			fields.put("fileName", file.getName());
			// The bar is reset to zero and shown before the request, so progress messages land on
			// a visible bar.
			rpb.setProgress(0);
			rpb.setVisibility(View.VISIBLE);
			MultipartFormEntity mfe = new MultipartFormEntity(
					"http://merchant-api.example:10000/UploadUserImage.ashx");
			mfe.setTextFields(fields);
			mfe.setFileField(file);
			mfe.setFileFieldName(file.getName());
			// Progress values posted by the multipart entity arrive in handler below.
			mfe.setHandler(handler);
			apiCaller.call(mfe, this);
		}
	}

	class DoUploadImageHttpCallback extends DefaultHttpCallback {

		public DoUploadImageHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
		}

		@Override
		public void onResponseSuccess(String result) {
			ivSupply.setVisibility(View.VISIBLE);
			// The server's "url" value becomes the defaultimgurl that UpdateShop sends.
			imageUrl = JsonUtil.getJsonValueByKey(result, "url");
			rpb.setVisibility(View.GONE);
			UpdateShop();
		}
 
		@Override
		public void onResponseFailed(String result) {
			rpb.setVisibility(View.GONE);
			ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试", 1);
		}
	}

	// Receives upload progress and shows it on the round progress bar
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogFactory.createLog().i(msg.what);
			// The progress amount travels in msg.what and is logged as well.
			rpb.setProgress(msg.what);
		};
	};


	/**
	 * Saves only the new picture: supplier, company and user ids plus imageUrl as defaultimgurl,
	 * with every text field sent as an empty string.
	 */
	private void UpdateShop() {
		if(!ConnectivityUtil.isOnline(this)){
			ToastUtil.showmToast(this, getString(R.string.isOnline),1);
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new UpdateHttpListener(this));
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("supplierid", supplierList.id);
		fields.put("companyid", userInfo.companyid);
		fields.put("userid", userInfo.id);
		fields.put("suppliername", "");
		fields.put("addressdtl", "");
		fields.put("linkman", "");
		fields.put("linkmobile", "");
		fields.put("defaultimgurl", imageUrl);
		fields.put("remark", "");
		RequestEntity re = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/UpdateSupplierBase",
				1, fields);
		apiCaller.call(re, this);
	}

	/**
	 * Reports the picture-save result with a toast only; the image already shown stays either way.
	 */
	class UpdateHttpListener extends DefaultHttpCallback {

		public UpdateHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			ToastUtil.showmToast(SupplierCard.this, "图片保存成功", 100);
		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(SupplierCard.this, "图片保存失败", 100);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SupplierCard");
		MobclickAgent.onResume(this);
		// Runs on every resume, so text changed in UpdateDataActivity shows again when the user
		// returns; on a fresh start it follows the call made in init.
		getSupplierInfo();
		// Picks up a number stored under "supplyAddTel3" only when the supplier had none, then
		// switches the icon so the next tap dials.
		String alterTel = (String) AppContext.getInstance().get("supplyAddTel3");
		if(supplierList != null && !StringUtil.isEmpty(alterTel) && StringUtil.isEmpty(supplierList.linkmobile)){ 
			supplierList.linkmobile = alterTel;
			ivPhone.setBackgroundResource(R.drawable.phone_03);
			// Clearing the key means the number is applied only once.
			AppContext.getInstance().put("supplyAddTel3", ""); 
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the page-start and resume calls in onResume for Umeng page timing.
		MobclickAgent.onPageEnd("SupplierCard");
		MobclickAgent.onPause(this);
	}
	
}
