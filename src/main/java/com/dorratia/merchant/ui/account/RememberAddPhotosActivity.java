/*
 * Lets a merchant attach up to three photos. Each one is taken with the camera or picked from the
 * gallery, cropped in ClipPictureActivity, then uploaded as a multipart form with its own round
 * progress bar. Two parallel lists hold the state: localPathUrlsList holds what each slot displays
 * (local paths or http addresses), and urls holds the addresses the server returns. Both lists are
 * read from AppContext in init and put back there in exit. Upload progress arrives through
 * handler1 to handler3, and the success or failure callback reads those bars and flags to decide
 * which slots are finished.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.MultipartFormEntity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.image.util.PictureUtil;
import com.dorratia.merchant.model.Login;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Slot n (1 to 3) pairs rl_n, iv_bottom_viewn, img_deln, roundProgressBarn, uploadn and handlern,
 * and shows index n-1 of localPathUrlsList.
 */
public class RememberAddPhotosActivity extends Activity implements View.OnClickListener
{

	/**
	 * 相册请求请求码
	 */
	static final int PICTEURE_REQUEST = 1;

	/**
	 * 拍照请求请求码
	 */
	static final int TAKEPHOTO_REQUEST = 2;

	/** 第几个上传进度条控件 **/
	RoundProgressBar roundProgressBar1, roundProgressBar2, roundProgressBar3;

	/** 该页面的相对布局控件 **/
	RelativeLayout rl1, rl2, rl3;

	/** 显示图片的imageview控件 **/
	ImageView iv_addpic, iv_bottom_view1, iv_bottom_view2, iv_bottom_view3,
			img_del1, img_del2, img_del3;

	/** 服务器地址url **/
	String url;

	/** 上传图片类型，固定为4 **/
	int imageType = 4;

	/** 上传状态，0表示正在上传 **/
	int upload1 = 1, upload2 = 1, upload3 = 1;

	/** 需要上传的路径 **/
	String cariodPath = null;

	/** 拍照图片路径 **/
	String takePhotoPathStr = null;

	/** 商户本地保存的信息 **/
	Login userInfo;

	/** 线上返回的url 集合 **/
	List<String> urls = new ArrayList<String>();

	/** 本地图片路径 **/
	List<String> localPathUrlsList = new ArrayList<String>();

	/** 非空时，图片变化后通知详情页刷新 **/
	String mycardetail;

