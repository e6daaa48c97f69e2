/*
 * Runs a screen for adding a customer: a licence plate (a province prefix plus typed text), a
 * name, an 11-digit mobile number, a payment type and a list of cars, which it posts to the server
 * on save. The car list is shared with other screens through the AppContext key "allsaveCar", and
 * onResume reloads it when "saveCarModel" is set. Typing an 11-digit number starts a lookup that
 * fills the name and keeps the found cars in mTelCarModel. They join the list only when the
 * car-info row is tapped. exit() clears the shared keys before the screen closes.
 */
package com.dorratia.merchant.ui.customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.CustomerCardAdapter2;
import com.dorratia.merchant.adapter.PlaceAdapt;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.CarModel;
import com.dorratia.merchant.model.CarModel2;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.mine.MyCarAdd;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.InputLowerToUpper;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.dorratia.merchant.view.ScrollViewWithListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick switch serves every tappable view that init registers, keyed by view id.
 */
public class CustomAddActivity extends BaseActivity implements View.OnClickListener{
	/** 完成*/
	RelativeLayout rl_editor ;
	RelativeLayout rlGuazhang;
	/** 现金*/ 
	RelativeLayout rlCash;
	/** 客户名*/
	EditText etName;
	/** 车牌号*/
	EditText etCar;
	/** 手机号*/ 
	EditText etPhone;
	/** 客户直接在下面坐的车辆列表*/
	ScrollViewWithListView scrollViewList;
	/**
	 * Result of the most recent phone lookup, or null if its JSON could not be parsed.
	 */
	CarModel2 carModel2;
	/**
	 * Cars shown by mCustomCarAdapt. When AppContext already holds "allsaveCar", this is that same
	 * list object, so changes here are seen through the shared key.
	 */
	List<CarModel> allCarModel;
	/** 正确车辆*/
	List<CarModel> ChePaiCarModel;
	/** 手机号对应的数据*/
	List<CarModel> mTelCarModel;
	
	CustomerCardAdapter2 mCustomCarAdapt;
	TextView tvWarn ,tView,tvChepai;
	ImageLoader mImageLoader;
	/** 默认挂账*/
	int type = 1 ;
	Login userInfo ;
	
	PopupWindow mPw;
	/** 添加车辆*/
	RelativeLayout rlCarInfo;
	
	/** 如果重新监听到客户手机号*/
	String customName = "",customTel = "" ;
	
