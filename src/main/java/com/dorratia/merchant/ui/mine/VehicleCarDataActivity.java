/*
 * Collects a vehicle's plate, mileage, frame number, first-road date and an optional photo, then
 * saves the car in one of three ways. setData reads the chosen car model from AppContext and init
 * binds the views. The confirm button runs validate, which fills the shared fields. Depending on
 * AppContext keys, it then stores a Membercar under "carcase2", posts the car to a web service, or
 * merges a CarModel into the "allsaveCar" list. A photo from the camera or gallery goes through
 * ClipPictureActivity and is uploaded, and the returned url replaces carimageurl, which the later
 * save sends.
 */
package com.dorratia.merchant.ui.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import android.widget.Toast;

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

public class VehicleCarDataActivity extends BaseActivity implements View.OnClickListener {
  RelativeLayout rlSetPhoto;
  LinearLayout llSetDate;
  RelativeLayout ll_setPhoto;
  TextView tv_parent;
  EditText etPath;
  EditText etShelf;
  EditText etBrand;
  TextView tvChePai, tvDate;
  /**
   * Last clipped image decoded in onActivityResult; it is shown in iv_car before the upload
   * starts.
   */
  Bitmap bitmap;
  PopupWindow mPw;
  /**
   * Filled by validate and read afterwards by both save paths and by the save callback, so they
   * hold the values from the latest confirm tap.
   */
  String carLicense, carMiles, carShelf, carUrl;
  /**
   * Read from the "rangType" key in setData and sent as rangtype or stored on the CarModel.
   */
  int carType;
  Button BtnOk;
  /**
   * Starts as the model image from AppContext key "carimagerl" and is replaced by the url returned
   * from a photo upload.
   */
  private String carimageurl;
  // 0 表示当前车辆未在列表中，1 表示当前车辆已在列表中
  int isExit = 0;
  AppContext appContext;
  private int modelId;
  private String modelName;
  SharedPreferences sp;

  /**
   * Gallery results arrive with this code; in onActivityResult camera results are matched on 0 and
   * clipped images on 7.
   */
  final static int PICTEURE_REQUEST = 1;
  final static int TAKEPHOTO_REQUEST = 2;

