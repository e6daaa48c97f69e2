/*
 * Shows a company's photo-upload history and lets the user add a photo from the camera or the
 * gallery. init loads the saved Login and builds the list, then requests the history. A picked or
 * taken picture goes to ClipPictureActivity (request code 7). The clipped file is uploaded as a
 * multipart form through addUpload, with progress shown on rpb through handler. A successful
 * upload calls getPaiPaiImage again, so the list refreshes from the server. The shared fields
 * takePhotoPathStr and cliPath carry file paths between onClick, onActivityResult and addUpload.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.TakePhotoHistoryAdapter;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.MultipartFormEntity;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.PaiPaiHistory;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.FileHelper;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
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
 * 拍一拍
 */
public class TakePhotoActivity extends BaseActivity implements View.OnClickListener {

	ListView lv_photo;// 集合
	/**
	 * Backing list for mAdapter; it is mutated in place and followed by notifyDataSetChanged, so
	 * it must stay the same instance the adapter was built with.
	 */
	List<PaiPaiHistory> mPaiHistories;
	TakePhotoHistoryAdapter mAdapter;
	RoundProgressBar rpb;// 百分比显示
	/**
	 * Nothing in this class changes it, so it stays 1 and every successful history load clears the
	 * list before adding the response.
	 */
	int pageIndex = 1;
	TextView tvNoDate;// 暂无数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_photo);
		init();
	}

	Login userInfo;

	/**
	 * 初始化
	 */
	private void init() {
		// If reading the saved Login fails, userInfo stays null; getPaiPaiImage and addUpload then
		// return without sending anything.
		try {
			PreferencesUtils mPreferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) mPreferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		tvNoDate = (TextView) findViewById(R.id.tv_no_date);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("拍一拍");
		lv_photo = (ListView) findViewById(R.id.lv_photo);
		View head = this.getLayoutInflater().inflate(R.layout.head_take_photo,
				null);
		ImageView iv_take = (ImageView) head.findViewById(R.id.iv_take);
		iv_take.setOnClickListener(this);
		ImageView iv_picture = (ImageView) head.findViewById(R.id.iv_picture);
		iv_picture.setOnClickListener(this);
		// The header is added before setAdapter and is not selectable, so list positions are
		// shifted by one against mPaiHistories.
		lv_photo.addHeaderView(head, null, false);
		mPaiHistories=new ArrayList<PaiPaiHistory>();
		mAdapter = new TakePhotoHistoryAdapter(this, mPaiHistories);
		lv_photo.setAdapter(mAdapter);
		lv_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent(TakePhotoActivity.this,
						TakePhotoDetailActivity.class);
				// Position 0 is the header view, so tapping the first record (position 1) opens
				// mPaiHistories.get(0).
				PaiPaiHistory mPaiHistory = mPaiHistories.get(position - 1);
				mIntent.putExtra("paiHistory", mPaiHistory);
				startActivity(mIntent);
			}
		});
		getPaiPaiImage();
	}
	/**
	 * 查询拍拍记录
	 */
	private void getPaiPaiImage() {
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(this, getString(R.string.isOnline),
					Toast.LENGTH_LONG);
			return;
		}
		if (userInfo == null)
			return;
		ApiCaller PaiPaiHttpCaller = new ApiCaller(new GetPaiPaiImageHttpListener(
				this));
		Map<String, Object> PaiPaiParams = new HashMap<String, Object>();
		PaiPaiParams.put("companyid", userInfo.companyid);
		// Asks for up to 500 records in one page.
		PaiPaiParams.put("pageSize", 500);
		PaiPaiParams.put("pageIndex", pageIndex);
		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/GetPaiPaiImage",
				1, PaiPaiParams);
		PaiPaiHttpCaller.call(entity, this);
	}
	/**
	 * 调用系统拍照和相册
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_take:
			// A millisecond timestamp gives each capture its own file name, e.g.
			// img_1700000000000.jpg.
			String timeStamp = System.currentTimeMillis() + "";
			String imgName = "img_" + timeStamp + ".jpg";
			takePhotoPathStr = ImageUtil.takePhoto(this, imgName);
			// Also saved in AppContext so onActivityResult can find the path even when
			// takePhotoPathStr on this instance is empty.
			AppContext.getInstance().put("takePhotoPathStr", takePhotoPathStr);
			break;
		case R.id.iv_picture:
			ImageUtil.choosePhoto(this);
			break;
		default:
			break;
		}

	}
	String takePhotoPathStr="";//拍照路径
	String cliPath="";//剪裁过的路径
	/**
	 *调用系统拍照和相册的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogFactory.createLog().i(
				"requestCode-->" + requestCode + " resultCode-->" + resultCode
						+ " data=" + data);
		if (resultCode == Activity.RESULT_OK) {
			// Code 0 is handled as the camera result, 1 as the gallery result and 7 as the
			// clipper's result.
			if (requestCode == 0) {
				if (!StringUtil.isEmpty(takePhotoPathStr)) {
					Intent intent = new Intent(this,
							ClipPictureActivity.class);
					intent.putExtra("path", takePhotoPathStr);
					startActivityForResult(intent, 7);
				}else{
					// Fallback when the field is empty: the path saved in onClick is read back and
					// cleared in AppContext so it is not reused. Only this branch asks the clipper
					// for a 1.0 ratio.
					takePhotoPathStr = (String) AppContext.getInstance().get(
							"takePhotoPathStr");
					AppContext.getInstance().put("takePhotoPathStr", "");
					if (!StringUtil.isEmpty(takePhotoPathStr)) {
						Intent intent = new Intent(this,
								ClipPictureActivity.class);
						intent.putExtra("path", takePhotoPathStr);
						intent.putExtra("clipRatio", 1.0);
						startActivityForResult(intent, 7);
					}
				}
			} else if (requestCode == 1) {
				if (data != null) {
					Uri uri = data.getData();
					// Gallery results arrive as a content Uri; ImageUtil converts it to a file
					// path before clipping, and nothing is clipped if that conversion yields an
					// empty path.
					if (!StringUtil.isEmpty(uri)) {
						String pathStr = ImageUtil.uriConverToPath(
								getApplicationContext(), uri);
						if (!StringUtil.isEmpty(pathStr)) {
							Intent intent = new Intent(this,
									ClipPictureActivity.class);
							intent.putExtra("path", pathStr);
							startActivityForResult(intent, 7);
						}
					}
				}
			}else if (requestCode == 7) {
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						cliPath = data.getStringExtra("path");
						if (!StringUtil.isEmpty(cliPath)) {
							// After a successful clip the original camera file is deleted; for
							// gallery picks takePhotoPathStr is usually empty and no file is
							// removed.
							if (!StringUtil.isEmpty(takePhotoPathStr)) {
								FileHelper.deleteFile(takePhotoPathStr);
							}
							addUpload();
						}
					}
				}
			}
		}
	}
	/**
	 * 异步上传到服务器
	 */
	private void addUpload() {
		if (userInfo == null)
			return;
		// The upload is sent only when userInfo exists; cliPath must already hold the clipped
		// file's path from the code-7 result.
		File cliFile = null;
		try {
			cliFile = new File(cliPath);
		} catch (Exception e) {
		}
		if (cliFile == null) {
			return;
		}
		// Resets the ring to 0 before new progress arrives; the ring becomes visible on the first
		// progress message.
		rpb.setProgress(0);
		tvNoDate.setVisibility(View.GONE);
		ApiCaller AddUserPhotoHttpCaller = new ApiCaller(
				new AddUserPhotoCallback(getApplicationContext()));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userInfo.id);
		params.put("token", userInfo.token);
		params.put("type", 6);
		params.put("companyid", userInfo.companyid);
		params.put("fileName", cliFile.getName());
		MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
				"http://merchant-api.example:10000/UploadUserImage.ashx");
		multipartFormEntity.setTextFields(params);
		multipartFormEntity.setFileField(cliFile);
		multipartFormEntity.setFileFieldName(cliFile.getName());
		// The multipart entity posts progress to handler, which runs on the main thread and may
		// update views.
		multipartFormEntity.setHandler(handler);
		AddUserPhotoHttpCaller.call(multipartFormEntity, this);
	}

	Handler handler = new Handler() {
		// msg.what holds the progress value, fed straight to the ring bar.
		public void handleMessage(Message msg) {
			LogFactory.createLog().i(msg.what);
			rpb.setVisibility(View.VISIBLE);
			rpb.setProgress(msg.what);
		};
	};

	/**
	 * 异步提交方法
	 * 
	 */
	class AddUserPhotoCallback extends DefaultHttpCallback {
		Dialog uploaDialog = null;

		public AddUserPhotoCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			uploaDialog = DialogUtil.createLoadingDialog(TakePhotoActivity.this,
					getResources().getString(R.string.wait));
			uploaDialog.setCanceledOnTouchOutside(false);
			uploaDialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			if (uploaDialog != null) {
				uploaDialog.dismiss();
			}
			rpb.setVisibility(View.GONE);
			getPaiPaiImage();
		}

		@Override
		public void onResponseFailed(String result) {
			rpb.setVisibility(View.GONE);
			ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试",
					Toast.LENGTH_LONG);
			if (uploaDialog != null) {
				uploaDialog.dismiss();
			}
			if (mPaiHistories.size() == 0) {
				tvNoDate.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		super.checkToken();
		MobclickAgent.onPageStart("TakePhotoActivity");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TakePhotoActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * 得到拍拍历史记录
	 * 
	 */
	class GetPaiPaiImageHttpListener extends DefaultHttpCallback {
		Dialog loadDialog2;

		public GetPaiPaiImageHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			loadDialog2 = DialogUtil.createLoadingDialog(TakePhotoActivity.this,
					getString(R.string.wait));
			loadDialog2.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			tvNoDate.setVisibility(View.GONE);
			// The list is only refreshed when the dialog from onRequestPrepared exists; a success
			// without that step leaves the list unchanged.
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
				if (pageIndex == 1) {
					mPaiHistories.clear();
				}
				List<PaiPaiHistory> mHistories = JsonUtil.toObjectList(result,
						PaiPaiHistory.class);
				mPaiHistories.addAll(mHistories);
				mAdapter.notifyDataSetChanged();
				// An empty response on page 1 leaves the list empty, so the empty-state text is
				// shown again.
				if (mPaiHistories.size() == 0) {
					tvNoDate.setVisibility(View.VISIBLE);
				}
			}

		}

		@Override
		public void onResponseFailed(String result) {
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
			}
			tvNoDate.setVisibility(View.VISIBLE);
		}
	}

}