	/** 车牌的车辆Id*/
	int chepaireolad = 0;
	/** 电话对应的用户ID*/
	int telreolad = 0, selectPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_custom_add);
		init();
	}

	private void init() {
		mImageLoader = new ImageLoader(getApplicationContext());
		// Unchecked cast of whatever another screen stored; a missing entry becomes an empty list
		// that is not yet stored back.
		allCarModel = (List<CarModel>) AppContext.getInstance().get("allsaveCar");
		if (allCarModel == null) {
			allCarModel = new ArrayList<CarModel>();
		}
		// A failed read of the saved login is only logged, which leaves userInfo null.
		try {
			PreferencesUtils mPerferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) mPerferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rlCarInfo = (RelativeLayout) findViewById(R.id.rl_car_info);
		rlCarInfo.setOnClickListener(this);
		tView = (TextView) findViewById(R.id.tv_no_ycbs);
		RelativeLayout rlList = (RelativeLayout) findViewById(R.id.rl_back);
		rlList.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tvChepai = (TextView) findViewById(R.id.tv_chepai);
		tv.setText("客户添加");
		rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
		rl_editor.setVisibility(View.VISIBLE);
		rl_editor.setOnClickListener(this);
		TextView tvComplete = (TextView) findViewById(R.id.tv_editor);
		tvComplete.setText("保存");

		RelativeLayout rlSpinner = (RelativeLayout) findViewById(R.id.rl_spinner);
		rlSpinner.setOnClickListener(this);
		tvWarn = (TextView) findViewById(R.id.tv_warn);
		
		ImageView btnAddCar = (ImageView) findViewById(R.id.btnAddCar);
		btnAddCar.setOnClickListener(this);
		
		rlGuazhang = (RelativeLayout) findViewById(R.id.rl_guazhang);
		rlGuazhang.setOnClickListener(this);
		rlCash = (RelativeLayout) findViewById(R.id.rl_cash);
		rlCash.setOnClickListener(this);
		
		scrollViewList = (ScrollViewWithListView) findViewById(R.id.lv_all_info);
		mCustomCarAdapt = new CustomerCardAdapter2(this,allCarModel);
		scrollViewList.setAdapter(mCustomCarAdapt);
		
		etName = (EditText) findViewById(R.id.et_name);
		/** 失去焦点时校验车牌号格式*/
		etCar = (EditText) findViewById(R.id.et_car);
		// A transformation method changes only how the text is displayed, not the stored text, so
		// addUserCarInfo upper-cases the text itself.
		etCar.setTransformationMethod(new InputLowerToUpper());
		etCar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					// The plate is checked with the chosen province prefix in front, so changing
					// the prefix alone does not re-run this check until the field loses focus
					// again.
					String carLicense = tvChepai.getText().toString()+ etCar.getText().toString() ;
					if (StringUtil.isCarlince(carLicense)) {
						tvWarn.setVisibility(View.GONE);
					} else{
						tvWarn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// The lookup fires only at exactly 11 characters and only for a number not already
				// looked up. This also stops the lookup's own etPhone.setText from starting a
				// second request when the server echoes the same number.
				if (etPhone.getText().toString().length() == 11) {
					if (!StringUtil.isSame(etPhone.getText().toString(),customTel)) {
						customTel = etPhone.getText().toString() ;
						isExistUser2();
					}
				}
			}
		});
	}

	/** 根据手机号判断用户是否已经存在并获取到车辆列表*/
	protected void isExistUser2() {
		ApiCaller mApiCaller = new ApiCaller(new IsExistUserHttpListener2(this));  
		Map<String, Object> requestMap = new HashMap<String,Object>();  
		// Licence is sent empty so the lookup matches on mobile alone.
		requestMap.put("carlicence", "");  
		requestMap.put("mobile",etPhone.getText().toString());
		RequestEntity request2  = new RequestEntity("http://api.carservice.example:10000/CommercialService.asmx/IsExistUser",1, requestMap);  
		mApiCaller.call(request2, this);
	}

	class IsExistUserHttpListener2 extends DefaultHttpCallback {
		public IsExistUserHttpListener2(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			// Any success shows the row for importing the found cars and hides the "not found"
			// text.
			tView.setVisibility(View.GONE);
			rlCarInfo.setVisibility(View.VISIBLE);
			carModel2 = JsonUtil.toObject(result, CarModel2.class);
			if (carModel2 != null) {
				telreolad = StringUtil.parseInt(carModel2.id);
				etName.setText(carModel2.ycbusername);
				etPhone.setText(carModel2.mobile);
			}
			
			// Takes the cars of the previous lookup out of the shown list before mTelCarModel is
			// replaced, so switching numbers drops the old customer's cars.
			if(mTelCarModel != null && mTelCarModel.size() > 0){
				for(CarModel carModel:mTelCarModel){
					allCarModel.remove(carModel);
				}
			}
			
			// The new cars are only parsed and kept here; the rl_car_info click is what merges
			// them into the list.
			String str = JsonUtil.getJsonValueByKey(result, "carinforlist");
			mTelCarModel = JsonUtil.toObjectList(str,CarModel.class);
		}
		
		@Override
		public void onResponseFailed(String result) {
			// An unknown number empties the whole list, including cars added by hand, and writes
			// the empty list back to the shared key so other screens see it too.
			allCarModel.clear();
			AppContext.getInstance().put("allsaveCar", allCarModel);
			mCustomCarAdapt.notifyDataSetChanged();
			etName.setText("");
			tView.setVisibility(View.VISIBLE);
			rlCarInfo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exit();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			exit();
			break;
		case R.id.rl_spinner:
			// Hides the keyboard first so it does not cover the popup.
			CommonUtil.hiddenInput(getApplicationContext(),v);
			showPlaceWindow(v);
			break;
		case R.id.rl_guazhang:
			type = 1 ;
			rlCash.setBackgroundResource(R.drawable.cash);
			rlGuazhang.setBackgroundResource(R.drawable.guazhang_select);
			break;

		case R.id.rl_cash:
			rlCash.setBackgroundResource(R.drawable.cash_select);
			rlGuazhang.setBackgroundResource(R.drawable.guazhang);
			type = 0 ;
			break;
		case R.id.rl_car_info:
			if(mTelCarModel != null){
				// removeAll before addAll means repeated taps do not add the same entries twice,
				// as far as CarModel equality matches them; the found cars end up at the end of
				// the list.
				allCarModel.removeAll(mTelCarModel);
				allCarModel.addAll(mTelCarModel);
				mCustomCarAdapt.notifyDataSetChanged();
				AppContext.getInstance().put("allsaveCar", allCarModel);
			}
			break;
		case R.id.btnAddCar:
			// Clears the shared licence before opening the add-car screen, so that screen does not
			// start with a stale plate.
			AppContext.getInstance().put("carlicence", "");
			Intent intent = new Intent(this, MyCarAdd.class);
			startActivity(intent);
			break;	
		case R.id.rl_editor:
			addUserCarInfo() ;
			break;

		default:
			break;
		}
	}

	/** 清空数据*/
	private void exit() {
		// Clears the shared car keys so the next visit to this screen starts with an empty list.
		AppContext.getInstance().put("saveCarModel", null);
		AppContext.getInstance().put("allsaveCar", null);
		finish();
	}
	
	/** 添加客户和车辆信息*/
	private void addUserCarInfo() {
		String etCarStr = etCar.getText().toString();
		String etNameStr = etName.getText().toString();
		String etPhoneStr = etPhone.getText().toString();
		// Checks run in a fixed order; the first that fails shows its toast and nothing is sent.
		String carLicense = tvChepai.getText().toString()+ etCar.getText().toString().toUpperCase();
		if(StringUtil.isEmpty(etCarStr)){
			ToastUtil.showmToast(getApplicationContext(), "客户车牌不能为空", 1);
		} else if(!StringUtil.isCarlince(carLicense)){
			ToastUtil.showmToast(getApplicationContext(), "车牌号不正确", 1);
		} else if(StringUtil.isEmpty(etNameStr)){
			ToastUtil.showmToast(getApplicationContext(), "客户名不能为空", 1);
		} else if(!StringUtil.onlyChineseEnglish(etNameStr.trim())){
			ToastUtil.showmToast(getApplicationContext(), "客户名只能是中英文", 1);
		} else if (StringUtil.isEmpty(etPhoneStr)) {
			ToastUtil.showmToast(getApplicationContext(), "电话号码不能为空", 1);
		} else if (!StringUtil.isMobileNO(etPhoneStr)) {
			ToastUtil.showmToast(getApplicationContext(), "电话号码不正确", 1);
		} else {
			// Save is disabled while the request is in flight to block double submission; both
			// callbacks of AddMemberAndCarInfoHttpListener enable it again.
			rl_editor.setEnabled(false);
			ApiCaller mApiCaller = new ApiCaller(new AddMemberAndCarInfoHttpListener(this));  
			Map<String, Object> requestMap = new HashMap<String,Object>();  
			requestMap.put("token",userInfo.token); 
			requestMap.put("userid",userInfo.id);
			requestMap.put("name", etName.getText().toString());
			requestMap.put("mobile",etPhone.getText().toString());
			// Uses the selected car only when the index is inside the list. For example, an empty
			// list, or selectPosition 2 with two cars, sends carmodelid 0 and empty model and
			// licence.
			if(allCarModel != null && allCarModel.size() > selectPosition && allCarModel.size()>0){
				try {
					CarModel carModel = allCarModel.get(selectPosition);
					requestMap.put("carlicence", carModel.carlicence);
					requestMap.put("carmodelid",carModel.modelid);
					requestMap.put("carmodel",carModel.modelname);
				} catch (Exception e) {
					ToastUtil.showToast(getApplicationContext(), "重新选择车辆");
					return ;
				}
			} else {
				requestMap.put("carmodelid", 0);  
				requestMap.put("carmodel", "");  
				requestMap.put("carlicence", "");  
			}
			requestMap.put("paymentsid",type);  
			if(type == 1){
				requestMap.put("paymentsname","挂账");  
			} else if(type  == 0){
				requestMap.put("paymentsname","现金");  
			}
			requestMap.put("companyid",userInfo.companyid);
			// The full car list also goes as JSON in carinfo; an empty conversion result is sent
			// as an empty string.
			if (StringUtil.isEmpty(JsonUtil.changeArrayDateToJson(allCarModel))) {
				requestMap.put("carinfo","");
			} else {
				requestMap.put("carinfo",JsonUtil.changeArrayDateToJson(allCarModel));
			}
			if (telreolad > 0) {
				requestMap.put("ycbuserid",telreolad);
			} else {
				requestMap.put("ycbuserid",chepaireolad);
			}
			// 日志中不输出token
			Map<String, Object> logMap = new HashMap<String,Object>(requestMap);
			logMap.remove("token");
			LogFactory.createLog().i(logMap);
			RequestEntity request2  = new RequestEntity("http://api.carservice.example:10000/CommercialService.asmx/AddMemberAndCar",1, requestMap);  
			mApiCaller.call(request2, this);
		}
	}
	
	/** 客户添加*/
	class AddMemberAndCarInfoHttpListener extends DefaultHttpCallback {

		public AddMemberAndCarInfoHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_editor.setEnabled(true);
			ToastUtil.showmToast(getApplicationContext(),"添加客户成功",1);
			// Leaves "1" under "customCustomAdd" in AppContext as the only sign of success to
			// later readers before the screen closes.
			AppContext.getInstance().put("customCustomAdd", "1");
			exit();
		}
		@Override
		public void onResponseFailed(String result) {
			rl_editor.setEnabled(true);
			// State "-2" is read as an existing phone number; otherwise any "table" text from the
			// server is shown as is, and a generic failure toast is the last fallback.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			String dataStr = JsonUtil.getJsonValueByKey(result, "table");
			if (StringUtil.isSame(state, "-2")) {
				ToastUtil.showmToast(getApplicationContext(),"手机已存在",1);
			} else if(!StringUtil.isEmpty(dataStr)){
				ToastUtil.showToast(getApplicationContext(),dataStr);
			} else {
				ToastUtil.showmToast(getApplicationContext(),"添加客户失败",1);
			}
		}
	}
	
	/** 地区列表弹框*/
	private void showPlaceWindow(View view) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popuwindow_add_place, null);
		ListView lvList = (ListView) contentView.findViewById(R.id.lv_list);
		
		// The tapped index picks the prefix from the same resource array the adapter shows, so the
		// list order and the prefixes stay matched.
		final String[] places = getResources().getStringArray(R.array.place);
		PlaceAdapt mCarTypeAdapt = new PlaceAdapt(this,places);
		
		lvList.setAdapter(mCarTypeAdapt);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View arg1,int arg2, long arg3) {
				tvChepai.setText(places[arg2]);
				mPw.dismiss();
			}
		});
		// The popup is 200dp wide and a third of the screen tall; on a 1920 px high screen that
		// gives 640 px.
		int height = CommonUtil.getScreenHeight(this);
		int width2 = CommonUtil.dip2px(this, 200);
		mPw = new PopupWindow(contentView,
				width2, height/3, true);
		// 设置点击窗口之外true可以消失
		mPw.setOutsideTouchable(true);
		// 如果希望点击物理返回键/home键消失必须设置
		mPw.setFocusable(true);
		// Giving the popup a background drawable lets outside taps and the back key close it.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		mPw.setBackgroundDrawable(dw);
		
		int width = CommonUtil.getScreenWidth(this);
		// Dropped below the spinner row, shifted right by an eighth of the screen width, for
		// example 135 px on a 1080 px wide screen.
		mPw.showAsDropDown(view, width/8, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		super.checkToken();
		MobclickAgent.onPageStart("CustomAddActivity");
		MobclickAgent.onResume(this);
		
		// A non-null "saveCarModel" means a car was saved while this screen was hidden, so the
		// list is read again from "allsaveCar".
		CarModel saveCarModel = (CarModel) AppContext.getInstance().get("saveCarModel");
		if (saveCarModel != null) {
			allCarModel = (List<CarModel>) AppContext.getInstance().get("allsaveCar");
			scrollViewList.setAdapter(mCustomCarAdapt);
			mCustomCarAdapt.notifyDataSetChanged();
		}
		// Cleared every time so the same saved car triggers only one reload.
		AppContext.getInstance().put("saveCarModel", null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CustomAddActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Only records the index; the bounds are checked when addUserCarInfo builds the request.
	 */
	public void setDefaultCarlicence(int position) {
		selectPosition = position ;
	}
	
}
