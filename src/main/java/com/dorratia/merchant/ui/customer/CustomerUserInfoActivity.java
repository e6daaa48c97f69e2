/*
 * Shows one customer's details from the launching intent and lets the merchant edit each field,
 * replace the face photo or delete the customer. Field edits happen in AlterCarOrUserInfoActivity,
 * and onResume reads the new values back from AppContext keys, copies them into member and sets
 * changeValue to 1. When the user leaves through the back button or the back row with changeValue
 * at 1, updateMember sends the whole member record. A new photo goes from camera or gallery to
 * ClipPictureActivity, then to a multipart upload whose progress reaches handler and whose
 * returned url is stored in member.faceimgurl. Deletion asks for confirmation in a dialog and
 * closes this screen on success.
 */
package com.dorratia.merchant.ui.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.MultipartFormEntity;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.FileHelper;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.MyDialog;
import com.dorratia.merchant.util.RoundProgressBar;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CustomerUserInfoActivity extends Activity implements OnClickListener{

	Member member;
	TextView tvTitle,tvName,tvMyPhone,tvMyAddress,tvMyCarId,tvMyRemark;
	ImageView ivPic,ivDelete;
	RelativeLayout rl_editor,rl_message;
	Login userInfo;
	/**
	 * Stays 0 until a field edit or photo upload succeeds, then becomes 1; it is read on exit to
	 * decide whether updateMember runs.
	 */
	int changeValue=0;
	PopupWindow pop;
	RoundProgressBar rpb;
	/**
	 * takePhotoPathStr keeps the camera output path between starting the camera and its result, so
	 * it can be clipped and then deleted. cliPath is the clipped file that addUpload sends. A
	 * non-empty carDetailStr puts the screen in read-only mode.
	 */
	String takePhotoPathStr="",cliPath="",carDetailStr="";
    Bitmap bitmap=null;
	/**
	 * Receives upload progress from the multipart entity (wired in addUpload through setHandler);
	 * msg.what is used directly as the progress value for rpb.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogFactory.createLog().i(msg.what);
			if (rpb != null) {
				rpb.setProgress(msg.what);
			}
		};
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_card_info);
		init();
	}


	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			// If the saved login cannot be read, the exception is only logged and userInfo stays
			// null; addUpload checks for that and then does nothing.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Without a "member" extra the fields below stay empty.
			member = (Member) intent.getSerializableExtra("member");
			carDetailStr=intent.getStringExtra("carDetail");
		}
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		rpb.setProgress(0);
		RelativeLayout rlBack=(RelativeLayout)findViewById(R.id.rl_back);
		rl_editor=(RelativeLayout)findViewById(R.id.rl_editor);
		rl_editor.setOnClickListener(this);
		rl_message=(RelativeLayout)findViewById(R.id.rl_message);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		ivPic=(ImageView)findViewById(R.id.iv_pic);
		tvName=(TextView)findViewById(R.id.tv_name);
		tvMyPhone=(TextView)findViewById(R.id.my_phone);
		tvMyAddress=(TextView)findViewById(R.id.my_address);
		tvMyCarId=(TextView)findViewById(R.id.my_carId);
		tvMyRemark=(TextView)findViewById(R.id.my_remark);
		ivDelete=(ImageView)findViewById(R.id.iv_delete_custom);
		RelativeLayout rlMyphone=(RelativeLayout)findViewById(R.id.rl_alter_my_phone);
		RelativeLayout rlAddress=(RelativeLayout)findViewById(R.id.rl_address);
		RelativeLayout rlCarId=(RelativeLayout)findViewById(R.id.rl_carId);
		RelativeLayout rlRemark=(RelativeLayout)findViewById(R.id.rl_remark);
		if (member!=null){
			tvTitle.setText(member.name);
			tvName.setText(member.name);
			tvMyPhone.setText(member.mobile);
			tvMyAddress.setText(member.address);
			tvMyCarId.setText(member.idnumber);
			tvMyRemark.setText(member.remark);
			if (!StringUtil.isEmpty(member.faceimgurl)){
				// The image loader fetches the picture asynchronously, so ivPic fills in after
				// onCreate returns.
				ImageLoader.getInstance().displayImage(member.faceimgurl, ivPic);
			}
		}
		//如果从汽车详情跳过来的就不能编辑
		if (StringUtil.isEmpty(carDetailStr)) {
			// These listeners are attached only in editable mode; coming from the car detail
			// screen, the field rows and the delete icon stay inert and the delete icon keeps its
			// layout visibility.
			ivPic.setOnClickListener(this);
			tvMyPhone.setOnClickListener(this);
			rlRemark.setOnClickListener(this);
			rlCarId.setOnClickListener(this);
			rlMyphone.setOnClickListener(this);
			tvName.setOnClickListener(this);
			rlAddress.setOnClickListener(this);
			ivDelete.setOnClickListener(this);
			ivDelete.setVisibility(View.VISIBLE);
		}
		rlBack.setOnClickListener(this);
	}
	@Override
	public void onBackPressed() {
		// Same save-on-exit as the back row in onClick. updateMember only starts the request and
		// the activity finishes without waiting, so the result arrives after this screen is gone.
		if (changeValue==1){
			AppContext.getInstance().put("customRefresh", "1");
			updateMember();
		}
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			if (changeValue==1){
				AppContext.getInstance().put("customRefresh", "1");
				updateMember();
			}
			finish();
			break;
		case R.id.tv_name:
			// Each edit row opens AlterCarOrUserInfoActivity with the member and one flag extra
			// set to "1" naming the field to edit. The new value comes back through AppContext in
			// onResume, not through onActivityResult.
			Intent intent = new Intent(this, AlterCarOrUserInfoActivity.class);
			intent.putExtra("member", member);
			intent.putExtra("memberName", "1");
			startActivity(intent);
			break;
		case R.id.rl_address:
			Intent intent3 = new Intent(this, AlterCarOrUserInfoActivity.class);
			intent3.putExtra("member", member);
			intent3.putExtra("memberAddress", "1");
			startActivity(intent3);
			break;
		case R.id.iv_pic:
			// With no face image yet, the picker opens directly; otherwise the current image is
			// shown first in a popup that offers the edit row.
			if (StringUtil.isEmpty(member.faceimgurl)) {
				showDialog();
			} else {
				showImagePopuWindow();
			}
			break;
		case R.id.rl_phone:
			dialogOrAdd();
			break;
		case R.id.rl_alter_my_phone:
			Intent intent2 = new Intent(this, AlterCarOrUserInfoActivity.class);
			intent2.putExtra("member", member);
			intent2.putExtra("memberTel", "1");
			startActivity(intent2);
			break;
		case R.id.my_phone:
			String tvMyPhoneStr = tvMyPhone.getText().toString();
			if (!StringUtil.isEmpty(tvMyPhoneStr)) {
			    // Opens the dialer with the displayed number, trimmed, without placing the call;
			    // an empty field does nothing.
			    Intent intent6 = new Intent ("android.intent.action.DIAL", Uri.parse("tel:"+tvMyPhoneStr.trim()));    
			    intent6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			    startActivity(intent6);  
			}
			break;
		case R.id.rl_carId:
			Intent intent4 = new Intent(this, AlterCarOrUserInfoActivity.class);
			intent4.putExtra("member", member);
			intent4.putExtra("memberCarid", "1");
			startActivity(intent4);
			break;
		case R.id.rl_remark:
			Intent intent5 = new Intent(this, AlterCarOrUserInfoActivity.class);
			intent5.putExtra("member", member);
			intent5.putExtra("memberRemark", "1");
			startActivity(intent5);
			break;
		case R.id.iv_delete_custom:
			// Disabling the icon blocks a second dialog from a double tap. Cancel, the cancel
			// button or a failed delete re-enables it; after a successful delete the screen
			// closes.
			ivDelete.setEnabled(false);
			View pickerView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.setContentView(pickerView);
			// Touches outside do not close the dialog; the back key still cancels it, which runs
			// onCancel.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					ivDelete.setEnabled(true);
				}
			});
			dialog.show();
			Button bnDelete=(Button) pickerView.findViewById(R.id.bn_ok);
			Button bnCancle=(Button) pickerView.findViewById(R.id.bn_cancle);
			bnDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					deleteMember();
				}
			});
			bnCancle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ivDelete.setEnabled(true);
					dialog.dismiss();
				}
			});
			break;
		case R.id.rl_editor:
			// rl_editor is visible only while the photo popup is shown; tapping it closes the
			// popup and opens the picker.
			if (pop != null) {
				pop.dismiss();
			}
			showDialog();
			break;
		default:
			break;
		}
	}
	private void showDialog() {
		MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" }, new MyDialog.DialogItemClickListener() {

			@Override
			public void confirm(String result) {
				// The first option starts the camera with a file name built from the current
				// milliseconds, so repeated shots do not overwrite each other.
				if (result == "拍照") {
					// 存储拍照过程中生产的照片路径
					String fileName = "img_" + System.currentTimeMillis() + ".jpg";
					// The returned path is saved so onActivityResult can pass it to the clipper.
					takePhotoPathStr = ImageUtil.takePhoto(CustomerUserInfoActivity.this, fileName);
				} else if (result=="相册"){
					ImageUtil.choosePhoto(CustomerUserInfoActivity.this);
				}
			}
		});
	}

	/**
	 * 删除会员
	 */
	private void deleteMember() {
		// Sends token, user, member and company ids; DelMemberHttpListener handles the outcome.
		ivDelete.setEnabled(false);
		ApiCaller apiCaller = new ApiCaller(new DelMemberHttpListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", userInfo.token);
		textFields.put("userid", userInfo.id);
		textFields.put("memberid", member.id);
		textFields.put("companyid", userInfo.companyid);
		RequestEntity entity = new RequestEntity("http://api.example:10000/CommercialService.asmx/DelMember", 1, textFields);
		apiCaller.call(entity, this);

	}
	private void dialogOrAdd() {
		// If the member has no mobile, this opens PhoneNumberAddActivity to add one; otherwise it
		// opens the dialer. Nothing happens when member is null.
		if (member!=null) {
			if (StringUtil.isEmpty(member.mobile)){
				Intent intent = new Intent(this, PhoneNumberAddActivity.class);
				intent.putExtra("member", member);
				startActivity(intent);
			}else {
			    Intent intent = new Intent ("android.intent.action.DIAL", Uri.parse("tel:"+member.mobile));    
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			    startActivity(intent);  
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each key is read, shown, copied into member and then reset to "" so the same value is
		// not applied again on the next resume; isEmpty skips both missing and reset keys. The key
		// memberCarnumber feeds the idnumber field.
		String memberName=(String) AppContext.getInstance().get("memberName");
		if (!StringUtil.isEmpty(memberName)){
			tvTitle.setText(memberName);
			tvName.setText(memberName);
			AppContext.getInstance().put("memberName", "");
			member.name=memberName;
			changeValue=1;
		}
		String memberMobile=(String) AppContext.getInstance().get("memberMobile");
		if (!StringUtil.isEmpty(memberMobile)){
			tvMyPhone.setText(memberMobile);
			AppContext.getInstance().put("memberMobile", "");
			member.mobile=memberMobile;
			changeValue=1;
		}
		String memberAddress=(String) AppContext.getInstance().get("memberAddress");
		if (!StringUtil.isEmpty(memberAddress)){
			tvMyAddress.setText(memberAddress);
			AppContext.getInstance().put("memberAddress", "");
			member.address=memberAddress;
			changeValue=1;
		}
		String memberNumber=(String) AppContext.getInstance().get("memberCarnumber");
		if (!StringUtil.isEmpty(memberNumber)){
			tvMyCarId.setText(memberNumber);
			AppContext.getInstance().put("memberCarnumber", "");
			member.idnumber=memberNumber;
			changeValue=1;
		}
		String myremark=(String) AppContext.getInstance().get("memberRemark");
		if (!StringUtil.isEmpty(myremark)){
			tvMyRemark.setText(myremark);
			AppContext.getInstance().put("memberRemark", "");
			member.remark=myremark;
			changeValue=1;
		}
		
	}
	
	/**
	 * 更改资料
	 */
		public void updateMember() {
			// Every editable field is sent together, changed or not, so the server receives the
			// complete record. faceimgurl goes out as defaultimgurl, which carries the url from
			// any upload done on this screen.
			ApiCaller apiCaller = new ApiCaller(new UpdateMemberHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("token", userInfo.token);
			textFields.put("userId", userInfo.id);
			textFields.put("name", member.name);
			textFields.put("memberid", member.id);
			textFields.put("mobile", member.mobile);
			textFields.put("address", member.address);
			textFields.put("idnumber", member.idnumber);
			textFields.put("remark", member.remark);
			textFields.put("defaultimgurl", member.faceimgurl);
			// 日志中不输出token
			Map<String, Object> logFields = new HashMap<String, Object>(textFields);
			logFields.remove("token");
			LogFactory.createLog().i(logFields);
			RequestEntity entity = new RequestEntity("http://api.example:10000/CommercialService.asmx/UpdateMember", 1, textFields);
			apiCaller.call(entity, this);
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Request code 0 is handled as the camera result and 1 as the gallery pick; both go on
			// to ClipPictureActivity with request code 7. The clipped path then goes to preview
			// and upload. A clipRatio of 1.0 asks for a square crop.
			if (resultCode == RESULT_OK) {// 选取照片之后回调
				if (requestCode == 0) {
					if (!StringUtil.isEmpty(takePhotoPathStr)) {
						Intent intent = new Intent(this, ClipPictureActivity.class);
						intent.putExtra("clipRatio", 1d);
						intent.putExtra("path", takePhotoPathStr);
						startActivityForResult(intent, 7);
					}
				} else if (requestCode == 1) {
					if (data != null) {
						Uri selectedImage = data.getData();
						// The gallery Uri is turned into a file path because the clipper takes a
						// path, not a Uri.
						if (!StringUtil.isEmpty(selectedImage)) {
							// 进入截图界面
							String localPath = ImageUtil.uriConverToPath(getApplicationContext(), selectedImage);
							if (!StringUtil.isEmpty(localPath)) {
								Intent intent = new Intent(this, ClipPictureActivity.class);
								intent.putExtra("path", localPath);
								// clipRatio是宽度和高度的比值 正方形为1
								intent.putExtra("clipRatio", 1d);
								startActivityForResult(intent, 7);
							}
						}
					}
				} else if (requestCode == 7) {
					if (resultCode == RESULT_OK) {
						if (data != null) {
							// 获取截取之后的图片路径
							cliPath = data.getStringExtra("path");
							if (!StringUtil.isEmpty(cliPath)) {
								// Once a clipped copy exists, the full-size camera original is
								// deleted.
								if (!StringUtil.isEmpty(takePhotoPathStr)) {
									FileHelper.deleteFile(takePhotoPathStr);
								}

								// 将图片显示到ImagiveView控件上
								bitmap = BitmapFactory.decodeFile(cliPath);
								if (bitmap != null) {
									ivPic.setImageBitmap(bitmap);
									addUpload();
								}

							}
						}
					}
				}
			}
		}
			private void addUpload() {
				if (userInfo != null) {
					File file = null;
					try {
						file = new File(cliPath);
					} catch (Exception e) {
					}

					if (file == null)
						return;

					// The progress bar is shown and reset before each upload;
					// DoUploadImageHttpCallback hides it again on success or failure.
					rpb.setVisibility(View.VISIBLE);
					rpb.setProgress(0);
					ApiCaller apiCaller = new ApiCaller(new DoUploadImageHttpCallback(getApplicationContext()));
					Map<String, Object> textFields = new HashMap<String, Object>();
					textFields.put("userId", userInfo.id);
					textFields.put("token", userInfo.token);
					textFields.put("type", 7);
					 textFields.put("companyid", userInfo.companyid);
					textFields.put("fileName", file.getName());
					MultipartFormEntity multipartFormEntity = new MultipartFormEntity("http://api.example:10000/UploadUserImage.ashx");
					multipartFormEntity.setTextFields(textFields);
					multipartFormEntity.setFileField(file);
					multipartFormEntity.setFileFieldName(file.getName());
					multipartFormEntity.setHandler(handler);

					apiCaller.call(multipartFormEntity, this);
				}
			}
			
			private void showImagePopuWindow() {
				rl_editor.setVisibility(View.VISIBLE);
				int height=CommonUtil.dip2px(this, 45);
				View popView = LayoutInflater.from(this).inflate(R.layout.pop_show_face, null);
				// A full-screen transparent popup is placed below rl_message with an offset of 45
				// dp converted to pixels, and rl_editor is revealed alongside it. Tapping llyout
				// dismisses it, and dismissal hides rl_editor again.
				pop = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				pop.setBackgroundDrawable(new ColorDrawable(0));
				pop.setOutsideTouchable(false);
				pop.setTouchable(true);
				pop.setFocusable(false);
				pop.showAsDropDown(rl_message, 0, height);
				pop.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						rl_editor.setVisibility(View.GONE);
					}
				});

				LinearLayout llyout = (LinearLayout) popView.findViewById(R.id.llyout);
				llyout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						pop.dismiss();
					}
				});
				ImageView ivshow = (ImageView) popView.findViewById(R.id.ivshow);
				// The popup shows the member's stored face image URL, not the local bitmap.
				ImageLoader.getInstance().displayImage(member.faceimgurl, ivshow);

			}

		class UpdateMemberHttpListener extends DefaultHttpCallback {

			public UpdateMemberHttpListener(Context context) {
				super(context);
			}

			/**
			 * Nothing to do on success, because member and the views were already updated before
			 * the request.
			 */
			@Override
			public void onResponseSuccess(String result) {
			}

			@Override
			public void onResponseFailed(String result) {
				// Uses the application context because this usually runs after the activity has
				// finished.
				ToastUtil.showToast(getApplicationContext(), "保存失败，请重试");
			}

		}
		
		class DelMemberHttpListener extends DefaultHttpCallback {

			public DelMemberHttpListener(Context context) {
				super(context);
			}
			
			@Override
			public void onResponseSuccess(String result) {
				// Leaves "1" under customCustomAdd in AppContext before this screen closes.
				AppContext.getInstance().put("customCustomAdd", "1");
				finish();
				AppContext.getInstance().clearActivity3();
			}
			
			@Override
			public void onResponseFailed(String result) {
				// Re-enables the delete icon so the user can try again.
				ivDelete.setEnabled(true);
				ToastUtil.showToast(getApplicationContext(), "删除失败，请重试");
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
				if (rpb != null) {
					rpb.setVisibility(View.GONE);
				}
				// The url field of the JSON response becomes the new face URL. It reaches the
				// member record only through the next updateMember on exit, hence changeValue is
				// set to 1.
				member.faceimgurl=JsonUtil.getJsonValueByKey(result, "url");
				changeValue=1;
			}

			@Override
			public void onResponseFailed(String result) {
				if (rpb != null) {
					rpb.setVisibility(View.GONE);
				}
				ToastUtil.showToast(getApplicationContext(), "上传失败,请重试");
			}

		}
}