  ImageView iv_car;
  /**
   * Path of the camera file from ImageUtil.takePhoto; empty until the camera is used, and the file
   * is deleted once a clipped copy exists.
   */
  String takePhotoPathStr = "";
  /**
   * Path returned by ClipPictureActivity; this file is decoded for display and uploaded.
   */
  String cliPath = "";
  RoundProgressBar rpb;
  /**
   * Loaded from preferences in init; while null, addUserBaseCarInfo2 and addUpload do nothing.
   */
  Login userInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers with AppContext so that clearActivity and finishOthersActivity can close this
    // screen after a save.
    AppContext.getInstance().addActivity(VehicleCarDataActivity.this);
    // The title feature must be requested before setContentView, or the window rejects it.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_vehicle_car_data);
    // setData must run before init, because init writes modelName into tv_parent.
    setData();
    init();
  }

  private void setData() {
    Intent it = getIntent();
    String skip = "";
    appContext = (AppContext) getApplication();
    if (it != null) {
      skip = it.getStringExtra("skip");
      carUrl = it.getStringExtra("carUrl");
    }
    // 未传 skip 时从 appContext 读取所选车型信息
    if (StringUtil.isEmpty(skip)) {
      // Each cast unboxes an AppContext value, so a missing key throws; the toast then shows, and
      // fields assigned before the failure keep their values (a missing "modelId" leaves modelId
      // at 0).
      try {
        modelId = (Integer) appContext.get("modelId");
        carType = (Integer) appContext.get("rangType");
        final String brand = (String) appContext.get("brand");
        final String chexi = (String) appContext.get("chexi");
        final String chexing = (String) appContext.get("chexing");
        // String concatenation turns a null part into the text "null"; brand "A", chexi "B",
        // chexing "C" give "ABC".
        modelName = brand + chexi + chexing;
        LogFactory.createLog().i(modelName);
        carimageurl = (String) appContext.get("carimagerl");
      } catch (Exception e) {
        ToastUtil.showmToast(getApplicationContext(), "格式有误", Toast.LENGTH_LONG);
      }
    }
  }

  private void init() {
    // A failed read is only logged, which leaves userInfo null and disables both network calls.
    try {
      PreferencesUtils pfu = new PreferencesUtils(this);
      userInfo = (Login) pfu.getObjectFromSp(Login.class);
    } catch (Exception e) {
      LogFactory.createLog().e(e);
    }
    RelativeLayout rlImage = (RelativeLayout) findViewById(R.id.rl_image);
    rlImage.setOnClickListener(this);
    rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
    // A plate already stored under "carlicence" is shown split and locked, so the user cannot
    // change it here.
    String carLicence = (String) AppContext.getInstance().get("carlicence");
    llSetDate = (LinearLayout) findViewById(R.id.ll_setDate);
    rlSetPhoto = (RelativeLayout) findViewById(R.id.ll_setPhoto);
    RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
    rlBack.setOnClickListener(this);
    sp = getSharedPreferences("defalutecarin", Activity.MODE_PRIVATE);
    tv_parent = (TextView) findViewById(R.id.tv_parent);
    tv_parent.setText(modelName);
    tvDate = (TextView) findViewById(R.id.tv_date);
    ll_setPhoto = (RelativeLayout) findViewById(R.id.ll_setPhoto);
    RelativeLayout rlTime = (RelativeLayout) findViewById(R.id.rl_time);
    rlTime.setOnClickListener(this);
    etPath = (EditText) findViewById(R.id.et_path);
    etShelf = (EditText) findViewById(R.id.et_shelf);
    etBrand = (EditText) findViewById(R.id.et_car);
    tvChePai = (TextView) findViewById(R.id.tv_chepai);
    RelativeLayout rlSpinner = (RelativeLayout) findViewById(R.id.rl_spinner);
    rlSpinner.setOnClickListener(this);
    if (!StringUtil.isEmpty(carLicence)) {
      // For "X12345" the prefix view shows "X" and the input shows "12345"; a one-character value
      // shows nothing but still locks both controls.
      if (carLicence.length() > 1) {
        tvChePai.setText(carLicence.subSequence(0, 1));
        etBrand.setText(carLicence.substring(1));
      }
      rlSpinner.setEnabled(false);
      etBrand.setEnabled(false);
    } else {
      rlSpinner.setEnabled(true);
      etBrand.setEnabled(true);
    }
    BtnOk = (Button) findViewById(R.id.btnOk);
    BtnOk.setOnClickListener(this);
    iv_car = (ImageView) findViewById(R.id.iv_car);
    iv_car.setOnClickListener(this);
    // carUrl comes from the launching intent; when present, its image is loaded into the car
    // photo.
    if (!StringUtil.isEmpty(carUrl)) {
      ImageLoader.getInstance().displayImage(carUrl, iv_car);
    }
    etBrand.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(final CharSequence s, final int start,
          final int before, final int count) {
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start,
          final int count, final int after) {
      }

      @Override
      public void afterTextChanged(final Editable s) {
        // Looks only at the last character; an empty field makes substring throw, which the catch
        // absorbs.
        try {
          final String temp = s.toString();
          final String tem = temp
              .substring(temp.length() - 1, temp.length());
          final int mid = tem.toCharArray()[0];
          // For the range 'a' to 'z', the rewrite is posted 10 ms later with the whole text
          // uppercased and the cursor at the end. The rewrite fires the watcher again, but the
          // last character is then uppercase, so it stops. Typing "ab1c" becomes "AB1C", while
          // "abC" stays as typed.
          if (mid >= 97 && mid <= 122) {
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                etBrand.setText(temp.toUpperCase());
                etBrand.setSelection(temp.length());
              }
            }, 10);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    });

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    // 返回
    case R.id.rl_back:
      finish();
      break;
    case R.id.rl_spinner:
      // Hides the keyboard so it does not cover the plate-prefix popup.
      CommonUtil.hiddenInput(getApplicationContext(), v);
      showPlaceWindow(v);
      break;

    case R.id.rl_image:
      MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" },
          new MyDialog.DialogItemClickListener() {
            @Override
            public void confirm(String result) {
              // For the camera, the generated file path is kept so that onActivityResult can find
              // the photo; the gallery result arrives through PICTEURE_REQUEST.
              if (result == "拍照") {
                String fileName = "img_" + System.currentTimeMillis() + ".jpg";
                takePhotoPathStr = ImageUtil.takePhoto(
                    VehicleCarDataActivity.this, fileName);
              } else if (result == "相册") {
                ImageUtil.choosePhoto(VehicleCarDataActivity.this);
              }
            }
          });
      break;
    // 时间
    case R.id.rl_time:
      showDateDialog();
      break;
    case R.id.btnOk:
      validate();
      break;
    default:
      break;
    }
  }

  /**
   * 日期监听器
   */
  DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
        int dayOfMonth) {
      // monthOfYear is zero-based, so it is shifted by one and padded: 2 becomes "03", and day 7
      // becomes "07".
      String monthStr;
      if (monthOfYear + 1 < 10) {
        monthStr = "0" + (monthOfYear + 1);
      } else {
        monthStr = (monthOfYear + 1) + "";
      }
      String dayStr;
      if (dayOfMonth < 10) {
        dayStr = "0" + dayOfMonth;
      } else {
        dayStr = dayOfMonth + "";
      }
      // Swaps the placeholder for the date text; validate reads tvDate, so an unpicked date fails
      // its empty check.
      tvDate.setVisibility(View.VISIBLE);
      llSetDate.setVisibility(View.GONE);
      tvDate.setText(year + "-" + monthStr + "-" + dayStr);
    }
  };

  /**
   * 车牌选择
   * 
   * @param anchor
   */
  private void showPlaceWindow(View anchor) {
    View view = LayoutInflater.from(this).inflate(
        R.layout.popuwindow_add_place, null);
    ListView lvList = (ListView) view.findViewById(R.id.lv_list);
    // Picking a row writes that entry into tvChePai as the plate prefix and closes the popup.
    final String[] places = getResources().getStringArray(R.array.place);

    PlaceAdapt placeAdapt = new PlaceAdapt(this, places);
    lvList.setAdapter(placeAdapt);
    lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        tvChePai.setText(places[position]);
        mPw.dismiss();
      }
    });

    int height = CommonUtil.getScreenHeight(this);
    int width = CommonUtil.dip2px(this, 200);

    // The popup is 200 dp wide and one third of the screen tall (640 px on a 1920 px screen). It
    // is focusable and dismissed by outside touches, with a translucent black background.
    mPw = new PopupWindow(view, width, height / 3, true);
    mPw.setOutsideTouchable(true);
    mPw.setFocusable(true);
    ColorDrawable dw = new ColorDrawable(0xb0000000);
    mPw.setBackgroundDrawable(dw);
    int screenWidth = CommonUtil.getScreenWidth(this);
    // Shifted right from the anchor by one eighth of the screen width.
    mPw.showAsDropDown(anchor, screenWidth / 8, 0);
  }

  private void validate() {
    // 车牌号，行驶里程，车架号，上路时间
    carLicense = tvChePai.getText().toString() + etBrand.getText().toString().toUpperCase();
    carMiles = etPath.getText().toString();
    carShelf = etShelf.getText().toString();
    time = tvDate.getText().toString();
    // Checks run in this order and stop at the first failure; the frame number is not required.
    if (StringUtil.isEmpty(etBrand.getText().toString())) {
      ToastUtil.showmToast(this, "请输入车牌号", 100);
    } else if (!StringUtil.isCarlince(carLicense)) {
      ToastUtil.showmToast(this, "车牌号码不正确", 100);
    } else if (StringUtil.isEmpty(carMiles)) {
      ToastUtil.showmToast(this, "行驶里程不能为空", 100);
    } else if (StringUtil.isEmpty(time)) {
      ToastUtil.showmToast(this, "上路时间不能为空", 100);
    } else {
      // Blocks repeat taps while saving; the local save and both server callbacks turn it back on.
      BtnOk.setEnabled(false);
      // 如果有的话，代表是采购过来的
      String carCaseStr = (String) AppContext.getInstance().get("carcase");
      // A non-empty "carcase" stores the car as a Membercar under "carcase2" without any request,
      // clears the key and closes the other screens.
      if (!StringUtil.isEmpty(carCaseStr)) {
        Membercar membercar = new Membercar();
        membercar.carlicence = carLicense;
        membercar.id = modelId;
        membercar.carmodelname = modelName;
        membercar.defaultimgurl = carimageurl;
        membercar.aboardtime = time;
        membercar.mileage = carMiles;
        membercar.carframe = carShelf;
        AppContext.getInstance().put("carcase2", membercar);
        // 把采购车牌号清空
        AppContext.getInstance().put("carcase", "");
        // 关闭除 SupplierDialogAcitivty 之外的页面
        AppContext.getInstance().finishOthersActivity(SupplierDialogAcitivty.class);
      } else {
        // 为空，走以下流程
        String addCar = (String) AppContext.getInstance().get("addCar");
        // An empty "addCar" keeps the car only in the in-memory list; otherwise the car is posted
        // for the member in "memberid".
        if (StringUtil.isEmpty(addCar)) {
          addUserBaseCarInfo();
        } else {
          addUserBaseCarInfo2();
        }
      }
    }
  }

  public void addUserBaseCarInfo2() {
    // Nothing is sent without a logged-in user.
    if (userInfo != null) {
      String memberId = (String) AppContext.getInstance().get("memberid");
      ApiCaller apiCaller = new ApiCaller(
          new AddUserBaseCarInfoHttpCallback(this));
      Map<String, Object> textFields = new HashMap<String, Object>();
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

      // Engine number and parameter fields are sent as fixed empty strings or zeros.
      textFields.put("engineNo", "");
      textFields.put("parameterid", 0);
      textFields.put("parameter", "");
      textFields.put("parametervalueid", 0);
      textFields.put("parametervalue", "");
      textFields.put("companyid", userInfo.companyid);
      LogFactory.createLog().i(textFields);

      RequestEntity entity = new RequestEntity(
          "http://service.example:10000/CommercialService.asmx/AddMemberCarInfo", 1, textFields);
      // The reply is handled by AddUserBaseCarInfoHttpCallback, which shows the loading dialog and
      // re-enables the button.
      apiCaller.call(entity, this);
    }
  }

  public void addUserBaseCarInfo() {
    CarModel saveCarModel = new CarModel();
    saveCarModel.carlicence = carLicense;
    saveCarModel.modelid = modelId;
    // Falls back to the car_select string when no model name was set up.
    if (StringUtil.isEmpty(modelName)) {
      modelName = getString(R.string.car_select);
    }
    saveCarModel.modelname = modelName;
    saveCarModel.carimgurl = carimageurl;
    saveCarModel.aboardtime = time;
    saveCarModel.mileage = carMiles;
    saveCarModel.carframe = carShelf;
    saveCarModel.rangtype = carType;
    try {
      // A non-numeric company id is stored as 0.
      saveCarModel.companyid = Integer.parseInt(userInfo.companyid);
    } catch (NumberFormatException e) {
      saveCarModel.companyid = 0;
    }
    // Also publishes the car alone under "saveCarModel" for other screens.
    AppContext.getInstance().put("saveCarModel", saveCarModel);

    List<CarModel> list = (List<CarModel>) AppContext.getInstance().get(
        "allsaveCar");
    if (list == null) {
      list = new ArrayList<CarModel>();
    }

    // Matches on plate with StringUtil.isSame; the first match is updated in place and the loop
    // stops, otherwise the new model is appended.
    for (CarModel carModel : list) {
      if (StringUtil.isSame(this.carLicense, carModel.carlicence)) {
        carModel.carlicence = carLicense;// 车牌号
        carModel.modelid = modelId;// 车型id
        carModel.modelname = modelName;// 车型名称
        carModel.carimgurl = carimageurl;// 车图片url
        carModel.aboardtime = time;// 上路时间
        carModel.mileage = carMiles;// 里程
        carModel.carframe = carShelf;// 车架号
        carModel.rangtype = carType;// 车型类别
        isExit = 1;
        break;
      }
    }
    if (isExit == 0) {// 表示当前车辆未在列表中
      list.add(saveCarModel);
    }
    // Clearing "carlicence" lets the plate be edited again the next time this screen opens.
    AppContext.getInstance().put("carlicence", "");
    AppContext.getInstance().put("allsaveCar", list);
    AppContext.getInstance().clearActivity();
    BtnOk.setEnabled(true);
  }

  /**
   * First-road date text, copied from tvDate by validate.
   */
  private String time;

  @SuppressLint("NewApi")
  private void showDateDialog() {
    // The picker opens on today's date, and setMaxDate at the current time stops future dates;
    // getDatePicker needs a newer API, hence the lint suppression.
    Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    DatePickerDialog d = new DatePickerDialog(this, dateListener,
        dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
        dateAndTime.get(Calendar.DAY_OF_MONTH));
    DatePicker dp = d.getDatePicker();
    dp.setMaxDate(System.currentTimeMillis());
    d.show();
  }

  class AddUserBaseCarInfoHttpCallback extends DefaultHttpCallback {
    /**
     * Created in onRequestPrepared and dismissed by both the success and failure handlers.
     */
    Dialog dialog = null;

    public AddUserBaseCarInfoHttpCallback(Context context) {
      super(context);
    }

    @Override
    public void onRequestPrepared() {
      dialog = DialogUtil.createLoadingDialog(VehicleCarDataActivity.this,
          getString(R.string.wait));
      dialog.setCanceledOnTouchOutside(false);// 设置加载框点击dialog不取消
      dialog.show();
    }

    @Override
    public void onResponseSuccess(String result) {
      if (dialog != null) {
        dialog.dismiss();
      }
      BtnOk.setEnabled(true);
      // Clearing "addCar" and "memberid" sends the next save down the local-list branch unless a
      // caller sets them again.
      appContext.put("addCar", "");
      appContext.put("memberid", "");
      // The server id is read from the JSON reply and parsed with StringUtil.parseInt for both the
      // new Membercar and any matched entry.
      String id = JsonUtil.getJsonValueByKey(result, "id");

      Membercar memBerCar2 = new Membercar();
      memBerCar2.id = StringUtil.parseInt(id);
      memBerCar2.carlicence = carLicense;
      memBerCar2.carmodelname = modelName;
      memBerCar2.defaultimgurl = carimageurl;
      memBerCar2.mileage = carMiles;
      memBerCar2.aboardtime = time;
      memBerCar2.carframe = carShelf;
      appContext.put("memberCar", memBerCar2);

      AppContext.getInstance().clearActivity();

      List<Membercar> list = (List<Membercar>) AppContext.getInstance().get(
          "allmembercar");
      if (list == null) {
        list = new ArrayList<Membercar>();
      }
      // A matched entry gets only the plate, model name and id; mileage, date and frame stay as
      // stored.
      for (Membercar membercar : list) {
        if (StringUtil.isSame(carLicense, membercar.carlicence)) {
          membercar.carlicence = carLicense;
          membercar.carmodelname = modelName;
          membercar.id = StringUtil.parseInt(id);
          isExit = 1;
          break;
        }
      }

      if (isExit == 0) {// 表示当前车辆未在列表中
        list.add(memBerCar2);
      }
      AppContext.getInstance().clearActivity();
      AppContext.getInstance().put("carlicence", "");

      // The merged list is put back under "allmembercar", which serves as the car list.
      AppContext.getInstance().put("allmembercar", list);// 储存到本地作为车辆列表的使用
    }

    @Override
    public void onResponseFailed(String rs) {
      if (dialog != null) {
        dialog.dismiss();
      }
      // On failure the entered values stay on screen, so the user can tap confirm again.
      BtnOk.setEnabled(true);
      ToastUtil.showmToast(VehicleCarDataActivity.this, "提交失败", 100);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed results are ignored for every request code.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
      case PICTEURE_REQUEST:
        if (data != null) {
          Uri selectedImage = data.getData();
          if (!StringUtil.isEmpty(selectedImage)) {
            // The gallery Uri is turned into a file path, which goes to ClipPictureActivity with
            // request code 7.
            String localPath = ImageUtil.uriConverToPath(
                getApplicationContext(), selectedImage);
            if (!StringUtil.isEmpty(localPath)) {
              Intent intent = new Intent(VehicleCarDataActivity.this,
                  ClipPictureActivity.class);
              intent.putExtra("path", localPath);
              startActivityForResult(intent, 7);
            }
          }
        }
        break;
      case 0:
        // The camera result is matched on code 0 and sends the saved photo path to the clipper.
        if (!StringUtil.isEmpty(takePhotoPathStr)) {
          Intent intent = new Intent(VehicleCarDataActivity.this, ClipPictureActivity.class);
          intent.putExtra("path", takePhotoPathStr);
          startActivityForResult(intent, 7);
        }
        break;
      case 7:
        if (data != null) {
          cliPath = data.getStringExtra("path");
          if (!StringUtil.isEmpty(cliPath)) {
            // The raw camera file is removed once a clipped copy exists.
            if (!StringUtil.isEmpty(takePhotoPathStr)) {
              FileHelper.deleteFile(takePhotoPathStr);
            }
            bitmap = BitmapFactory.decodeFile(cliPath);
            // Upload starts only when the clipped file decodes into a bitmap.
            if (bitmap != null) {
              iv_car.setImageBitmap(bitmap);
              addUpload();
            }
          }
        }
        break;
      }

    }
  }

  private void showPhoto() {
    iv_car.setVisibility(View.VISIBLE);
    iv_car.setImageBitmap(bitmap);
  }

  /**
   * 更新上传
   */
  private void addUpload() {
    // Without a user the photo is still shown, but it is not uploaded.
    if (userInfo != null) {
      File file = null;
      try {
        file = new File(cliPath);
      } catch (Exception e) {
      }
      if (!StringUtil.isEmpty(file)) {
        ApiCaller apiCaller = new ApiCaller(new AddUserPhotoCallback(
            getApplicationContext()));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("userId", userInfo.id);
        textFields.put("token", userInfo.token);
        textFields.put("type", 2);
        textFields.put("fileName", file.getName());

        MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
            "http://service.example:10000/UploadUserImage.ashx");
        multipartFormEntity.setTextFields(textFields);
        multipartFormEntity.setFileField(file);
        multipartFormEntity.setFileFieldName(file.getName());
        // The handler receives progress messages during the upload; the ring is shown and reset to
        // 0 first.
        multipartFormEntity.setHandler(handler);
        rpb.setVisibility(View.VISIBLE);
        rpb.setProgress(0);
        apiCaller.call(multipartFormEntity, this);
      } else {
        ToastUtil.showmToast(getApplicationContext(), "请重试",
            Toast.LENGTH_LONG);
      }
    }
  }

  /**
   * Each message's what field is used directly as the upload progress value.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      LogFactory.createLog().i(msg.what);
      if (rpb != null) {
        rpb.setProgress(msg.what);
      }
    }
  };

  class AddUserPhotoCallback extends DefaultHttpCallback {
    public AddUserPhotoCallback(Context context) {
      super(context);
    }

    @Override
    public void onRequestPrepared() {

    }

    @Override
    public void onResponseSuccess(String result) {
      rlSetPhoto.setVisibility(View.GONE);
      ToastUtil.showmToast(getApplicationContext(), getResources()
          .getString(R.string.uploadsucess), 500);
      // Later saves send this returned url as the car image.
      carimageurl = JsonUtil.getJsonValueByKey(result, "url");
      if (rpb != null) {
        rpb.setVisibility(View.GONE);
      }
    }

    @Override
    public void onResponseFailed(String result) {
      // After a failure carimageurl keeps its earlier value, so a save still uses the previous
      // image.
      ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试",
          Toast.LENGTH_LONG);
      if (rpb != null) {
        rpb.setVisibility(View.GONE);
      }
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    // checkToken is inherited from BaseActivity and runs each time the screen returns to the
    // foreground.
    super.checkToken();
    // Page and session tracking calls are paired with the ones in onPause.
    MobclickAgent.onPageStart("VehicleCarDataActivity");
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("VehicleCarDataActivity");
    MobclickAgent.onPause(this);
  }

}
