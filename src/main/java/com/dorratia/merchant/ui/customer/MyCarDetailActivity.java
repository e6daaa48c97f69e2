/*
 * Shows one customer's car record, lets the user change its fields and photos, and saves or
 * deletes it through the merchant web service. onCreate fills the views from the Membercar passed
 * in the intent and publishes its semicolon-separated image list in the application-wide
 * AppContext map. Edits are made on other screens, which leave values and flags in that map;
 * onResume applies them to the views and to membercar, clears the keys, and in the model and photo
 * cases calls saveChanGe. saveChanGe posts the text currently shown in the views, so the views
 * must be updated before it runs. Deleting goes popup menu, then confirm dialog, then delete
 * request, and the delete callback sets refresh flags and closes the screen.
 */
package com.dorratia.merchant.ui.customer;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.MyCarParameterAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.model.Membercar;
import com.dorratia.merchant.model.MyCarParameter;
import com.dorratia.merchant.ui.account.RememberAddPhotosActivity;
import com.dorratia.merchant.ui.mine.MyCarAdd;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.dorratia.merchant.view.ScrollViewWithListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyCarDetailActivity extends FragmentActivity implements OnClickListener {

	/**
	 * tvStarTime and tvStartTime are both bound to the same view, R.id.tv_start_time, so a date
	 * written through one is what saveChanGe reads through the other.
	 */
	TextView tvCarModelName, tvShelf, tvPath, tvCarLince, tvStarTime;
	ScrollViewWithListView listview;
	MyCarParameterAdapter mAdapter;
	Login userInfo;
	AppContext appContext;
	Bitmap bitmap;
	ImageView iv, ivCar;
	RelativeLayout rl_message, rl_editor, rlCount;
	TextView tvStartTime, tvImgCount;
	/**
	 * Stays null if the intent has no "membercar" extra; saveChanGe, the delete request, the photo
	 * handlers and onResume read its fields without a null check, so they rely on that extra being
	 * present.
	 */
	Membercar membercar = null;
	/**
	 * Model id sent by saveChanGe; it stays 0 until onResume reads "modelId" after a model is
	 * picked.
	 */
	int moderId = 0;
	String memberId;
	/**
	 * Semicolon-joined image list sent as defaultimgurl; it is only assigned in the photo-refresh
	 * branch of onResume.
	 */
	String imageUrl = "";
	String takePhotoPathStr = "";
	String cliPath = "";

	/**
	 * Drop-down menu from the title bar; the rl_delete handler dismisses it, which is only
	 * reachable after showPopuWindow has created it.
	 */
	PopupWindow mPw;
	/**
	 * 屏幕宽度
	 */
	int screenW;
	/**
	 * Full-screen image viewer created by showImagePopuWindow.
	 */
	PopupWindow pop;
	List<MyCarParameter> mList = new ArrayList<>();
	List<String> localPathUrlsList;// 本地图片
	List<String> urls;
	Member member;
	/**
	 * Index of the photo shown, shared by the main image and the viewer's previous/next buttons;
	 * reset to 0 whenever the image list is reloaded.
	 */
	int current = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_car_detail);

		appContext = (AppContext) this.getApplication();
		rlCount = (RelativeLayout) findViewById(R.id.rl_count);
		tvImgCount = (TextView) findViewById(R.id.tv_img_count);
		Intent intent = getIntent();
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			// If reading the saved login fails, userInfo stays null, and the delete request later
			// reads userInfo.token and userInfo.id.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}

		if (intent != null) {
			membercar = (Membercar) intent.getSerializableExtra("membercar");
			memberId = intent.getStringExtra("memberID");
			intent.getIntExtra("deleteChange", 0);
			member = (Member) intent.getSerializableExtra("member");

		}

		TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
		tvTitle.setText("车辆档案");
		RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_message = (RelativeLayout) findViewById(R.id.rl_message);
		rl_message.setVisibility(View.VISIBLE);
		rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
		rl_editor.setOnClickListener(this);
		RelativeLayout rlMsgIndicate = (RelativeLayout) findViewById(R.id.rl_msg_indicate);
		rlMsgIndicate.setVisibility(View.GONE);
		iv = (ImageView) findViewById(R.id.iv_message);
		iv.setBackgroundResource(R.drawable.newa_add03);
		listview = (ScrollViewWithListView) findViewById(R.id.lv_view);

		rl_message.setOnClickListener(this);
		ivCar = (ImageView) findViewById(R.id.iv_car);
		tvCarLince = (TextView) findViewById(R.id.tv_car_lince);// 车牌号
		tvPath = (TextView) findViewById(R.id.tv_path);// 里程
		tvCarModelName = (TextView) findViewById(R.id.tv_car_modelname);// 车型名
		tvShelf = (TextView) findViewById(R.id.tv_shelf);// 车架号
		tvStartTime = (TextView) findViewById(R.id.tv_start_time);

		if (membercar != null) {
			tvCarLince.setText(membercar.carlicence);
			tvCarModelName.setText(membercar.carmodelname);
			tvPath.setText(membercar.mileage);
			tvShelf.setText(membercar.carframe);
			tvStartTime.setText(membercar.aboardtime);
			if (!StringUtil.isEmpty(membercar.defaultimgurl)) {
				// For example "a.jpg;b.jpg" gives two entries: the first is shown in ivCar and the
				// counter reads "2". Both lists are copies of the same strings, stored under
				// "localPathUrlsList" and "urls" in the shared map.
				String[] urlstr = membercar.defaultimgurl.split(";");
				localPathUrlsList = new ArrayList<>();
				urls = new ArrayList<>();
				for (String urlStr : urlstr) {
					localPathUrlsList.add(urlStr);
					urls.add(urlStr);
				}
				AppContext.getInstance().put("localPathUrlsList", localPathUrlsList);
				AppContext.getInstance().put("urls", urls);
				// The string is non-empty here, but ";" alone splits to zero elements, so this
				// check keeps urlstr[0] from being read on an empty array.
				if (urlstr.length > 0) {
					current = 0;
					ImageLoader.getInstance().displayImage(urlstr[0], ivCar);
					rlCount.setVisibility(View.VISIBLE);
					tvImgCount.setText(urlstr.length + "");
				}
			}

		}
		RelativeLayout rlChangeShelf = (RelativeLayout) findViewById(R.id.rl_change_shelf);
		rlChangeShelf.setOnClickListener(this);
		RelativeLayout rlChangePath = (RelativeLayout) findViewById(R.id.rl_change_path);
		rlChangePath.setOnClickListener(this);
		RelativeLayout rlTime = (RelativeLayout) findViewById(R.id.rl_time);
		tvStarTime = (TextView) findViewById(R.id.tv_start_time);
		rlTime.setOnClickListener(this);
		RelativeLayout rlCarModel = (RelativeLayout) findViewById(R.id.rl_car_modelname);
		rlCarModel.setOnClickListener(this);
		tvCarLince.setOnClickListener(this);
		back.setOnClickListener(this);
		ivCar.setOnClickListener(this);
		// Three empty MyCarParameter items fill the parameter list.
		mList.add(new MyCarParameter());
		mList.add(new MyCarParameter());
		mList.add(new MyCarParameter());
		mAdapter = new MyCarParameterAdapter(this, mList);
		listview.setAdapter(mAdapter);
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
		// rl_delete and rl_data live in the popup menu layout; showPopuWindow registers this same
		// listener on them.
		switch (v.getId()) {
		case R.id.rl_back:
			// The image lists are removed from the shared map when leaving, so another opening of
			// this screen does not see stale entries; onBackPressed does the same for the system
			// back key.
			AppContext.getInstance().removeKey("localPathUrlsList");
			AppContext.getInstance().removeKey("urls");
			finish();
			break;	
		case R.id.rl_change_path:// 修改车辆信息
			Intent intent1 = new Intent(MyCarDetailActivity.this, AlterCarOrUserInfoActivity.class);
			intent1.putExtra("membercar", membercar);
			intent1.putExtra("path", "1");
			intent1.putExtra("memberId", memberId);
			startActivity(intent1);
			break;
		case R.id.rl_delete:
			mPw.dismiss();
			// A confirmation dialog that cannot be closed by touching outside; the delete request
			// is sent only when its OK button is pressed.
			View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Button bnDelete = (Button) view.findViewById(R.id.bn_ok);
			Button bnCancle = (Button) view.findViewById(R.id.bn_cancle);
			bnDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// On success DeleteHttpCallback sets refresh flags and finishes this activity.
					ApiCaller apiCaller = new ApiCaller(new DeleteHttpCallback(MyCarDetailActivity.this));
					Map<String, Object> textFields = new HashMap<>();
					textFields.put("memberid", memberId);
					textFields.put("token", userInfo.token);
					textFields.put("userid", userInfo.id);
					textFields.put("membercarid", membercar.id);
					RequestEntity entity = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/DelMemberCar", 1,
							textFields);
					apiCaller.call(entity, getApplicationContext());
				}
			});

			bnCancle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case R.id.iv_car:// 车辆图片
			// With no saved images the tap opens the add-photos screen; otherwise it opens the
			// viewer at the current index.
			if (StringUtil.isEmpty(membercar.defaultimgurl)) {
				Intent intent5 = new Intent(MyCarDetailActivity.this, RememberAddPhotosActivity.class);
				intent5.putExtra("mycardetail", "mycardetail");
				startActivity(intent5);
			} else {
				showImagePopuWindow();
			}
			break;

		case R.id.tv_car_lince:// 车牌号
			Intent intent3 = new Intent(MyCarDetailActivity.this, AlterCarOrUserInfoActivity.class);
			intent3.putExtra("membercar", membercar);
			intent3.putExtra("carlince", "1");
			intent3.putExtra("memberId", memberId);
			startActivity(intent3);
			break;
		case R.id.rl_car_modelname:// 车型
			Intent intent = new Intent(MyCarDetailActivity.this, MyCarAdd.class);
			// This flag tells onResume, on return, to read brand, chexi, chexing and modelId from
			// the shared map and save.
			AppContext.getInstance().put("MycardetailAdd", "mycarDetailAdd");
			startActivity(intent);
			break;
		case R.id.rl_change_shelf:// 车架号
			Intent intent2 = new Intent(MyCarDetailActivity.this, AlterCarOrUserInfoActivity.class);
			intent2.putExtra("membercar", membercar);
			intent2.putExtra("shelf", "1");
			intent2.putExtra("memberId", memberId);
			startActivity(intent2);
			break;
		case R.id.rl_time:// 起驾时间
			showDateDialog();
			break;
		case R.id.rl_data://修改资料
			if(member!=null){
				Intent customUserInfo= new Intent(MyCarDetailActivity.this,CustomerUserInfoActivity.class);
				customUserInfo.putExtra("carDetail","carDetail");
				customUserInfo.putExtra("member", member);
				startActivity(customUserInfo);
			}
			break;
		case R.id.rl_message:// 弹出修改资料
			showPopuWindow();
			break;
		case R.id.rl_editor:// 编辑车辆图片
			// The editor button is visible only while the image viewer is open; closing the viewer
			// here fires its dismiss listener, which shows the message button again.
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			Intent intent4 = new Intent(MyCarDetailActivity.this, RememberAddPhotosActivity.class);
			intent4.putExtra("mycardetail", "mycardetail");
			startActivity(intent4);

			break;
		}
	}

	@Override
	public void onBackPressed() {
		AppContext.getInstance().removeKey("localPathUrlsList");
		AppContext.getInstance().removeKey("urls");
		super.onBackPressed();
	}

	// 显示DatePickerDialog组件
	@SuppressLint("NewApi")
	private void showDateDialog() {
		// The picker opens on today, and the maximum date is today, so a future start date cannot
		// be chosen.
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog d = new DatePickerDialog(MyCarDetailActivity.this, this.dateListener, dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
		DatePicker dp = d.getDatePicker();
		// 设置最大日期为今天
		dp.setMaxDate(System.currentTimeMillis());
		d.show();
	}

	// DatePickerDialog对象被关闭时触发OnDateSetListener监听方法
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		// 当用户单击确定按钮关闭该窗口时触发

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String monthStr;
			String dayStr;
			// monthOfYear counts from 0, so 1 is added before padding; for example monthOfYear 2
			// and dayOfMonth 5 give the text "-03-05" after the year.
			if ((monthOfYear + 1) < 10) {
				monthStr = "0" + (monthOfYear + 1);
			} else {
				monthStr = (monthOfYear + 1) + "";
			}
			if (dayOfMonth < 10) {
				dayStr = "0" + dayOfMonth;
			} else {
				dayStr = dayOfMonth + "";
			}
			tvStarTime.setText(year + "-" + monthStr + "-" + dayStr);
			// The date is saved at once; saveChanGe reads it back from the same view through
			// tvStartTime.
			saveChanGe();

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Each key is a one-shot message from an edit screen: after it is applied it is
		// overwritten with "", so a later resume does not apply or save it again.
		String objectStr = (String) AppContext.getInstance().get("MycardetailAdd");
		String milege = (String) AppContext.getInstance().get("mileage");
		String carframe = (String) AppContext.getInstance().get("carframe");
		String carlicence = (String) AppContext.getInstance().get("carlicence");
		if (!StringUtil.isEmpty(objectStr)) {
			String brandStr = (String) appContext.get("brand");
			String chexiStr = (String) appContext.get("chexi");
			String cheXingStr = (String) appContext.get("chexing");
			// When the MycardetailAdd flag is set, "modelId" must be present, because toString()
			// is called on it directly; a value that does not parse becomes 0.
			moderId = StringUtil.parseInt(appContext.get("modelId").toString(), 0);
			// A missing model, or the literal text "null", is dropped from the name; brand "X",
			// series "Y" and model "null" display as "XY".
			if (StringUtil.isEmpty(cheXingStr) || StringUtil.isSame(cheXingStr, "null")) {
				cheXingStr = "";
			}
			String carName = brandStr + chexiStr + cheXingStr;
			tvCarModelName.setText(carName);
			AppContext.getInstance().put("MycardetailAdd", "");
			saveChanGe();
		}
		// Mileage, frame number and plate changes only update the view and membercar here; these
		// three branches do not call saveChanGe.
		if (!StringUtil.isEmpty(milege)) {
			tvPath.setText(milege);
			membercar.mileage = milege;
			AppContext.getInstance().put("mileage", "");
		}

		if (!StringUtil.isEmpty(carframe)) {
			tvShelf.setText(carframe);
			membercar.carframe = carframe;
			AppContext.getInstance().put("carframe", "");
		}
		if (!StringUtil.isEmpty(carlicence)) {
			tvCarLince.setText(carlicence);
			membercar.carlicence = carlicence;
			AppContext.getInstance().put("carlicence", "");
		}
		try {
			String mycardeailrefesh = (String) AppContext.getInstance().get("mycardeailrefesh");
			if (!StringUtil.isEmpty(mycardeailrefesh)) {
				// The photo screen's list is read back from "urls" and joined with ";" into
				// imageUrl; an empty list shows the add-photo placeholder and hides the counter.
				urls = (List<String>) AppContext.getInstance().get("urls");
				imageUrl = StringUtil.converToUrls(urls, ";");
				membercar.defaultimgurl = imageUrl;
				if (urls != null && urls.size() > 0) {
					current = 0;
					ImageLoader.getInstance().displayImage(urls.get(0), ivCar);
					tvImgCount.setText(urls.size() + "");
					rlCount.setVisibility(View.VISIBLE);
				} else {
					ivCar.setImageResource(R.drawable.picadd);
					rlCount.setVisibility(View.GONE);
				}
				AppContext.getInstance().put("mycardeailrefesh", "");
				saveChanGe();
			}

		} catch (Exception e) {
			LogFactory.createLog().e(e);
			// Any exception while reloading photos or starting the save shows the save-failed
			// toast instead of closing the screen.
			ToastUtil.showmToast(getApplicationContext(), "保存失败，请重试", 500);
		}
	}

	/**
	 * Builds the update from what the views show, not from membercar, plus moderId and imageUrl;
	 * engineNo is always sent empty. The callback only logs success and sets the customRefresh
	 * flag.
	 */
	public void saveChanGe() {
		ApiCaller apiCaller = new ApiCaller(new ChangeCarInfoHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("membercarid", membercar.id);

		textFields.put("memberid", memberId);
		textFields.put("modelId", moderId);
		textFields.put("engineNo", "");
		textFields.put("aboardTime", tvStartTime.getText().toString());
		String carModelName = tvCarModelName.getText().toString();
		textFields.put("modelName", carModelName);
		textFields.put("mileage", tvPath.getText().toString());
		textFields.put("carFrame", tvShelf.getText().toString());
		textFields.put("carLicence", tvCarLince.getText().toString());
		textFields.put("defaultimgurl", imageUrl);
		LogFactory.createLog().i(textFields);
		RequestEntity entity = new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/UpdateMemberCarInfo",
				1, textFields);
		apiCaller.call(entity, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void showPopuWindow() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;

		View view = getLayoutInflater().inflate(R.layout.popuwindow_mycar_detail, null);

		RelativeLayout rl_data = (RelativeLayout) view.findViewById(R.id.rl_data);
		RelativeLayout rl_send_need = (RelativeLayout) view.findViewById(R.id.rl_send_need);
		RelativeLayout rl_search = (RelativeLayout) view.findViewById(R.id.rl_search);
		RelativeLayout rl_type = (RelativeLayout) view.findViewById(R.id.rl_type);
		RelativeLayout rlDelete = (RelativeLayout) view.findViewById(R.id.rl_delete);
		rlDelete.setOnClickListener(this);
		rl_type.setOnClickListener(this);
		rl_send_need.setOnClickListener(this);
		rl_search.setOnClickListener(this);
		rl_data.setOnClickListener(this);

		// The menu is two fifths of the screen width, for example 432 pixels on a 1080-pixel
		// screen.
		int width = (screenW * 2) / 5;
		mPw = new PopupWindow(view, width, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPw.setOutsideTouchable(true);
		mPw.setFocusable(true);

		// A transparent background together with outside touch lets the menu close when the user
		// taps elsewhere.
		mPw.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPw.showAsDropDown(rl_message, screenW, 0);

	}

	private void showImagePopuWindow() {

		// While the viewer is open the title bar shows the edit-photos button instead of the menu
		// button; onDismiss swaps them back.
		rl_message.setVisibility(View.GONE);
		rl_editor.setVisibility(View.VISIBLE);
		View popView = LayoutInflater.from(this).inflate(R.layout.pop_show_image, null);
		pop = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pop.setBackgroundDrawable(new ColorDrawable(0));
		pop.setOutsideTouchable(false);
		pop.setTouchable(true);
		pop.setFocusable(false);
		pop.showAsDropDown(rl_message, 0, 0);
		pop.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				rl_message.setVisibility(View.VISIBLE);
				rl_editor.setVisibility(View.GONE);
			}
		});

		// Tapping the viewer's outer layout closes it.
		LinearLayout llyout = (LinearLayout) popView.findViewById(R.id.llyout);
		llyout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();

			}
		});

		ImageView iv_pre = (ImageView) popView.findViewById(R.id.iv_pre);
		final ImageView ivshow = (ImageView) popView.findViewById(R.id.ivshow);
		ImageView iv_next = (ImageView) popView.findViewById(R.id.iv_next);

		// The list is split again from membercar.defaultimgurl, so the viewer shows the photos
		// saved on the record; this local array shadows the urls field.
		final String[] urls = membercar.defaultimgurl.split(";");

		if (urls.length > 0) {
			ImageLoader.getInstance().displayImage(urls[current], ivshow);
		}
		iv_pre.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Moving back from the first photo wraps to the last: with three photos, current 0
				// becomes 2.
				current -= 1;

				if (current < 0) {
					current = urls.length - 1;
				}
				ImageLoader.getInstance().displayImage(urls[current], ivshow);
			}
		});
		iv_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Moving forward from the last photo wraps to the first: with three photos,
				// current 2 becomes 0.
				current += 1;
				if (current >= urls.length) {
					current = 0;
				}
				ImageLoader.getInstance().displayImage(urls[current], ivshow);
			}
		});
	}

	/**
	 * Handles the reply to saveChanGe: on success it sets customRefresh for other screens to
	 * reload, on failure it shows a toast and leaves the screen open.
	 */
	class ChangeCarInfoHttpCallback extends DefaultHttpCallback {

		public ChangeCarInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			AppContext.getInstance().put("customRefresh", "1");
		}

		@Override
		public void onResponseFailed(String result) {
			LogFactory.createLog().i("保存失败，请重试" + result);
			ToastUtil.showmToast(getApplicationContext(), "保存失败，请重试", 500);
		}
	}

	/**
	 * Handles the reply to the delete request started from the confirmation dialog.
	 */
	class DeleteHttpCallback extends DefaultHttpCallback {

		public DeleteHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Both flags are set before finishing, so the customer screens reload and no longer
			// show the deleted car.
			AppContext.getInstance().put("customCustomAdd", "1");
			// 刷新客户页面
			AppContext.getInstance().put("customRefresh", "1");
			MyCarDetailActivity.this.finish();

		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(getApplicationContext(), "删除失败", 500);
		}
	}

}