	/** 异步加载图片类命令 **/
	ImageLoader mImageLoader;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remember_add_photos);
		// init must follow setContentView because it looks up the views that dynamicShow and the
		// click handlers use.
		init();
	}

	private void init()
	{
		try
		{
			PreferencesUtils infoUtils = new PreferencesUtils(this);
			// If reading the stored login fails, userInfo stays null and addUpload later does
			// nothing, so no photo can be uploaded.
			userInfo = (Login) infoUtils.getObjectFromSp(Login.class);
		} catch (Exception e)
		{
			LogFactory.createLog().e(e);
		}

		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("添加图片");

		mImageLoader = new ImageLoader(getApplicationContext());

		iv_addpic = (ImageView) findViewById(R.id.iv_addpic);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);

		iv_addpic.setOnClickListener(this);

		rl1 = (RelativeLayout) findViewById(R.id.rl_1);
		rl2 = (RelativeLayout) findViewById(R.id.rl_2);
		rl3 = (RelativeLayout) findViewById(R.id.rl_3);
		roundProgressBar1 = (RoundProgressBar) findViewById(R.id.roundProgressBar1);
		roundProgressBar2 = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		roundProgressBar3 = (RoundProgressBar) findViewById(R.id.roundProgressBar3);
		iv_bottom_view1 = (ImageView) findViewById(R.id.iv_bottom_view1);
		iv_bottom_view2 = (ImageView) findViewById(R.id.iv_bottom_view2);
		iv_bottom_view3 = (ImageView) findViewById(R.id.iv_bottom_view3);
		img_del1 = (ImageView) findViewById(R.id.img_del1);
		img_del2 = (ImageView) findViewById(R.id.img_del2);
		img_del3 = (ImageView) findViewById(R.id.img_del3);
		img_del1.setOnClickListener(this);
		img_del2.setOnClickListener(this);
		img_del3.setOnClickListener(this);

		try
		{
			if (getIntent() != null)
			{
				// Only whether mycardetail is empty matters: when it is set, deletions and
				// successful uploads leave a "mycardeailrefesh" flag in AppContext.
				mycardetail = getIntent().getStringExtra("mycardetail");
			}
			// Lists left in AppContext by an earlier exit are reused, so reopening the screen
			// shows photos already added. A missing list becomes empty, and a cast failure resets
			// both lists.
			localPathUrlsList = (ArrayList<String>) AppContext.getInstance()
					.get("localPathUrlsList");
			urls = (ArrayList<String>) AppContext.getInstance().get("urls");
			if(urls==null){
				urls =  new ArrayList<String>();
			}
			if (localPathUrlsList == null)
			{
				localPathUrlsList = new ArrayList<String>();
			} else
			{
				if (localPathUrlsList.size() > 0)
				{
					// dynamicShow, and through it setWeight, runs here only when there is
					// something to show, so with an empty list the add button keeps the visibility
					// the layout gives it.
					dynamicShow();
				}
			}
		} catch (Exception e)
		{
			urls = new ArrayList<String>();
			localPathUrlsList = new ArrayList<String>();
		}

	}

	/**
	 * 方法注释:动态显示添加的图片
	 */
	private void dynamicShow()
	{
		// Each of the first three entries goes into its slot: an entry containing "http" is
		// fetched with ImageLoader, anything else is decoded from disk by
		// PictureUtil.getSmallBitmap with the argument 100. Slots are only made visible here;
		// hiding happens in the delete clicks.
		if (localPathUrlsList.size() > 0)
		{
			rl1.setVisibility(View.VISIBLE);

			String urlStr = localPathUrlsList.get(0);
			if (StringUtil.isContain(urlStr, "http"))
			{
				mImageLoader.DisplayImage(urlStr, iv_bottom_view1,
						false);
			} else
			{
				Bitmap bm = PictureUtil.getSmallBitmap(
						localPathUrlsList.get(0), 100);
				iv_bottom_view1.setImageBitmap(bm);
			}

		}

		if (localPathUrlsList.size() > 1)
		{
			rl2.setVisibility(View.VISIBLE);

			String urlStr = localPathUrlsList.get(1);
			if (StringUtil.isContain(urlStr, "http"))
			{
				mImageLoader.DisplayImage(urlStr, iv_bottom_view2,
						false);
			} else
			{
				Bitmap bm = PictureUtil.getSmallBitmap(
						localPathUrlsList.get(1), 100);
				iv_bottom_view2.setImageBitmap(bm);
			}
		}

		if (localPathUrlsList.size() > 2)
		{
			rl3.setVisibility(View.VISIBLE);

			String urlStr = localPathUrlsList.get(2);
			if (StringUtil.isContain(urlStr, "http"))
			{
				mImageLoader
						.DisplayImage(urlStr, iv_bottom_view3, false);
			} else
			{
				Bitmap bm = PictureUtil.getSmallBitmap(
						localPathUrlsList.get(2), 100);
				iv_bottom_view3.setImageBitmap(bm);
			}

		}


		setWeight();
	}

	@Override
	public void onClick(View arg0)
	{
		switch (arg0.getId())
		{
		// Back and OK both go through exit, so in either case photos whose upload is still running
		// are dropped and the lists are saved.
		case R.id.rl_back:
		case R.id.btnOk:
			exit();
			break;
		// Each delete button hides its slot and removes the entry at the slot's index from
		// localPathUrlsList and, if present, from urls. For example, deleting slot 2 with three
		// entries removes index 1 from both lists.
		case R.id.img_del1:
			rl1.setVisibility(View.GONE);
			if (localPathUrlsList.size() > 0){
				localPathUrlsList.remove(0);
			}else{
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
			if(urls !=null&&urls.size()>0){
				urls.remove(0);
			}
			if(!StringUtil.isEmpty(mycardetail)){
				AppContext.getInstance().put("mycardeailrefesh","mycardeailrefesh");
			}

			// Recomputed so the add button reappears once fewer than three entries remain.
			setWeight();
			break;
		case R.id.img_del2:	
			rl2.setVisibility(View.GONE);
			if (localPathUrlsList.size() > 1){
				localPathUrlsList.remove(1);
			}else{
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
			if(urls !=null&&urls.size()>1){
				urls.remove(1);
			}
			if(!StringUtil.isEmpty(mycardetail)){
				AppContext.getInstance().put("mycardeailrefesh","mycardeailrefesh");
			}

			setWeight();
			break;
		case R.id.img_del3:
			rl3.setVisibility(View.GONE);
			if (localPathUrlsList.size() > 2){
				localPathUrlsList.remove(2);
			}else{
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
			if(!StringUtil.isEmpty(mycardetail)){
				AppContext.getInstance().put("mycardeailrefesh","mycardeailrefesh");
			}
			if(urls !=null&&urls.size()>2){
				urls.remove(2);
			}
			setWeight();
			break;
		case R.id.iv_addpic:
			// The camera path is kept both in the field and in AppContext so onActivityResult can
			// still find it if the field is empty when the result arrives.
			MyDialog.ShowDialog(RememberAddPhotosActivity.this, "请选择",
					new String[] { "拍照", "相册" },
					new MyDialog.DialogItemClickListener()
					{

						@Override
						public void confirm(String result)
						{
							if (result == "拍照")
							{
								// The millisecond timestamp gives each camera file its own name,
								// as img_<millis>.jpg.
								final String fileName = "img_"
										+ System.currentTimeMillis() + ".jpg";
								takePhotoPathStr = ImageUtil.takePhoto(
										RememberAddPhotosActivity.this,
										fileName);
								AppContext.getInstance().put("takePhotoPathStr",
										takePhotoPathStr);
							} else if (result == "相册")
							{
								ImageUtil.choosePhoto(RememberAddPhotosActivity.this);
							}
						}
					});
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored. Request 0 (camera) or 1 (gallery) yields a source path,
		// which is sent to ClipPictureActivity under request 7. Request 7 returns the cropped path
		// that is uploaded.
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				// 拍照0
				if (requestCode == 0)
				{
					if (!StringUtil.isEmpty(takePhotoPathStr))
					{
						Intent intent = new Intent(
								RememberAddPhotosActivity.this,
								ClipPictureActivity.class);
						intent.putExtra("path", takePhotoPathStr);
						startActivityForResult(intent, 7);
					}
					else
					{
						// Fallback when the field is empty: the path saved by the dialog is read
						// from AppContext, and the stored value is cleared to "" so a later result
						// cannot reuse it.
						takePhotoPathStr = (String) AppContext.getInstance()
								.get("takePhotoPathStr");
						AppContext.getInstance().put("takePhotoPathStr", "");
						if (!StringUtil.isEmpty(takePhotoPathStr))
						{
							Intent intent = new Intent(
									RememberAddPhotosActivity.this,
									ClipPictureActivity.class);
							intent.putExtra("path", takePhotoPathStr);
							startActivityForResult(intent, 7);
						}
					}
				}
				// 相册1
				else if (requestCode == 1)
				{
					if (data != null)
					{
						Uri selectedImage = data.getData();
						// A gallery result with no data URI, or with a URI that cannot be turned
						// into a file path, starts no crop.
						if (!StringUtil.isEmpty(selectedImage))
						{
							String localPath = ImageUtil.uriConverToPath(
									getApplicationContext(), selectedImage);
							if (!StringUtil.isEmpty(localPath))
							{
								Intent intent = new Intent(
										RememberAddPhotosActivity.this,
										ClipPictureActivity.class);
								intent.putExtra("path", localPath);
								startActivityForResult(intent, 7);
							}
						}
					}
				}
				else if (requestCode == 7 && resultCode == RESULT_OK)
				{
					if (data != null)
					{
						cariodPath = data.getStringExtra("path");
						if (!StringUtil.isEmpty(cariodPath))
						{
							// After the crop returns, the uncropped camera file is deleted
							// whenever a camera path is recorded.
							if (!StringUtil.isEmpty(takePhotoPathStr))
								FileHelper.deleteFile(takePhotoPathStr);

							addUpload();
						}
					}

				}

			} catch (Exception e)
			{
				LogFactory.createLog().e(e);
			}
		}

	}

	private void addUpload()
	{
		// Nothing is uploaded without stored login data. userId, token and companyid come from it,
		// and type is the fixed imageType.
		if (userInfo != null)
		{
			File file = new File(cariodPath);
			if (file != null)
			{
				ApiCaller apiCaller = new ApiCaller(new DoUploadImageHttpCallback(
						getApplicationContext()));

				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("userId", userInfo.id);
				textFields.put("token", userInfo.token);
				textFields.put("type", imageType);
				textFields.put("companyid", userInfo.companyid);

				textFields.put("fileName", file.getName());

				// 上传图片
				MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
						"http://upload.example:10000/UploadUserImage.ashx");
				multipartFormEntity.setTextFields(textFields);
				multipartFormEntity.setFileField(file);
				multipartFormEntity.setFileFieldName(file.getName());

				// The path is added and drawn before the request is sent, so the slot appears at
				// once. The new list size then picks the slot: with two photos present, the third
				// makes the size 3, so slot 3 gets handler3, hides its delete button and sets
				// upload3 to 0 until a callback resets it.
				localPathUrlsList.add(file.getPath());
				dynamicShow();

				if (localPathUrlsList.size() <= 1)
				{
					multipartFormEntity.setHandler(handler1);
					roundProgressBar1.setProgress(0);
					img_del1.setVisibility(View.GONE);
					roundProgressBar1.setVisibility(View.VISIBLE);
					upload1 = 0;
				} else if (localPathUrlsList.size() == 2)
				{
					img_del2.setVisibility(View.GONE);
					roundProgressBar2.setVisibility(View.VISIBLE);
					multipartFormEntity.setHandler(handler2);
					roundProgressBar2.setProgress(0);
					upload2 = 0;
				} else if (localPathUrlsList.size() == 3)
				{
					img_del3.setVisibility(View.GONE);
					roundProgressBar3.setVisibility(View.VISIBLE);
					multipartFormEntity.setHandler(handler3);
					roundProgressBar3.setProgress(0);
					upload3 = 0;
				}

				apiCaller.call(multipartFormEntity, this);
			}
		}

	}
	
	
	@Override
	public void onBackPressed()
	{
		exit();
	}
	

	/**
	 * Pending uploads are taken to be the last entries, so one trailing entry is removed for each
	 * slot whose flag is still 0, checking slot 3 first. For example, with three entries and only
	 * slot 3 uploading, the list shrinks to two. urls is left alone because entries reach it only
	 * on success.
	 */
	private void exit()
	{
		// 移除尚未上传完成的图片
		if (upload3 == 0)
		{
			if (localPathUrlsList.size() > 0){
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
		}
		if (upload2 == 0)
		{
			if (localPathUrlsList.size() > 0){
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
		}
		if (upload1 == 0)
		{
			if (localPathUrlsList.size() > 0){
				localPathUrlsList.remove(localPathUrlsList.size() - 1);
			}
		}

		// Storing both lists here lets the next visit to this screen, and other screens, read the
		// final selection.
		AppContext.getInstance().put("urls", urls);
		AppContext.getInstance().put("localPathUrlsList", localPathUrlsList);
		RememberAddPhotosActivity.this.finish();
	}

	class DoUploadImageHttpCallback extends DefaultHttpCallback{

		public DoUploadImageHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared()
		{
		}

		/**
		 * The server reply is read for its "url" key. A slot whose bar has reached 100 counts as
		 * finished: its flag returns to 1, its delete button comes back, the bar is hidden and
		 * reset to 0, and the url is appended. If two bars stand at 100 together, both slots
		 * append the same url.
		 */
		@Override
		public void onResponseSuccess(String result)
		{
			 
			if (!StringUtil.isEmpty(mycardetail))
			{
				AppContext.getInstance().put("mycardeailrefesh",
						"mycardeailrefesh");
			}

			ToastUtil.showmToast(getApplicationContext(), "上传成功", 1);
			String imgurl = JsonUtil.getJsonValueByKey(result, "url");

			if (roundProgressBar1.getProgress() >= 100)
			{
				upload1 = 1;
				img_del1.setVisibility(View.VISIBLE);
				urls.add(imgurl);
				roundProgressBar1.setVisibility(View.GONE);
				roundProgressBar1.setProgress(0);
			}

			if (roundProgressBar2.getProgress() >= 100)
			{
				upload2 = 1;
				urls.add(imgurl);
				img_del2.setVisibility(View.VISIBLE);
				roundProgressBar2.setProgress(0);
				roundProgressBar2.setVisibility(View.GONE);
			}

			if (roundProgressBar3.getProgress() >= 100)
			{
				upload3 = 1;
				img_del3.setVisibility(View.VISIBLE);
				urls.add(imgurl);
				roundProgressBar3.setProgress(0);
				roundProgressBar3.setVisibility(View.GONE);
			}
		}

		@Override
		public void onResponseFailed(String result)
		{
			// Every slot still flagged 0 is reset to 1 and its bar hidden. Its entry is removed at
			// the slot's index when the list is long enough; for slot 2 this needs at least two
			// entries.
			ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试", 1);
			if (upload1 == 0)
			{
				upload1 = 1;
				roundProgressBar1.setVisibility(View.GONE);
				if (localPathUrlsList.size() > 0)
					localPathUrlsList.remove(0);
			}

			if (upload2 == 0)
			{
				upload2 = 1;
				roundProgressBar2.setVisibility(View.GONE);
				if (localPathUrlsList.size() > 1)
					localPathUrlsList.remove(1);
			}

			if (upload3 == 0)
			{
				upload3 = 1;
				if (localPathUrlsList.size() > 2)
					localPathUrlsList.remove(2);

				roundProgressBar3.setVisibility(View.GONE);
			}

			
		}
	}

	/**
	 * The add button is hidden at exactly three entries and shown below three, so through this
	 * screen no more than three photos can be added.
	 */
	public void setWeight()
	{
		if (localPathUrlsList.size() == 3)
		{
			iv_addpic.setVisibility(View.GONE);
		}

		if (localPathUrlsList.size() < 3)
		{
			iv_addpic.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Umeng page and session tracking, paired with the calls in onPause.
		MobclickAgent.onPageStart("RememberAddPhotosActivity"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("RememberAddPhotosActivity"); //保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Each handler takes upload progress from msg.what and writes it to its slot's bar. These
	 * handlers are created with the activity, so the bar updates run on the thread that created
	 * it. The success callback reads the bar afterwards, so a finished upload is recognized only
	 * once its progress reaches 100.
	 */
	Handler handler1 = new Handler(){
		
		@Override
        public void handleMessage(Message msg)
        {
			
			if(roundProgressBar1!=null){
				roundProgressBar1.setProgress(msg.what);
			}
        }
	};
	
	Handler handler2 = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			// Logs each progress value received for slot 2 before showing it.
			LogFactory.createLog().i(msg.what);
			
			if(roundProgressBar2!=null){
				roundProgressBar2.setProgress(msg.what);
			}
			
		}
	};
	
	Handler handler3 = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			if(roundProgressBar3!=null)
				roundProgressBar3.setProgress(msg.what);
		}
	};

}
