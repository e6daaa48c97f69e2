/*
 * Lets a merchant create or edit a promotion with a title, body text and an optional picture.
 * onCreate reads the intent extras, and a flag of 1 pre-fills the form for editing. The picture
 * path runs from the upload button to the camera or gallery, then through onActivityResult to the
 * clip screen, then to addUpload. addUpload posts a multipart request whose progress messages
 * drive the ring through the handler, and a successful reply stores the returned url in pUrl.
 * Tapping "完成" sends pUrl with the add or update call, so a new picture is only included if its
 * upload has already finished.
 */
package com.dorratia.merchant.ui.favourable;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.MultipartFormEntity;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.imgswitch.ImageSwitchActivity;
import com.dorratia.merchant.model.Login;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

/**
 * 优惠活动发布界面
 * 
 */
public class FavourableReleaseActivity extends BaseActivity implements View.OnClickListener
{
	RoundProgressBar rpb;
	ImageView iv_upload, iv_pic;
	EditText et_title, et_content;
	String title, content;
	/**
	 * A value of 1 selects edit mode (update request and pre-filled fields); any other value,
	 * including the -1 default when the extra is absent, creates a new promotion.
	 */
	int flag;
	/**
	 * pUrl starts as the picture url passed in, and a successful upload replaces it, so it always
	 * holds the url that add or update will send.
	 */
	String pTitle, pContent, pUrl, promotionid;
	/**
	 * Camera output path, also copied into AppContext under the same key so onActivityResult can
	 * recover it if this field is empty when the result arrives.
	 */
	String takePhotoPathStr = "";
	/**
	 * Path of the cropped image returned by the clip screen; this is the file that gets uploaded.
	 */
	String cliPath = "";
	Login userInfo;
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers this screen in the group that clearActivity3 closes after a successful submit.
		AppContext.getInstance().addActivity3(this);
		setContentView(R.layout.activity_favourable_release);
		Intent intent = getIntent();
		if (intent != null)
		{
			flag = intent.getIntExtra("flag", -1);
			pTitle = intent.getStringExtra("title");
			pContent = intent.getStringExtra("content");
			pUrl = intent.getStringExtra("url");
			promotionid = intent.getStringExtra("promotionid");
		}
		init();
	}

	private void init()
	{
		try
		{
			PreferencesUtils spu = new PreferencesUtils(this);
			// Any failure here is only logged, so userInfo can stay null; addUpload checks for
			// that case.
			userInfo = (Login) spu.getObjectFromSp(Login.class);
		} catch (Exception e)
		{
			LogFactory.createLog().e(e);
		}
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("优惠活动");

		RelativeLayout rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
		rl_editor.setVisibility(View.VISIBLE);
		rl_editor.setOnClickListener(this);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("完成");
		
		iv_pic = (ImageView) findViewById(R.id.iv_pic);
		iv_pic.setOnClickListener(this);
		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		iv_upload = (ImageView) findViewById(R.id.iv_upload);
		iv_upload.setOnClickListener(this);
		
		// Edit mode: the existing title, content and picture are shown so the user changes them
		// rather than retyping them.
		if(flag == 1)
		{
			et_title.setText(pTitle);
			et_content.setText(pContent);
			if(!StringUtil.isEmpty(pUrl))
			{
				ImageLoader.getInstance().displayImage(pUrl, iv_pic);
			}
		}
	}

	/**
	 * 发布优惠活动
	 */
	private void AddPromotion()
	{
		// The request is sent only when the stored user id is non-empty; otherwise the tap does
		// nothing.
		if (!StringUtil.isSame(userInfo.id, ""))
		{
			ApiCaller apiCaller = new ApiCaller(new AddPromotionHttpCallBack(this));
			HashMap<String, Object> filedMap = new HashMap<String, Object>();
			filedMap.put("companyid", userInfo.companyid);
			filedMap.put("userid", userInfo.id);
			filedMap.put("title", title);
			filedMap.put("content", content);
			filedMap.put("url", pUrl);
			RequestEntity entity = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/AddPromotion", 1, filedMap);
			apiCaller.call(entity, this);
		}
	}
	
	/**
	 * 修改优惠活动
	 */
	private void UpdatePromotion()
	{
		if (!StringUtil.isSame(userInfo.id, ""))
		{
			ApiCaller apiCaller = new ApiCaller(new UpdatePromotionHttpCallback(this));
			HashMap<String, Object> filedMap = new HashMap<String, Object>();
			filedMap.put("companyid", userInfo.companyid);
			// An update identifies the record by the promotionid passed in, not by the user id.
			filedMap.put("promotionid", promotionid);
			filedMap.put("title", title);
			filedMap.put("content", content);
			filedMap.put("url", pUrl);
			RequestEntity entity = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/UpdatePromotion", 1, filedMap);
			apiCaller.call(entity, this);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.rl_back:
		{
			finish();
		}
			break;
		case R.id.iv_pic:
		{
			if(!StringUtil.isEmpty(pUrl))
			{
				// pUrl may hold several urls joined by ';', for example "a;b" gives two entries
				// for the image viewer.
				String[] urls = pUrl.split(";");
				Intent intent = new Intent(this, ImageSwitchActivity.class);
	    		intent.putExtra("image_urls", urls);
	    		intent.putExtra("image_index", 1);
	    		startActivity(intent);
			}
		}
			break;			
		case R.id.iv_upload:
		{
			MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" }, new MyDialog.DialogItemClickListener()
			{

				@Override
				public void confirm(String str)
				{
					if (str == "拍照")
					{
						// A timestamp in the name gives each capture a distinct file.
						String saveName = "img_" + System.currentTimeMillis() + ".jpg";
						takePhotoPathStr = ImageUtil.takePhoto(FavourableReleaseActivity.this, saveName);
						AppContext.getInstance().put("takePhotoPathStr", takePhotoPathStr);
					} else if (str == "相册")
					{
						ImageUtil.choosePhoto(FavourableReleaseActivity.this);
					}
				}
			});
		}
			break;
		case R.id.rl_editor:
		{
			title = et_title.getText().toString();
			content = et_content.getText().toString();
			// The title is checked before the content, so when both are empty only the title
			// prompt appears.
			if(!StringUtil.isEmpty(title)){
				if(!StringUtil.isEmpty(content)){
					if(flag == 1){
						UpdatePromotion();
					}else{
						AddPromotion();
					}
				}else{
					ToastUtil.showmToast(FavourableReleaseActivity.this,"请填写活动内容", 100);
				}
			}else{
				ToastUtil.showmToast(FavourableReleaseActivity.this,"请填写活动主题", 100);
			}
		}
			break;
		}
	}

	
	/**
	 * Receives upload progress from the multipart entity, with the progress value carried in
	 * msg.what and copied onto the ring.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			LogFactory.createLog().i(msg.what);
			rpb.setProgress(msg.what);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			// Code 0 is handled as the camera return because it uses the capture path, 1 as a
			// gallery pick because it reads a Uri, and 7 as the clip screen started here.
			if (requestCode == 0)
			{
				if (!StringUtil.isEmpty(takePhotoPathStr))
				{
					Intent intent = new Intent(this, ClipPictureActivity.class);
					intent.putExtra("path", takePhotoPathStr);
					// Every branch passes the same clipRatio of 1.0 to the clip screen.
					intent.putExtra("clipRatio", 1.0);
					startActivityForResult(intent, 7);
				} else
				{
					// Fallback for when the field is empty: the path saved in AppContext is read,
					// and the stored key is then blanked so a later return cannot reuse a stale
					// path.
					takePhotoPathStr = (String) AppContext.getInstance().get("takePhotoPathStr");
					AppContext.getInstance().put("takePhotoPathStr", "");
					if (!StringUtil.isEmpty(takePhotoPathStr))
					{
						Intent intent = new Intent(this, ClipPictureActivity.class);
						intent.putExtra("path", takePhotoPathStr);
						intent.putExtra("clipRatio", 1.0);
						startActivityForResult(intent, 7);
					}
				}
			} else if (requestCode == 1)
			{
				if (data != null)
				{
					Uri uri = data.getData();
					if (!StringUtil.isEmpty(uri))
					{
						// A content Uri is turned into a file path because the clip screen takes a
						// path extra.
						String targetPath = ImageUtil.uriConverToPath(this.getApplicationContext(), uri);
						if (!StringUtil.isEmpty(targetPath))
						{
							Intent intent = new Intent(this, ClipPictureActivity.class);
							intent.putExtra("path", targetPath);
							intent.putExtra("clipRatio", 1.0);
							startActivityForResult(intent, 7);
						}
					}
				}
			} else if (requestCode == 7)
			{
				if (resultCode == RESULT_OK)
				{
					if (data != null)
					{
						cliPath = data.getStringExtra("path");
						if (!StringUtil.isEmpty(cliPath))
						{
							if (!StringUtil.isEmpty(takePhotoPathStr))
							{
								// Removes the camera capture once a cropped copy exists; a gallery
								// pick never sets takePhotoPathStr, so this path normally holds
								// only a camera capture.
								FileHelper.deleteFile(takePhotoPathStr);
							}
							// The decoded bitmap serves as the preview, and addUpload also uses it
							// to skip the upload when decoding fails and gives null.
							bitmap = BitmapFactory.decodeFile(cliPath);
							addUpload();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 上传活动图片
	 */
	private void addUpload()
	{
		if(userInfo != null)
		{
			// No decodable image: the ring is hidden and the old picture stays visible without any
			// request.
			if (bitmap == null)
			{
				rpb.setVisibility(View.GONE);
				iv_pic.setVisibility(View.VISIBLE);
			} else
			{
				File file = null;
				try
				{
					file = new File(cliPath);
				} catch (Exception e)
				{
				}

				if (file == null)
				{
					rpb.setVisibility(View.GONE);
					iv_pic.setVisibility(View.VISIBLE);
				} else
				{
					// The preview is shown before the upload, so it appears even if the upload
					// later fails and pUrl keeps its old value.
					iv_pic.setImageBitmap(bitmap);
					rpb.setVisibility(View.VISIBLE);
					ApiCaller apiCaller = new ApiCaller(new DoUploadImageHttpCallback(this
							.getApplicationContext()));
					// req http
					HashMap<String, Object> filedMap = new HashMap<String, Object>();
					filedMap.put("userId", userInfo.id);
					filedMap.put("token", userInfo.token);
					filedMap.put("type", 7);
					filedMap.put("companyid", userInfo.companyid);
					filedMap.put("fileName", file.getName());
					// Resets the ring so progress from an earlier upload does not show.
					rpb.setProgress(0);
					MultipartFormEntity entity = new MultipartFormEntity("http://merchant-api.example:10000/UploadUserImage.ashx");
					entity.setTextFields(filedMap);
					entity.setFileField(file);
					entity.setFileFieldName(file.getName());
					// Attaching the handler is what routes progress updates to rpb during the
					// transfer.
					entity.setHandler(handler);
					apiCaller.call(entity, this);
				}
			}
		}
		else
		{
			// Without user info there is no id or token to send, so no upload happens.
			iv_pic.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * DoUploadImageHttpCallback（上传图片回调）
	 * 
	 */
	class DoUploadImageHttpCallback extends DefaultHttpCallback
	{
		/**
		 * Created in onRequestPrepared and dismissed in both outcomes, so onRequestPrepared must
		 * run before either response method.
		 */
		Dialog uploaDialog = null;

		public DoUploadImageHttpCallback(Context context)
		{
			super(context);
		}

		@Override
		public void onRequestPrepared()
		{
			uploaDialog = DialogUtil.createLoadingDialog(FavourableReleaseActivity.this, FavourableReleaseActivity.this
					.getResources().getString(R.string.wait));
			uploaDialog.setCanceledOnTouchOutside(false);
			iv_pic.setVisibility(View.VISIBLE);
		}

		@Override
		public void onResponseSuccess(String result)
		{
			uploaDialog.dismiss();
			iv_pic.setVisibility(View.VISIBLE);
			// Takes the "url" value from the response JSON; this value is what the next add or
			// update request sends.
			pUrl = JsonUtil.getJsonValueByKey(result, "url");
			rpb.setVisibility(View.GONE);
		}

		@Override
		public void onResponseFailed(String result)
		{
			// On failure pUrl is left unchanged, so a submit still sends the previous picture url.
			rpb.setVisibility(View.GONE);
			ToastUtil.showmToast(FavourableReleaseActivity.this.getApplicationContext(), "上传失败,请重试", 1);
			uploaDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The token is checked again on every return to this screen.
		super.checkToken();		
		MobclickAgent.onPageStart("FavourableReleaseActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("FavourableReleaseActivity");
		MobclickAgent.onPause(this);
	}
	
	class AddPromotionHttpCallBack extends DefaultHttpCallback{
		
		Dialog dialog;
		
		public AddPromotionHttpCallBack(Context context)
		{
			super(context);
		}

		@Override
		public void onRequestPrepared()
		{
			// Shown before the request and dismissed in both response methods, which blocks repeat
			// taps during the call.
			dialog = DialogUtil.createLoadingDialog(FavourableReleaseActivity.this, "请稍后...");
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result)
		{
			dialog.dismiss();
			ToastUtil.showmToast(FavourableReleaseActivity.this,"发布成功", 100);
			Intent intent = new Intent(FavourableReleaseActivity.this, FavourableActivity.class);
			startActivity(intent);
			// Starts the list screen first, then closes every activity registered through
			// addActivity3, this one included.
			AppContext.getInstance().clearActivity3();
		}

		@Override
		public void onResponseFailed(String result)
		{
			dialog.dismiss();
			// The form and pUrl stay as they were, so the user can tap "完成" again.
			ToastUtil.showmToast(FavourableReleaseActivity.this,"发布失败", 100);
		}
		
	}
	
	class UpdatePromotionHttpCallback extends DefaultHttpCallback{

		Dialog dialog;
		
		public UpdatePromotionHttpCallback(Context context)
		{
			super(context);
		}

		@Override
		public void onRequestPrepared()
		{
			dialog = DialogUtil.createLoadingDialog(FavourableReleaseActivity.this, "请稍后...");
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result)
		{
			dialog.dismiss();
			ToastUtil.showmToast(FavourableReleaseActivity.this,"修改成功", 100);
			Intent intent = new Intent(FavourableReleaseActivity.this, FavourableActivity.class);
			startActivity(intent);
			// Same ending as adding: open the list screen, then close the registered group of
			// screens.
			AppContext.getInstance().clearActivity3();
		}

		@Override
		public void onResponseFailed(String result)
		{
			dialog.dismiss();
			ToastUtil.showmToast(FavourableReleaseActivity.this,"修改失败", 100);
		}
		
	}
}
