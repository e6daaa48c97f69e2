/*
 * Collects the optional parameters of a vehicle and then either stores the car in shared in-memory
 * state or submits it to the server. Setup reads the brand, series and template id from the shared
 * AppContext store and requests the parameter list for that template. The parameter list and
 * paramStrs are index-aligned: row i of the list shows parametersList[i], and a choice made in the
 * dialog for that row is written to paramStrs[i] as "parameterId,parameterName,valueId,value".
 * Choices are stored only after the parameter request succeeds, because paramStrs has length zero
 * until then. Pressing OK joins every stored choice with "|" and uses the "addCar" entry to pick a
 * local save or a server call.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.CarModel;
import com.dorratia.merchant.model.GetCarParameter;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Membercar;
import com.dorratia.merchant.model.ValueBean;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleTrunkData2Activity extends BaseActivity implements View.OnClickListener{

	/**
	 * Shows one row per entry of parametersList; each row opens the value chooser for that
	 * parameter.
	 */
	ListView lv_carinfo;
	ParametersAdapter parametersAdapter;
	List<GetCarParameter> parametersList = new ArrayList<GetCarParameter>();
    /**
     * Holds one selection string per parameter row, or null where nothing has been chosen yet. It
     * is replaced with an array of the fetched size when parameters arrive, which also discards
     * any earlier choices.
     */
    String[] paramStrs = new String[0];
    Button btnOk;
	SharedPreferences sp;
	AppContext appContext;

	String modelName;
	String carlicence;
	Login userInfo;
	/**
	 * Template id taken from AppContext during setup and sent as the only field of the parameter
	 * request. The Integer cast throws if the "tempaleid" entry is missing.
	 */
	int tempaleid;
	/**
	 * Becomes 1 when a save finds an existing entry with the same licence, in which case that
	 * entry is updated in place instead of adding a new one.
	 */
	int isExit = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen in AppContext, so later calls to clearActivity() can close it
		// together with the other screens of the add-car flow.
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_vehicle_trunk_data2);
		init();
	}
	
	
	private void init() {
		try{
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			// The stored login may be missing or unreadable; a failure is only logged, and
			// userInfo then stays null.
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);			
		}catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		
		appContext = (AppContext) getApplication();
		sp = getSharedPreferences("defalutecarin", 0);
		TextView tv_parent = (TextView) findViewById(R.id.tv_parent);
		TextView tv_child = (TextView) findViewById(R.id.tv_child);
		String brand = (String) appContext.get("brand");
		String chexi = (String) appContext.get("chexi");
		// Casts straight to Integer, so a missing entry here stops setup with an exception.
		tempaleid = (Integer) appContext.get("tempaleid");
		tv_parent.setText(brand);
		tv_child.setText(chexi);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		
		lv_carinfo = (ListView) findViewById(R.id.lv_carinfo);
		// Creates the adapter only once. It is attached before any data arrives and shows nothing
		// until the parameter callback fills parametersList.
		if (parametersAdapter == null) {
			parametersAdapter = new ParametersAdapter();
			lv_carinfo.setAdapter(parametersAdapter);
		}
		getCarParameter();
	}
	
	private void getCarParameter(){
		ApiCaller apiCaller = new ApiCaller(new CarParameterHttpcallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("tempaleid", tempaleid);
		// The parameter list is fetched for the chosen template id; the response is handled by
		// CarParameterHttpcallback.
		RequestEntity entity = new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/GetCarParameter", 1, textFields);
		apiCaller.call(entity, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btnOk:
			// A non-empty "addCar" entry sends the car to the server. An empty or missing entry
			// keeps the car only in AppContext memory.
			String addCar = (String) AppContext.getInstance().get("addCar");
			addUserDetailCarInfo(addCar);
			break;
		}
	}

	/**
	 * 保存以前添加过车
	 */
	private void addUserDetailCarInfo(String addCar) {
		//参数，竖线隔开
		String parameterid = "";
		// Collects the parameter names, joined with "|" in the same order as parameterid.
		String parameter = "";
		//参数值
		String parametervalueid = "";
		// Collects the chosen value texts, also joined with "|" in row order.
		String parametervalue = "";
	
		// Disables the button so a second tap cannot submit the car twice. Every path that ends
		// without a server call enables it again, and the server callbacks re-enable it when a
		// response arrives.
		btnOk.setEnabled(false);
		//参数的值
		for (int i = 0; i < paramStrs.length; i++) {
			if (!StringUtil.isEmpty(paramStrs[i])) {
				
				// Java's split drops trailing empty strings, so "3,Size,12," gives three parts and
				// no value text. For example, entries "3,Size,12,Large" and "5,Color,14,Red"
				// produce parameterid "3|5", parameter "Size|Color", parametervalueid "12|14" and
				// parametervalue "Large|Red".
				String[] params = paramStrs[i].split(",");
				if (params != null) {
					if (StringUtil.isEmpty(parameterid)) {
						parameterid = params[0];
					} else {
						parameterid += "|" + params[0];
					}
					if (StringUtil.isEmpty(parameter)) {
						parameter = params[1];
					} else {
						parameter += "|" + params[1];
					}

					if (StringUtil.isEmpty(parametervalueid)) {
						// While the joined value ids are still empty, an entry without a value id
						// adds nothing. The next entry's id therefore becomes the first one, with
						// no "|" placeholder for the skipped entry.
						if (params.length >= 3 && !StringUtil.isEmpty(params[2])) {
							parametervalueid = params[2];
						}
					} else if (params.length >= 3) {
						parametervalueid += "|" + params[2];
					}
					if (StringUtil.isEmpty(parametervalue)) {
						if (params.length >= 4) {
							parametervalue = params[3];
						}
					} else if (params.length >= 4){
						parametervalue += "|" + params[3];
					}
				}
			}
		}
		carlicence = (String) appContext.get("carLicense");
		modelName = (String) appContext.get("modelName");
		// Unboxing throws if "modelId" was never put into AppContext.
		int modelId = (Integer) appContext.get("modelId");
		String carimgurl = (String) appContext.get("carimgurl");
		String aboardtime = (String) appContext.get("time");
		String mileage = (String) appContext.get("truckMileage");
		String carframe = (String) appContext.get("carShelf");
		
		// An empty model name is replaced with the localized car_select string, so the saved or
		// submitted name is never blank.
		if (StringUtil.isEmpty(modelName)) {
			modelName = getString(R.string.car_select);
		}
		// Local-save path: builds a CarModel, publishes it as "saveCarModel", and updates or
		// appends it in the "allsaveCar" list, matching on licence.
		if (StringUtil.isEmpty(addCar)) {
			CarModel saveCarModel = new CarModel();
			saveCarModel.carlicence = carlicence;
			saveCarModel.modelid = modelId;
			saveCarModel.modelname = modelName;
			saveCarModel.carimgurl = carimgurl;
			saveCarModel.aboardtime = aboardtime;
			saveCarModel.mileage = mileage;
			saveCarModel.carframe = carframe;
			saveCarModel.rangtype = 2;
			saveCarModel.parameterid = parameterid;
			saveCarModel.parameter = parameter;
			saveCarModel.parametervalueid = parametervalueid;
			saveCarModel.parametervalue = parametervalue;
			
			try {
				// The company id arrives as a string. If it is not numeric, or no login is stored,
				// the value falls back to 0.
				saveCarModel.companyid = userInfo != null ? Integer.parseInt(userInfo.companyid) : 0;
			} catch (NumberFormatException e) {
				saveCarModel.companyid = 0;
			}
			AppContext.getInstance().put("saveCarModel", saveCarModel);
			List<CarModel> list = (List<CarModel>) AppContext.getInstance().get("allsaveCar");
			if (list == null) {
				list = new ArrayList<CarModel>();
			}
			// Updates the first entry whose licence matches, field by field, and stops there. Only
			// a list with no match gets the new model appended.
			for (CarModel carModel : list) {
				if (StringUtil.isSame(carlicence, carModel.carlicence)) {
					carModel.carlicence = carlicence;
					carModel.modelid = modelId;
					carModel.modelname = modelName;
					carModel.carimgurl = carimgurl;
					carModel.aboardtime = aboardtime;
					carModel.mileage = mileage;
					carModel.carframe = carframe;
					carModel.rangtype = 2;
					carModel.parameterid = parameterid;
					carModel.parameter = parameter;
					carModel.parametervalueid = parametervalueid;
					carModel.parametervalue = parametervalue;
					isExit = 1;
					break;
				}
			}
			if (isExit == 0) {
				list.add(saveCarModel);
			}
			btnOk.setEnabled(true);
			AppContext.getInstance().put("allsaveCar", list);
			// Closes every registered screen of this flow after the list has been stored.
			AppContext.getInstance().clearActivity();
			return;
		}else{
			// Without a stored login no request can carry the token, so the only effect is
			// re-enabling the button.
			if (userInfo != null) {
				String memberId = (String) AppContext.getInstance().get("memberid");
				ApiCaller apiCaller = new ApiCaller(new AddUserBaseCarInfoHttpCallback(this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("token", userInfo.token);
				textFields.put("userId", userInfo.id);
				textFields.put("memberid", memberId);
				textFields.put("carLicence", carlicence);
				textFields.put("modelId", modelId);
				textFields.put("modelName", modelName);
				textFields.put("imageUrl", "");
				textFields.put("mileage", mileage);
				textFields.put("aboardTime", aboardtime);
				textFields.put("carFrame", carframe);
				textFields.put("rangtype", 2);
				textFields.put("carimgurl", carimgurl);	
				textFields.put("engineNo", "");
				textFields.put("parameterid", parameterid);	
				textFields.put("parameter", parameter);	
				textFields.put("parametervalueid", parametervalueid);	
				textFields.put("parametervalue", parametervalue);	
				textFields.put("companyid", userInfo.companyid);	
				// The server answer is handled by AddUserBaseCarInfoHttpCallback, which also
				// re-enables the button.
				RequestEntity entity = new RequestEntity("http://api.carservice.example:10000/CommercialService.asmx/AddMemberCarInfo", 1, textFields);
				apiCaller.call(entity, this);
			} else {
				btnOk.setEnabled(true);
			}
		}
		

	}

	
	
	//适配器
	private class ParametersAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return parametersList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return parametersList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(VehicleTrunkData2Activity.this).inflate(
						R.layout.view_trunk_item, null);
				vh = new ViewHolder();
				vh.rlOption = (RelativeLayout) convertView.findViewById(R.id.rl_option);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tvValues = (TextView) convertView.findViewById(R.id.tv_values);
				vh.layoutLine = (LinearLayout) convertView.findViewById(R.id.layout_line);
				// Saves the placeholder text and divider visibility from the freshly inflated
				// layout, so a recycled row without a selection can be put back into its initial
				// state.
				vh.defaultValues = vh.tvValues.getText();
				vh.defaultLineVisibility = vh.layoutLine.getVisibility();
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final GetCarParameter getCarParameter = parametersList.get(position);
			vh.tv_name.setText(getCarParameter.parametername);
			// Guards against paramStrs still being shorter than the list, for example before the
			// parameter request has replaced it.
			String selected = position < paramStrs.length ? paramStrs[position] : null;
			if (!StringUtil.isEmpty(selected)) {
				// A limit of 4 keeps everything after the third comma in the value part. Given
				// "3,Size,12,Large,XL", the row shows "Large,XL".
				String[] parts = selected.split(",", 4);
				vh.tvValues.setText(parts.length >= 4 ? parts[3] : "");
				vh.layoutLine.setVisibility(View.GONE);
			} else {
				vh.tvValues.setText(vh.defaultValues);
				vh.layoutLine.setVisibility(vh.defaultLineVisibility);
			}
			final TextView textView = vh.tvValues;
			final LinearLayout layoutLine = vh.layoutLine;
			vh.rlOption.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				
					// The dialog receives this row's own TextView and divider, so it can update
					// the visible row directly instead of waiting for a rebind.
					ShowDialog(getCarParameter, textView, layoutLine, position);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			RelativeLayout rlOption;
			TextView tv_name;
			TextView tvValues;
			LinearLayout layoutLine;
			CharSequence defaultValues;
			int defaultLineVisibility;
		}
	}
	
	/**
	 * 弹出框选择
	 */
	private void ShowDialog(final GetCarParameter getCarParameter, final TextView tView, final LinearLayout layout,final int positon) {

		View dialogView = LayoutInflater.from(VehicleTrunkData2Activity.this).inflate(
				R.layout.dialog_car_choose, null);
		final Dialog dialog = new Dialog(VehicleTrunkData2Activity.this, R.style.alertView);
		ListView lv_choice = (ListView) dialogView.findViewById(R.id.lv_choice);

		// 获得dialog的window窗口
		Window window = dialog.getWindow();
		// 设置window属性
		window.setGravity(Gravity.CENTER);
		// 设置窗口动画
		window.setWindowAnimations(R.style.mystyle);

		dialog.show();
		// The content is set after show(); the window's gravity and animation are configured
		// before it is shown.
		dialog.setContentView(dialogView);
		// 点击空白处消失
		dialog.setCanceledOnTouchOutside(true);
		
	
		// Each choice comes from the children JSON of the parameter, parsed into ValueBean items
		// that carry an id and a display value.
		final List<ValueBean> list = JsonUtil.toObjectList(getCarParameter.children, ValueBean.class);	
		ItemAdapter mAdapter = new ItemAdapter(list);
		lv_choice.setAdapter(mAdapter);
		
		lv_choice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ValueBean valueBean = list.get(position);
				tView.setText(valueBean.parametervalue);
				// If paramStrs is still too short for this row, the chosen value is only displayed
				// and is not included when OK is pressed.
				if (paramStrs.length > positon) {
					paramStrs[positon] =getCarParameter.id+","+getCarParameter.parametername+","+valueBean.id+","+valueBean.parametervalue;
				}
				
				layout.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});

	}
	
	/**
	 * Shows the value texts of one parameter in the chooser dialog.
	 */
	class ItemAdapter extends BaseAdapter {
		List<ValueBean> list = new ArrayList<ValueBean>();

		public ItemAdapter(List<ValueBean> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(VehicleTrunkData2Activity.this).inflate(R.layout.view_car_choice_item,
						null);
				vh = new ViewHolder();
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			ValueBean mbd = list.get(arg0);
			// A null item leaves the recycled row's previous text in place.
			if (mbd != null) {
				vh.tv_name.setText(mbd.getParametervalue());
			}
			return convertView;
		}

		private class ViewHolder {
			TextView tv_name;
		}
	}
	

	/**
	 * Handles the server submission: shows a loading dialog while the request runs and, on
	 * success, records the new car in AppContext under its server id.
	 */
	class AddUserBaseCarInfoHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;

		public AddUserBaseCarInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = DialogUtil.createLoadingDialog(VehicleTrunkData2Activity.this, VehicleTrunkData2Activity.this.getString(R.string.wait));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {

			if (dialog != null) {
				dialog.dismiss();
			}
			btnOk.setEnabled(true);
			// Clears the "addCar" and "memberid" flags, so a later OK in this flow takes the
			// local-save path unless they are set again.
			appContext.put("addCar", "");
			appContext.put("memberid", "");
			// StringUtil.parseInt turns the id field read from the response JSON into the number
			// stored on the car.
			String id = JsonUtil.getJsonValueByKey(result, "id");
			Membercar memBerCar2 = new Membercar();
			memBerCar2.id = StringUtil.parseInt(id);
			memBerCar2.carlicence = carlicence;
			memBerCar2.carmodelname = modelName;
			appContext.put("memberCar", memBerCar2);
			AppContext.getInstance().clearActivity();
			// 保存车牌号
			List<Membercar> list = (List<Membercar>) AppContext.getInstance().get(
					"allmembercar");
			if (list == null) {
				list = new ArrayList<Membercar>();
			}
			// Same update-or-append rule as the local save: a car with a matching licence gets the
			// new model name and id, and otherwise the new entry is added.
			for (Membercar membercar : list) {
				if (StringUtil.isSame(carlicence, membercar.carlicence)) {
					membercar.carlicence = carlicence;
					membercar.carmodelname = modelName;
					membercar.id = StringUtil.parseInt(id);
					isExit = 1;
					break;
				}
			}
			if (isExit == 0) {
				list.add(memBerCar2);
			}
			AppContext.getInstance().put("carlicence", "");
			AppContext.getInstance().put("allmembercar", list);
			AppContext.getInstance().clearActivity();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			btnOk.setEnabled(true);
			// Reports the failure with a short toast; the flags in AppContext stay as they were,
			// so the user can retry.
			ToastUtil.showmToast(VehicleTrunkData2Activity.this, "提交失败", 100);
		}

	}

	//获取车辆参数
	class CarParameterHttpcallback extends DefaultHttpCallback{

		public CarParameterHttpcallback(Context context) {
			super(context);
		}
		
		@Override
		public void onResponseSuccess(String result) {
			
			List<GetCarParameter> mList = JsonUtil.toObjectList(result, GetCarParameter.class);
			if (mList.size() > 0) {
				// Appends to the existing list, but sizes paramStrs to this response only. An
				// empty response changes neither.
				parametersList.addAll(mList);
				paramStrs = new String[mList.size()];
			}
			parametersAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onResponseFailed(String result) {
			// A failed request leaves paramStrs empty, so dialog choices are shown but not saved.
			paramStrs = new String[0];
		}
	}
	
	
	//友盟统计
	@Override
	protected void onResume() {
		super.onResume();
		// Checks the session token in the base activity each time the screen returns to the
		// foreground, before page tracking starts.
		super.checkToken();
		MobclickAgent.onPageStart("VehicleTrunkData2Activity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page timing that onResume started, using the same page name.
		MobclickAgent.onPageEnd("VehicleTrunkData2Activity");
		MobclickAgent.onPause(this);
	}
	
}
