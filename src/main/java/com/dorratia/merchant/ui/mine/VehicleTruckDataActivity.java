/*
 * Collects a vehicle's plate number, frame number, mileage, road date and photo, then either
 * stores them in the app-wide key-value store or posts them to the backend. onCreate runs setData
 * first, which reads intent extras and model values already placed in AppContext, and then init,
 * which wires the views from those values. Submission goes through valide, which checks the input
 * and then picks one of three routes: the ShowDialog prompt when skip is empty, saveTrunkInfo when
 * no "addCar" flag is set, or addUserBaseCarInfo2 otherwise. The photo goes through a camera or
 * gallery pick, ClipPictureActivity cropping and a multipart upload whose progress drives the
 * round bar, and the returned URL becomes carimageurl for later submissions. Screens share state
 * only through AppContext keys, so key names must match on both sides.
 */
package com.dorratia.merchant.ui.mine;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.PlaceAdapt;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.MultipartFormEntity;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.model.CarModel;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Membercar;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.purchase.SupplierDialogAcitivty;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 行车资料界面
 * 
 */
public class VehicleTruckDataActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Application object used as a shared key-value store; setData expects the model keys to be
	 * there before this screen starts.
	 */
	AppContext appContext;

	// 仪表品牌
	String brand;
	// 车型名称
	String chexi;

	// 型号id
	int modelId;
	// 型号
	String modelName;
	// 行驶里程
	String carMiles;
	// 上路时间
	String time;
	// 车架号
	String carShelf;
	// 仪表图片
	String imageUrl;
	// 车牌号码
	String carLicense;
	// 发动机号
	String engineNo;
	// 车型
	int carType;
	// 车型图片
	String carimageurl;
	String carimgurl;
	// 按钮
	Button btnOk;

	/**
	 * Round progress bar shown during the photo upload and advanced by handler messages.
	 */
	RoundProgressBar rpb;
	/**
	 * Image URL from the "carUrl" intent extra; when empty, init shows the default car drawable
	 * instead.
	 */
	String carUrl;
	EditText et_car_license, et_car_shelf, et_eng_no, et_miles;
	TextView tvChePai, tv_parent, tv_child;
	TextView tv_date;
	RelativeLayout ll_setPhoto, rl_setDate;
	LinearLayout layoutDate;
	Bitmap bitmap;
	Login userInfo;
	/**
	 * Replaced by the intent's "skip" extra in setData; when empty, setData loads the model data
	 * and valide routes to ShowDialog instead of saving.
	 */
	String skip = "";
	/**
	 * Read from the intent with -1 when absent, and passed on to the next screen through
	 * appContext in ShowDialog.
	 */
	int tempaleid;// 保养id
	/**
	 * Set to 1 when a stored entry with the same plate is found, so the merge loops update that
	 * entry instead of appending a new one.
	 */
	int isExit = 0;
	/**
	 * Kept as a field so the list's item click can dismiss the popup it belongs to.
	 */
	PopupWindow mPw;
	/**
	 * Gallery request code matched in onActivityResult; the camera result arrives as 0 and the
	 * crop result as 7.
	 */
	static final int PICTEURE_REQUEST = 1;
	static final int TAKEPHOTO_REQUEST = 2;
	/**
	 * Path returned by ImageUtil.takePhoto; result code 0 crops it, and it is deleted once the
	 * crop returns.
	 */
	String takePhotoPathStr = "";
	/**
	 * Path of the cropped image; it is decoded for the preview and sent by addUpload.
	 */
	String cliPath = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_vehicle_trunk_data);
		appContext = (AppContext) getApplication();
		// setData must run before init, because init writes brand, chexi and carUrl into the
		// views.
		setData();
		init();
	}

	private void init() {
		try {
			// 用户相关信息
			PreferencesUtils sp = new PreferencesUtils(this);
			// If reading the stored login fails, userInfo stays null, and addUserBaseCarInfo2 and
			// addUpload then send nothing.
			userInfo = (Login) sp.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		// 添加车辆的车牌号
		String carLicence = (String) AppContext.getInstance().get("carlicence");
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);

		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		RelativeLayout rlImaLayout = (RelativeLayout) findViewById(R.id.rl_image);
		ll_setPhoto = (RelativeLayout) findViewById(R.id.ll_setPhoto);
		rlImaLayout.setOnClickListener(this);
		iv_car = (ImageView) findViewById(R.id.iv_car);
		iv_car.setOnClickListener(this);
		if (StringUtil.isEmpty(carUrl)) {
			iv_car.setBackgroundResource(R.drawable.defaultcar);
		} else {
			ImageLoader.getInstance().displayImage(carUrl, iv_car);
		}
		tv_parent = (TextView) findViewById(R.id.tv_parent);
		tv_child = (TextView) findViewById(R.id.tv_child);
		tv_parent.setText(brand + ">");
		tv_child.setText(chexi);
		tv_date = (TextView) findViewById(R.id.tv_date);
		rl_setDate = (RelativeLayout) findViewById(R.id.rl_setDate);
		rl_setDate.setOnClickListener(this);
		layoutDate = (LinearLayout) findViewById(R.id.layout_date);

		et_car_license = (EditText) findViewById(R.id.et_car);
		tvChePai = (TextView) findViewById(R.id.tv_chepai);
		RelativeLayout rlSpinner = (RelativeLayout) findViewById(R.id.rl_spinner);
		rlSpinner.setOnClickListener(this);
		// A stored "京A12345" puts "京" in the prefix label and "A12345" in the edit text. Any
		// non-empty value disables both controls, but a one-character value fills neither of them.
		if (!StringUtil.isEmpty(carLicence)) {
			if (carLicence.length() > 1) {
				tvChePai.setText(carLicence.subSequence(0, 1));
				et_car_license.setText(carLicence.substring(1));
			}
			rlSpinner.setEnabled(false);
			et_car_license.setEnabled(false);
		} else {
			rlSpinner.setEnabled(true);
			et_car_license.setEnabled(true);

		}

		et_car_shelf = (EditText) findViewById(R.id.et_car_shelf);
		et_eng_no = (EditText) findViewById(R.id.et_eng_no);
		et_miles = (EditText) findViewById(R.id.et_miles);
		// 监听文本变化
		et_car_license.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				try {
					final String temp = arg0.toString();
					// Only the last character is checked. Deleting the final character leaves
					// empty text, so substring throws and the catch below absorbs it.
					String tem = temp.substring(temp.length() - 1, temp.length());
					int mid = tem.toCharArray()[0];
					// 如果是小写
					if (mid >= 97 && mid <= 122) {
						// The rewrite runs after the current callback. Setting the text fires
						// afterTextChanged again, but the last character is then uppercase, so no
						// further rewrite is posted.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								// setSelection at the full length keeps the cursor at the end
								// after the text is replaced.
								et_car_license.setText(temp.toUpperCase());
								// 让光标一直处于文字的最后面
								et_car_license.setSelection(temp.length());

							}
						}, 10);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * 获取数据
	 */
	private void setData() {

		Intent intent = getIntent();
		if (intent != null) {
			tempaleid = intent.getIntExtra("tempaleid", -1);// 获取保养服务的id
			skip = intent.getStringExtra("skip");// 读取跳入该界面的方式
			carUrl = intent.getStringExtra("carUrl");
		}
		// 获取数据保存车辆信息
		if (StringUtil.isEmpty(skip)) {
			try {
				modelId = (Integer) appContext.get("modelId");
				carType = (Integer) appContext.get("rangType");
				brand = (String) appContext.get("brand");
				chexi = (String) appContext.get("chexi");
				// The combined name is written back under "modelName" so other readers of
				// appContext see the same value.
				modelName = brand + chexi;
				appContext.put("modelName", modelName);
				carimageurl = (String) appContext.get("carimagerl");
			} catch (Exception e) {
				ToastUtil.showmToast(getApplicationContext(), "格式有误", 1);
			}

		}

	}

	// 在指定的view上弹出车牌的ListView框
	private void showPlaceWindow(View arg0) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.popuwindow_add_place, null);
		ListView lvList = (ListView) view.findViewById(R.id.lv_list);
		// 车牌的第一位数据
		final String[] places = this.getResources()
				.getStringArray(R.array.place);
		PlaceAdapt placeAdapt = new PlaceAdapt(this, places);
		lvList.setAdapter(placeAdapt);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 设置车牌
				tvChePai.setText(places[arg2]);
				mPw.dismiss();

			}
		});

		int height = CommonUtil.getScreenHeight(this);
		int width = CommonUtil.dip2px(this, 200);
		// The popup is 200dp wide and a third of the screen height, and it is focusable so it
		// takes touches and the back key.
		mPw = new PopupWindow(view, width, height / 3, true);
		// 设置能在外面点击,必须设置背景
		mPw.setOutsideTouchable(true);
		mPw.setFocusable(true);
		// 半透明背景
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		mPw.setBackgroundDrawable(dw);
		int screenWidth = CommonUtil.getScreenWidth(this);
		// 在指定的view的下面弹出
		mPw.showAsDropDown(arg0, screenWidth / 8, 0);

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_spinner:
			// 收起软键盘
			CommonUtil.hiddenInput(getApplicationContext(), arg0);
			showPlaceWindow(arg0);
			break;
		case R.id.rl_image:
			MyDialog.ShowDialog(VehicleTruckDataActivity.this, "请选择",
					new String[] { "拍照", "相册" }, new MyDialog.DialogItemClickListener() {

						@Override
						public void confirm(String result) {
							String fileName;
							if (result == "拍照") {
								// The file name gets a millisecond timestamp, "img_<millis>.jpg",
								// and the returned path is kept for onActivityResult.
								fileName = "img_" + System.currentTimeMillis()
										+ ".jpg";
								takePhotoPathStr = ImageUtil.takePhoto(
										VehicleTruckDataActivity.this, fileName);
							} else if (result == "相册") {

								ImageUtil.choosePhoto(VehicleTruckDataActivity.this);
							}

						}
					});

			break;
		case R.id.btnOk:
			valide();
			break;
		case R.id.rl_setDate:
			showDateDialog();
			break;
		default:
			break;
		}

	}

	private void valide() {
		// The plate is the prefix label plus the uppercased input: "京" and "a12345" give
		// "京A12345". Checks then run in order: empty, plate format, road date.
		carLicense = tvChePai.getText().toString()
				+ et_car_license.getText().toString().toUpperCase();
		carShelf = et_car_shelf.getText().toString();
		carMiles = et_miles.getText().toString();
		engineNo = et_eng_no.getText().toString();
		time = tv_date.getText().toString();
		if (StringUtil.isEmpty(carLicense)) {
			ToastUtil.showmToast(VehicleTruckDataActivity.this, "请输入车牌号码", 100);
			return;
		} else if (!StringUtil.isCarlince(carLicense)) {
			ToastUtil.showmToast(VehicleTruckDataActivity.this, "车牌号码不正确", 100);
			return;
		} else if (StringUtil.isEmpty(time)) {
			ToastUtil.showmToast(VehicleTruckDataActivity.this, "请设置上路时间", 100);
			return;
		} else if (StringUtil.isEmpty(skip)) {
			ShowDialog();
			return;
		}
		isCarCase();
		// The button is disabled to block a second submission; saveTrunkInfo or the HTTP callback
		// enables it again.
		btnOk.setEnabled(false);
		// A non-empty "addCar" value sends the car to the server; otherwise it is only stored
		// locally.
		String addCar = (String) AppContext.getInstance().get("addCar");
		if (StringUtil.isEmpty(addCar)) {
			saveTrunkInfo();
		} else {
			// 有添加车辆的流程
			addUserBaseCarInfo2();
		}

	}

	/**
	 * Runs only while the "carcase" flag is set. It packs the entered values into a Membercar
	 * under "carcase2", clears the flag so later calls do nothing, and calls finishOthersActivity
	 * with SupplierDialogAcitivty.
	 */
	private void isCarCase() {
		String carcase = (String) AppContext.getInstance().get("carcase");
		if (!StringUtil.isEmpty(carcase)) {
			Membercar membercar = new Membercar();
			membercar.carlicence = carLicense;
			membercar.id = modelId;
			membercar.carmodelname = modelName;
			membercar.defaultimgurl = carimageurl;
			membercar.aboardtime = time;
			membercar.mileage = carMiles;
			membercar.carframe = carShelf;
			AppContext.getInstance().put("carcase2", membercar);
			AppContext.getInstance().put("carcase", "");
			AppContext.getInstance().finishOthersActivity(
					SupplierDialogAcitivty.class);
		}
	}

	/**
	 * Builds a CarModel with rangtype fixed at 2 and stores it as "saveCarModel". It then merges
	 * the record into the "allsaveCar" list by plate number.
	 */
	private void saveTrunkInfo() {
		CarModel saveCarModel = new CarModel();
		saveCarModel.carlicence = carLicense;
		saveCarModel.carimgurl = carimageurl;
		saveCarModel.aboardtime = time;
		saveCarModel.mileage = carMiles;
		saveCarModel.carframe = carShelf;
		saveCarModel.rangtype = 2;
		// With no model chosen, the car_select string becomes the model name.
		if (StringUtil.isEmpty(modelName)) {
			// 如果跳过
			modelName = getString(R.string.car_select);
		}
		saveCarModel.modelname = modelName;
		try {
			// A company id that does not parse as an int is stored as 0.
			saveCarModel.companyid = Integer.parseInt(userInfo.companyid);
		} catch (NumberFormatException e) {
			saveCarModel.companyid = 0;
		}
		AppContext.getInstance().put("saveCarModel", saveCarModel);// 保存最新一条行车资料

		List<CarModel> list = (List<CarModel>) AppContext.getInstance().get(
				"allsaveCar");
		if (list == null) {
			list = new ArrayList<CarModel>();
		}
		// Only the first entry whose plate matches is updated in place; when none matches, the new
		// record is appended below.
		for (CarModel carModel : list) {

			if (!StringUtil.isSame(carLicense, carModel.carlicence)) {
				continue;
			} else {

				carModel.carlicence = carLicense;
				carModel.modelid = modelId;
				carModel.modelname = modelName;
				carModel.carimgurl = carimageurl;
				carModel.aboardtime = time;
				carModel.mileage = carMiles;
				carModel.carframe = carShelf;
				carModel.rangtype = 2;
				isExit = 1;
				break;
			}
		}
		if (isExit == 0) {
			list.add(saveCarModel);
		}
		AppContext.getInstance().put("allsaveCar", list);
		// The list is stored before clearActivity is called, so the merged data is already in
		// place.
		AppContext.getInstance().clearActivity();

		btnOk.setEnabled(true);
	}

	/**
	 * 添加车辆到后台
	 * 
	 */
	class AddUserBaseCarInfoHttpCallback extends DefaultHttpCallback {
		/**
		 * Loading dialog created in onRequestPrepared and dismissed on success or failure.
		 */
		Dialog dialog = null;

		public AddUserBaseCarInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {

			dialog = DialogUtil.createLoadingDialog(
					VehicleTruckDataActivity.this,
					getString(R.string.wait));
			// An outside touch cannot dismiss the dialog while the request is running.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@Override
		public void onResponseSuccess(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			btnOk.setEnabled(true);
			// Clearing "addCar" and "memberid" sends the next submission down the local-save path
			// in valide.
			appContext.put("addCar", "");
			appContext.put("memberid", "");
			// 获取返回的用户车辆的基本信息
			String id = JsonUtil.getJsonValueByKey(result, "id");
			// 保存最新添加的车辆的信息
			final Membercar memBerCar2 = new Membercar();
			// The server-assigned id comes from the "id" key of the JSON response.
			memBerCar2.id = StringUtil.parseInt(id);
			memBerCar2.carlicence = carLicense;
			memBerCar2.carmodelname = modelName;
			appContext.put("memberCar", memBerCar2);// 保存最新一辆车
			AppContext.getInstance().clearActivity();
			// 更新车辆资料
			List<Membercar> list = (List<Membercar>) AppContext.getInstance()
					.get("allmembercar");
			if (list == null) {
				list = new ArrayList<Membercar>();
			}
			// The same merge by plate as saveTrunkInfo, applied to the "allmembercar" list; the
			// result is put back under "allsaveCar".
			for (Membercar membercar : list) {

				if (!StringUtil.isSame(carLicense, membercar.carlicence)) {
					continue;
				} else {
					membercar.carlicence = carLicense;
					membercar.carmodelname = modelName;
					membercar.id = StringUtil.parseInt(id);
					isExit = 1;
					break;
				}
			}
			if (isExit == 0)
				list.add(memBerCar2);
			// Clearing the stored plate leaves the plate controls unlocked the next time init
			// runs.
			AppContext.getInstance().put("carlicence", "");

			AppContext.getInstance().put("allsaveCar", list);
			AppContext.getInstance().clearActivity();

		}

		@Override
		public void onResponseFailed(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			btnOk.setEnabled(true);
			ToastUtil.showmToast(VehicleTruckDataActivity.this, "提交失败", 100);

		}

	}

	/**
	 * 添加车辆请求参数
	 */
	public void addUserBaseCarInfo2() {
		// Sends nothing when userInfo is null. Otherwise memberid comes from AppContext, and the
		// model, mileage, road date, frame and uploaded image URL come from the fields set by
		// valide and the upload callback.
		if (userInfo != null) {
			String memberId = (String) AppContext.getInstance().get("memberid");
			ApiCaller apiCaller = new ApiCaller(
					new AddUserBaseCarInfoHttpCallback(this));
			Map<String, Object> textFields = new HashMap<>();
			textFields.put("token", userInfo.token);
			textFields.put("userId", userInfo.id);
			textFields.put("memberid", memberId);
			textFields.put("carLicence", carLicense);
			textFields.put("modelId", modelId);
			textFields.put("modelName", modelName);
			textFields.put("imageUrl", carimageurl);
			textFields.put("mileage", carMiles);
			textFields.put("aboardTime", time);
			textFields.put("carFrame", carShelf);
			textFields.put("rangtype", carType);
			textFields.put("carimgurl", carimageurl);
			textFields.put("engineNo", "");

			// The parameter fields are sent as empty strings.
			textFields.put("parameterid", "");
			textFields.put("parameter", "");
			textFields.put("parametervalueid", "");
			textFields.put("parametervalue", "");
			textFields.put("companyid", userInfo.companyid);
			RequestEntity entity = new RequestEntity(
					"http://service.example:10000/CommercialService.asmx/AddMemberCarInfo",
					1, textFields);
			apiCaller.call(entity, this);
		}
	}

	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			String monthStr;
			String dayStr;
			// monthOfYear starts at 0, so one is added before padding: month index 2 and day 5
			// give "-03-05".
			if (monthOfYear + 1 < 10) {
				monthStr = "0" + (monthOfYear + 1);
			} else {
				monthStr = "" + (monthOfYear + 1);
			}
			if (dayOfMonth < 10) {
				dayStr = "0" + dayOfMonth;
			} else {
				dayStr = "" + dayOfMonth;
			}
			tv_date.setVisibility(View.VISIBLE);
			// The formatted date replaces the placeholder layout, and valide later reads it back
			// from tv_date.
			layoutDate.setVisibility(View.GONE);
			tv_date.setText(year + "-" + monthStr + "-" + dayStr);

		}
	};

	// 日期选择对话框
	@SuppressLint("NewApi")
	private void showDateDialog() {
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog d = new DatePickerDialog(this, dateListener,
				dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH));
		DatePicker dp = d.getDatePicker();
		// The picker opens at today and cannot go past now, so a road date in the future cannot be
		// chosen.
		dp.setMaxDate(System.currentTimeMillis());
		d.show();
	}

	// 提交成功后询问是否继续完善资料
	private void ShowDialog() {
		// Confirm passes the entered values through appContext keys to VehicleTrunkData2Activity.
		// Cancel runs isCarCase and then opens MainActivity.
		MyDialog.showAlertView(this, "恭喜,提交成功!\n\n去完善更多资料", null, "取消",
				new String[] { "确认" }, new MyDialog.OnAlertViewClickListener() {

					@Override
					public void confirm(String result) {
						appContext.put("tempaleid", tempaleid);
						appContext.put("carLicense", carLicense);
						appContext.put("carimgurl", carimageurl);
						appContext.put("truckMileage", carMiles);
						appContext.put("time", time);
						appContext.put("carShelf", carShelf);
						Intent intent = new Intent(VehicleTruckDataActivity.this,
								VehicleTrunkData2Activity.class);
						startActivity(intent);
					}

					@Override
					public void cancel() {
						isCarCase();
						Intent intent = new Intent(VehicleTruckDataActivity.this,
								MainActivity.class);
						startActivity(intent);
					}
				});
	}

	/**
	 * The multipart upload sends progress as msg.what, which is copied straight into the round
	 * bar.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			LogFactory.createLog().i(msg.what);
			if (rpb != null) {

				rpb.setProgress(msg.what);
			}

		};
	};

	// 选择相片之后的回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request codes chain together: 0 (camera) and PICTEURE_REQUEST (gallery) both open the
		// cropper with code 7, and 7 shows and uploads the cropped image. Results that are not
		// RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 0:
				if (!StringUtil.isEmpty(takePhotoPathStr)) {
					Intent intent = new Intent(VehicleTruckDataActivity.this,
							ClipPictureActivity.class);
					intent.putExtra("path", takePhotoPathStr);
					startActivityForResult(intent, 7);
				}
				break;
			case PICTEURE_REQUEST:
				if (data != null) {
					Uri selectedImage = data.getData();
					// The gallery Uri is turned into a file path because the cropper takes a
					// "path" extra.
					if (!StringUtil.isEmpty(selectedImage)) {
						String localPath = ImageUtil
								.uriConverToPath(
										getApplicationContext(), selectedImage);
						if (!StringUtil.isEmpty(localPath)) {
							Intent intent = new Intent(
									VehicleTruckDataActivity.this,
									ClipPictureActivity.class);
							intent.putExtra("path", localPath);
							startActivityForResult(intent, 7);
						}

					}
				}
				break;
			case 7:
				if (data != null) {
					cliPath = data.getStringExtra("path");
					if (!StringUtil.isEmpty(cliPath)) {
						// The full-size camera file is deleted once a cropped copy exists.
						if (!StringUtil.isEmpty(takePhotoPathStr)) {
							FileHelper.deleteFile(takePhotoPathStr);
						}
						bitmap = BitmapFactory.decodeFile(cliPath);
						// If the cropped file cannot be decoded, nothing is shown and nothing is
						// uploaded.
						if (bitmap != null) {
							iv_car.setImageBitmap(bitmap);
							// 上传服务器
							addUpload();
						}
					}

				}
				break;

			}

		}
	}

	/**
	 * Queries MediaStore for the DATA column of the given Uri and returns the first row's value,
	 * or an empty string when there are no rows.
	 */
	private String UriToPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(uri, projection, null, null, null);
		String path = "";
		if (cursor.moveToFirst()) {

			path = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

		}
		cursor.close();
		return path;
	}

	ImageView iv_car;

	/**
	 * 设置
	 */
	private void showPhoto() {
		iv_car.setVisibility(View.VISIBLE);

		iv_car.setImageBitmap(bitmap);

	}

	/**
	 * Uploads the cropped file as multipart form data with type 2 and the file's name. The
	 * progress bar is reset to 0 first, then driven by handler.
	 */
	private void addUpload() {
		if (userInfo != null) {
			File file = null;
			try {
				file = new File(cliPath);
			} catch (Exception e) {

			}
			if (!StringUtil.isEmpty(file)) {
				ApiCaller apiCaller = new ApiCaller(new AddUserPhotoCallback(
						getApplicationContext()));
				Map<String, Object> textFields = new HashMap<>();

				textFields.put("userId", userInfo.id);
				textFields.put("token", userInfo.token);
				textFields.put("type", 2);
				textFields.put("fileName", file.getName());

				MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
						"http://service.example:10000/UploadUserImage.ashx");
				multipartFormEntity.setTextFields(textFields);
				multipartFormEntity.setFileField(file);
				multipartFormEntity.setFileFieldName(file.getName());
				multipartFormEntity.setHandler(handler);
				rpb.setVisibility(View.VISIBLE);
				rpb.setProgress(0);
				apiCaller.call(multipartFormEntity, VehicleTruckDataActivity.this);
			} else {

				ToastUtil.showmToast(getApplicationContext(), "请重试", 1);
			}

		}
	}

	/**
	 * 上传相片
	 * 
	 */
	class AddUserPhotoCallback extends DefaultHttpCallback {

		public AddUserPhotoCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {

		}

		@Override
		public void onResponseSuccess(String result) {
			// On success the progress bar and the placeholder are hidden.
			if (rpb != null) {
				rpb.setVisibility(View.GONE);
			}
			ll_setPhoto.setVisibility(View.GONE);
			ToastUtil.showmToast(getApplicationContext(), getResources()
					.getString(R.string.uploadsucess), 500);
			// The returned "url" replaces carimageurl, so every later submission sends the
			// uploaded image.
			carimageurl = JsonUtil.getJsonValueByKey(result, "url");

		}

		@Override
		public void onResponseFailed(String result) {
			// On failure carimageurl keeps its previous value.
			ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试", 1);
			if (rpb != null) {
				rpb.setVisibility(View.GONE);
			}

		}

	}

	protected void onResume() {
		super.onResume();
		// Checks the token through BaseActivity, then starts page and duration tracking; onPause
		// ends both.
		super.checkToken();
		MobclickAgent.onPageStart("VehicleTruckDataActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("VehicleTruckDataActivity");
		MobclickAgent.onPause(this);
	}
}
