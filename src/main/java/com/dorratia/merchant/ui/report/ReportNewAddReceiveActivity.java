/*
 * Records a new receipt or payment against a partner's outstanding items and posts it to the
 * server. Intent extras pick the mode and fill the header, and one of two list requests loads the
 * open items into mList or mPayList. As the amount field changes, mTextWatcher spreads the amount
 * over the items in list order. It writes the chosen positions to list, the remainder for a partly
 * covered item to savevalue, and the chosen items to saveIncomeList or savePayList. The adapters
 * read that shared state to draw rows and let taps add or remove items. Submitting turns the
 * chosen items into ReportDetail JSON and sends it with the amount, the handler and the joined
 * image URLs.
 */
package com.dorratia.merchant.ui.report;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.HandlerDialogAdapter;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.PictureUtil;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.GetLeftIncme;
import com.dorratia.merchant.model.GetLeftPay;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.ReportDetail;
import com.dorratia.merchant.ui.SettlementActivity;
import com.dorratia.merchant.ui.account.HandlersAddActivity;
import com.dorratia.merchant.ui.account.HandlersManageActivity;
import com.dorratia.merchant.ui.account.RememberAddPhotosActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新增收款/付款
 */
public class ReportNewAddReceiveActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Amount field. Its text is both what the user types and the running total that row taps
	 * rewrite, and the watcher caps it at AllMoney.
	 */
	EditText et_money;
	TextView tv_lable,tv_allMoney,tv_handerName,tv_img_count;
	/**
	 * Logged-in user read from preferences in init. Its id, companyid, token and name feed every
	 * request and the default handler.
	 */
	Login userInfo; 
	RelativeLayout rl_editor,rl_count;
	ListView lvList; 
	HandlerDialogAdapter handlerDialogAdapter;
	/**
	 * amt is the field text captured on submit. imgurl holds the upload URLs joined with ';' by
	 * resumeSet. handlerid and handlername are the chosen handler, which is the user by default.
	 * detailJson is the serialized ReportDetail list.
	 */
	String name,carlince,customerid,amt,imgurl, handlerid, handlername,detailJson,pId;
	/**
	 * FLAG is 1 in receive mode and 0 in pay mode, and imageType goes to the photo screen (8 for
	 * receive, 9 for pay). IncomeTAG and PayTAG record the last kind of selection change: 0 after
	 * the amount was edited, 1 after a row was unchecked, 2 after a row was checked by tap. On
	 * submit they decide whether Amt comes from the allocated amount or from the full leftamt.
	 */
	int FLAG, imageType,IncomeTAG,PayTAG;
	/**
	 * Mode extras; a non-empty value in exactly one of them selects receive or pay in init.
	 */
	String pay = "" ,receive ="";
	AppContext appContext;
	/**
	 * Only the first page is requested, with a page size of 500.
	 */
	int pageIndex=1,pageSize=500;
	List<String> urls = new ArrayList<String>();
	/**
	 * Rebuilt on every submit from the saved items and then serialized into detailJson.
	 */
	List<ReportDetail> mListIncome = new ArrayList<ReportDetail>();
	List<ReportDetail> mListPay = new ArrayList<ReportDetail>();
	/**
	 * Income items currently included in the receipt. Either the watcher's allocation or row taps
	 * fill it, and it holds the same objects as mList.
	 */
	List<GetLeftIncme> saveIncomeList = new ArrayList<GetLeftIncme>();
	/**
	 * Positions picked by the last allocation. They run consecutively from 0, so the last pick
	 * equals list.size()-1, which the adapters use to find the partly covered row.
	 */
	List<Integer> list = new ArrayList<Integer>();
	/**
	 * Amount applied to the last picked item when the total does not cover it fully. For example,
	 * items 100 and 50 with 120 typed give 20. The value is 0 when no item is partly covered.
	 */
	double savevalue = 0;//欲收款额有余额
	/**
	 * Shared balance choice set from the balance dialog. The watcher and the adapters copy it into
	 * FreeFlagID of the partly covered item.
	 */
	int flagTag = 0;//余额处理方式 0:占用 1：冲减
	ImageView ivHead;
	/**
	 * Handler choices for the bottom dialog; each opening of the dialog replaces it with a new
	 * empty list.
	 */
	List<GetHandler> listHanler;
	List<GetLeftIncme> mList;
	List<GetLeftPay> mPayList,savePayList = new ArrayList<GetLeftPay>();
	/**
	 * Total due parsed from the tlamt extra; typed amounts above it are clamped to it.
	 */
	double AllMoney;
	ReportNewAddPayDetailAdapt payDetailAdapt;
	ReportNewAddReceivetDetailAdapt receivetDetailAdapt;
	String Totaltlamt;//总应收
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity3(this);
		setContentView(R.layout.activity_new_add_receive);
		appContext = AppContext.getInstance();
		appContext.getInstance().put("urls", "");
		appContext.getInstance().put("localPathUrlsList", "");
		Intent intent = getIntent();
		if (intent!=null) {
			pay = intent.getStringExtra("pay");
			receive = intent.getStringExtra("receive");
			pId = intent.getStringExtra("pId");
			name = intent.getStringExtra("name");
			carlince = intent.getStringExtra("carlince");
			customerid = intent.getStringExtra("customerid");
			Totaltlamt = intent.getStringExtra("tlamt");
		}
		AllMoney=StringUtil.parseDouble(Totaltlamt);
		init();
	}
	/**
	 * Reads the stored login, binds views and defaults the handler to the logged-in user. It then
	 * picks receive or pay mode, which sets FLAG, imageType, the list adapter and which
	 * outstanding list is fetched.
	 */
	private void init(){
		try {
			// A failure to read the stored login is only logged.
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) { 
			LogFactory.createLog().e(e);
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
		rl_editor.setVisibility(View.VISIBLE);
		rl_editor.setOnClickListener(this);
		TextView tvOp= (TextView) findViewById(R.id.tv_editor);
		tvOp.setText("提交"); 
		et_money = (EditText) findViewById(R.id.et_money);
		et_money.addTextChangedListener(mTextWatcher);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(name);
		TextView tvCar = (TextView) findViewById(R.id.tv_car);
		tvCar.setText(carlince);
		tv_lable = (TextView) findViewById(R.id.tv_lable);
		tv_allMoney = (TextView) findViewById(R.id.tv_allMoney);
		ivHead = (ImageView) findViewById(R.id.iv_head);
		tv_img_count = (TextView) findViewById(R.id.tv_img_count);
		rl_count = (RelativeLayout) findViewById(R.id.rl_count);
		RelativeLayout layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		layout_bottom.setOnClickListener(this);
		tv_handerName = (TextView) findViewById(R.id.tv_handerName);
		tv_handerName.setText(userInfo.name);
		handlerid=userInfo.id;
		handlername=userInfo.name; 
		ivHead.setOnClickListener(this);
		lvList = (ListView) findViewById(R.id.lv_list);
		mList = new ArrayList<GetLeftIncme>();
		mPayList = new ArrayList<GetLeftPay>();
		receivetDetailAdapt = new ReportNewAddReceivetDetailAdapt();
		payDetailAdapt = new ReportNewAddPayDetailAdapt();
		// Neither branch runs when both extras or neither are set. FLAG then stays at its default
		// 0 and the list gets no adapter.
		if (!StringUtil.isEmpty(receive)&&StringUtil.isEmpty(pay)) {
			//进来的时候是收款界面
			tvTitle.setText("新增收款");
			tv_lable.setText("总应收:");
			FLAG = 1;
			imageType = 8;
			lvList.setAdapter(receivetDetailAdapt);
			GetLeftIncme();
		}else if (!StringUtil.isEmpty(pay)&&StringUtil.isEmpty(receive)) {
			//进来的时候是付款界面
			tvTitle.setText("新增付款");
			tv_lable.setText("总应付:");
			FLAG = 0;
			imageType = 9;
			lvList.setAdapter(payDetailAdapt);
			GetLeftPay();
		}
		// Shows the raw tlamt text, not the parsed AllMoney.
		tv_allMoney.setText("¥"+Totaltlamt);
	}
	/**
	 * 获取待收款
	 */
	private void GetLeftIncme(){
		if (!StringUtil.isSame(userInfo.id, "")) {
			ApiCaller apiCaller = new ApiCaller(new GetLeftIncmeHttpCallBack(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyID", userInfo.companyid);
			textFields.put("memberid", pId);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/GetLeftIncme", 1, textFields);
			apiCaller.call(entity, this);
		}
	}
	/**
	 * 获取待付款
	 */
	private void GetLeftPay(){
		if (!StringUtil.isSame(userInfo.id, "")) {
			ApiCaller apiCaller = new ApiCaller(new GetLeftPayHttpCallBack(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyid", userInfo.companyid);
			textFields.put("supplyid", pId);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/GetLeftPay", 1, textFields);
			apiCaller.call(entity, this);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_head:
			// The photo screen gets imageType as a string. The chosen photos come back through
			// AppContext entries that resumeSet reads on return.
			Intent intent = new Intent(ReportNewAddReceiveActivity.this,RememberAddPhotosActivity.class);
			intent.putExtra("imageType", imageType+"");
			startActivity(intent);
			break;
		case R.id.layout_bottom:
			showHandlerDialog();
			break;
		case R.id.rl_editor:
			// Submit sends the field text as it stands; empty input stops with a toast before any
			// request.
			amt = et_money.getText().toString();
			if (StringUtil.isEmpty(amt)) {
				ToastUtil.showmToast(getApplication(), "请输入金额", 100);
				return;
			}
			// Pay mode builds one ReportDetail per saved item, with Mid 0, leftamt and FreeFlagID
			// copied from the item, and RefBillID parsed from its id.
			if (FLAG == 0) {
				detailJson = null;
				mListPay.clear();
				for (int i = 0; i < savePayList.size(); i++) {
					GetLeftPay pay = savePayList.get(i);
					mListPay.add(new ReportDetail());
					ReportDetail mDetail = mListPay.get(i);
					mDetail.Mid = 0;
					mDetail.leftamt = pay.leftamt;
					//是否收款金额
					if (PayTAG == 0 || PayTAG == 1) {
						// With PayTAG 0 or 1 the amount is the allocated isPaytlamt, e.g. 20 for a
						// partly covered item. With 2, where the last change was a tap that added
						// a row, it is the full leftamt.
						mDetail.Amt = StringUtil.parseDouble(pay.isPaytlamt);
					}else if (PayTAG == 2) {
						mDetail.Amt = StringUtil.parseDouble(pay.leftamt);
					}
					mDetail.RefBillID = StringUtil.parseInt(pay.id);
					/*
					 *  0:占用 1：冲减 2：无
					 */
					mDetail.FreeFlagID = pay.FreeFlagID;
					// Reassigned on each pass with the whole list so far, so after the loop it
					// covers every saved item. With no saved items, detailJson stays null.
					detailJson = JsonUtil.changeArrayDateToJson(mListPay);
				}
				AddPayment();
				 
			}else if (FLAG == 1) {
				detailJson = null;
				mListIncome.clear();
				for (int i = 0; i < saveIncomeList.size(); i++) {
					GetLeftIncme income = saveIncomeList.get(i);
					mListIncome.add(new ReportDetail());
					ReportDetail mDetail = mListIncome.get(i);
					mDetail.Mid = 0;
					mDetail.leftamt = income.leftamt;
					if (IncomeTAG == 0 || IncomeTAG == 1) {
						mDetail.Amt = StringUtil.parseDouble(income.isReceivetlamt);
					}else if (IncomeTAG == 2) {
						mDetail.Amt = StringUtil.parseDouble(income.leftamt);
					}
					mDetail.RefBillID = StringUtil.parseInt(income.id);
					/*
					 *  0:占用 1：冲减 2：无
					 */
					mDetail.FreeFlagID = income.FreeFlagID;
					detailJson = JsonUtil.changeArrayDateToJson(mListIncome);
				}
				AddGathering();
			}
			break;
		}
	}
	/**
	 * 新增收款
	 */
	private void AddGathering(){
		ApiCaller apiCaller = new ApiCaller(new AddGatheringHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", userInfo.token);
		textFields.put("userId", userInfo.id);
		textFields.put("amt", amt);
		textFields.put("customerid", customerid);
		textFields.put("companyid", userInfo.companyid);
		textFields.put("handlername", handlername);
		textFields.put("handlerid", handlerid);
		textFields.put("imgurl", imgurl);
		textFields.put("detail", detailJson);
		RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/AddGathering", 1, textFields);
		apiCaller.call(entity, this);
	}
	/**
	 * Holds a wait dialog for the request. The dialog is created in onRequestPrepared, and both
	 * response handlers dismiss it.
	 */
	class AddGatheringHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;
		public AddGatheringHttpCallback(Context context) {
			super(context);
		}
		@Override
		public void onRequestPrepared() {
			dialog = DialogUtil.createLoadingDialog(ReportNewAddReceiveActivity.this, ReportNewAddReceiveActivity.this.getString(R.string.wait));
			dialog.show();
		}
		@Override
		public void onResponseSuccess(String result) {
			// On success it opens SettlementActivity in receive mode and calls clearActivity3 on
			// the group joined in onCreate. It then sets the alreadyReceive entry and blanks the
			// shared photo entries.
			dialog.dismiss();
			ToastUtil.showmToast(ReportNewAddReceiveActivity.this, "提交成功", 100);
			Intent intent = new Intent(ReportNewAddReceiveActivity.this, SettlementActivity.class);
			intent.putExtra("receive", "receive");
			ReportNewAddReceiveActivity.this.startActivity(intent); 
			AppContext.getInstance().clearActivity3();
			appContext.getInstance().put("alreadyReceive", "alreadyReceive");
			appContext.getInstance().put("urls", "");
			appContext.getInstance().put("localPathUrlsList", "");
		}
		@Override
		public void onResponseFailed(String result) {
			// Failure only toasts, so the screen and its input stay for another submit.
			dialog.dismiss();
			ToastUtil.showmToast(ReportNewAddReceiveActivity.this, "提交失败", 100);
		}
	}
	/**
	 * 新增付款
	 */
	private void AddPayment(){
		ApiCaller apiCaller = new ApiCaller(new AddPaymentHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", userInfo.token);
		textFields.put("userId", userInfo.id);
		textFields.put("amt", amt);
		textFields.put("vendorid", StringUtil.parseInt(pId));
		textFields.put("companyid", userInfo.companyid);
		textFields.put("handlername", handlername);
		textFields.put("handlerid", handlerid);
		textFields.put("imgurl", imgurl);
		textFields.put("detail",  detailJson);
		RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/AddPayment", 1, textFields);
		apiCaller.call(entity, this);
	}
	/**
	 * Same dialog handling as the receipt callback. On success it opens SettlementActivity in pay
	 * mode and sets the alreadyPay entry instead.
	 */
	class AddPaymentHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;
		public AddPaymentHttpCallback(Context context) {
			super(context);
		}
		@Override
		public void onRequestPrepared() {
			dialog = DialogUtil.createLoadingDialog(ReportNewAddReceiveActivity.this, ReportNewAddReceiveActivity.this.getString(R.string.wait));
			dialog.show();
		}
		@Override
		public void onResponseSuccess(String result) {
			dialog.dismiss();
			ToastUtil.showmToast(ReportNewAddReceiveActivity.this, "提交成功", 100);
			Intent intent = new Intent(ReportNewAddReceiveActivity.this, SettlementActivity.class);
			intent.putExtra("pay", "pay");
			ReportNewAddReceiveActivity.this.startActivity(intent); 
			AppContext.getInstance().put("alreadyPay", "alreadyPay");
			AppContext.getInstance().clearActivity3();
			appContext.getInstance().put("urls", "");
			appContext.getInstance().put("localPathUrlsList", "");
			
		}
		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			ToastUtil.showmToast(ReportNewAddReceiveActivity.this, "提交失败", 100);
		}
	}
	/**
	 * Builds a bottom dialog of handlers with a new empty list and adapter each time. It then
	 * starts GetHandlers, which fills listHanler and refreshes the adapter when the response
	 * arrives.
	 */
	private void showHandlerDialog() {
		listHanler= new ArrayList<GetHandler>();
		handlerDialogAdapter = new HandlerDialogAdapter(listHanler, this);
		View view = LayoutInflater.from(this).inflate(R.layout.view_handler_dialog, null);
		ListView lv_hander_dialog = (ListView) view.findViewById(R.id.lv_hander_dialog);
		lv_hander_dialog.setAdapter(handlerDialogAdapter);
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		dialog.show();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The width is taken from the display so the sheet spans the screen.
		lp.width = display.getWidth(); // 设置宽度
		dialog.getWindow().setAttributes(lp);
		//获取经办人
		GetHandlers();
		TextView tv_manage = (TextView) view.findViewById(R.id.tv_manage);
		tv_manage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manage and add links open their screens and close this dialog. Changes made
				// there show the next time the dialog is opened.
				Intent intent = new Intent(ReportNewAddReceiveActivity.this, HandlersManageActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		TextView tv_add= (TextView) view.findViewById(R.id.tv_add);
		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportNewAddReceiveActivity.this, HandlersAddActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		lv_hander_dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Selecting a row replaces the handler sent on submit and the name shown at the
				// bottom.
				handlerid=listHanler.get(position).id;
				handlername=listHanler.get(position).name;
				tv_handerName.setText(handlername);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Clears listHanler and refills it with the parsed handlers; a null or empty parse leaves it
	 * empty. The open dialog's adapter holds this list, so notifyDataSetChanged redraws the
	 * visible dialog.
	 */
	class GetHandlersHttpcallback extends DefaultHttpCallback {
		TextView tv_name;
		public GetHandlersHttpcallback(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			listHanler.clear();
			List<GetHandler> list = JsonUtil.toObjectList(result, GetHandler.class);
			if (list!=null&&list.size()>0) {
				listHanler.addAll(list);
			}
			handlerDialogAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 获取经办人
	 */
	private void GetHandlers(){
		if (!StringUtil.isSame(userInfo.id, "")) {
			ApiCaller apiCaller = new ApiCaller(new GetHandlersHttpcallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyId", userInfo.companyid);
			RequestEntity entity = new RequestEntity("http://api.service.example:10000/CommercialService.asmx/GetHandler", 1, textFields);
			apiCaller.call(entity, this);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		super.checkToken();
		MobclickAgent.onPageStart("ReportNewAddReceiveActivity");
		MobclickAgent.onResume(this);
		resumeSet();
	}
	@Override
	protected void onPause() {
		// Ends the MobclickAgent page started in onResume.
		super.onPause();
		MobclickAgent.onPageEnd("ReportNewAddReceiveActivity");
		MobclickAgent.onPause(this);
	}
	/**
	 * Reads the upload URLs and local paths stored in AppContext and joins the URLs with ';' into
	 * imgurl. It shows the first local photo as a small bitmap, or the default image when there
	 * are no paths. Any exception, such as an entry that is not a list, is swallowed, leaving
	 * imgurl and the image unchanged.
	 */
	private void resumeSet() {
		try {
			List<String> localPathUrlsList = (List<String>) AppContext.getInstance().get("localPathUrlsList");
			urls = (List<String>) appContext.get("urls");
			imgurl = StringUtil.converToUrls(urls, ";");
			if(localPathUrlsList != null&&localPathUrlsList.size()>0){
				Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(0), 100);
				ivHead.setImageBitmap(bm);
				int countSize = localPathUrlsList.size();
				// Three photos show a badge of '3'; a single photo hides the badge.
				if (countSize>1) {
					tv_img_count.setText(countSize+"");
					rl_count.setVisibility(View.VISIBLE);
				}else {
					rl_count.setVisibility(View.GONE);
				}
				
			}else {
				ivHead.setImageResource(R.drawable.p_06);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Replaces mList with the parsed items and redraws the receive rows.
	 */
	class GetLeftIncmeHttpCallBack extends DefaultHttpCallback{
		public GetLeftIncmeHttpCallBack(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			List<GetLeftIncme> list = JsonUtil.toObjectList(result, GetLeftIncme.class);
			mList.clear();
			mList.addAll(list);
			receivetDetailAdapt.notifyDataSetChanged();
		}
		
	}
	/**
	 * Appends the parsed items to mPayList and redraws the pay rows.
	 */
	class GetLeftPayHttpCallBack extends DefaultHttpCallback{
		public GetLeftPayHttpCallBack(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			List<GetLeftPay> list = JsonUtil.toObjectList(result, GetLeftPay.class);
			mPayList.addAll(list);
			payDetailAdapt.notifyDataSetChanged();
		}
		
	}
	/**
	 * onTextChanged shapes the text as a money value, and afterTextChanged clamps it to AllMoney
	 * and reallocates it over the open items. Row taps remove this watcher before setting the
	 * field, so their totals do not trigger a reallocation.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
			// Keeps at most two decimals. '12.345' has three digits after the point, so it is cut
			// at the point's index plus 3 to '12.34', and the cursor moves to the end.
			if (s.toString().contains(".")) {
				if (s.length() - 1 - s.toString().indexOf(".") > 2) {
					s = s.toString().subSequence(0,
							s.toString().indexOf(".") + 3);
					et_money.setText(s);
					et_money.setSelection(s.length());
				} 
			} 
			// A lone '.' becomes '0.' with the cursor after the point.
			if (s.toString().trim().substring(0).equals(".")) {
				s = "0" + s;
				et_money.setText(s);
				et_money.setSelection(2);
			} 
			// A leading 0 must be followed by a point, so '05' is cut back to '0' while '0.5'
			// stays.
			if (s.toString().startsWith("0")&& s.toString().trim().length() > 1) {
				if (!s.toString().substring(1, 2).equals(".")) {
					et_money.setText(s.subSequence(0, 1));
					et_money.setSelection(1);
					return;
				}
			} 
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Setting the clamped text fires this watcher again. For example, with AllMoney 150,
			// typing 200 leaves '150.0' in the field.
			double values = StringUtil.parseDouble(s.toString());
			if (values >AllMoney){
				et_money.setText(AllMoney+"");
			}
			// Any change that reaches this watcher resets both tags to 0, so submit uses the
			// allocated amounts.
			IncomeTAG = 0;
			PayTAG = 0;
			//欲收付金额
			double mMoney = StringUtil.parseDouble(et_money.getText().toString());
			double allitemMoney = 0;
			//新增收款
			if (FLAG == 1) {
				saveIncomeList.clear();
				list.clear();
				savevalue = 0;
				// Walks the items in list order with a running sum. Items wholly inside the amount
				// are taken in full with FreeFlagID '2'. The item where the sum passes the amount
				// gets the remainder, with flagTag as FreeFlagID, and the loop stops. Example:
				// leftamt 100, 50 and 30 with 120 typed gives item 0 all 100, item 1 gets 50 - 150
				// + 120 = 20, savevalue is 20 and list is [0, 1].
				for (int i = 0; i < mList.size(); i++) {
					GetLeftIncme mIncme =mList.get(i);
					double itemMoney = StringUtil.parseDouble(mIncme.leftamt);
					allitemMoney = allitemMoney+itemMoney;
					if (mMoney>allitemMoney) {
						mIncme.isReceivetlamt = mIncme.leftamt+"";
						mIncme.FreeFlagID = "2";
						list.add(i);
						saveIncomeList.add(mList.get(i));
					}else if (mMoney == allitemMoney) {
						mIncme.isReceivetlamt = mIncme.leftamt+"";
						mIncme.FreeFlagID = "2";
						list.add(i);
						saveIncomeList.add(mList.get(i));
						break;
					}else if (mMoney<allitemMoney) {
						// An amount of 0 picks nothing, because the first item already exceeds it.
						if (mMoney!=0) {
							savevalue = itemMoney -allitemMoney+mMoney;
							mIncme.isReceivetlamt = savevalue+"";
							mIncme.FreeFlagID = flagTag+"";
							list.add(i);
							saveIncomeList.add(mList.get(i));
						}
						break;
					}
				}
				// Redraws so getView applies the new list and savevalue to the rows.
				receivetDetailAdapt.notifyDataSetChanged();
			}
			// Pay mode runs the same allocation over mPayList, storing amounts in isPaytlamt and
			// picks in savePayList.
			if (FLAG == 0) {
				savePayList.clear();
				list.clear();
				savevalue = 0;
				for (int i = 0; i < mPayList.size(); i++) {
					GetLeftPay mPay =mPayList.get(i);
					double itemMoney = StringUtil.parseDouble(mPay.leftamt);
					allitemMoney = allitemMoney+itemMoney;
					if (mMoney>allitemMoney) {
						mPay.isPaytlamt = mPay.leftamt;
						mPay.FreeFlagID = "2";
						list.add(i);
						savePayList.add(mPayList.get(i));
					}else if (mMoney == allitemMoney) {
						mPay.isPaytlamt = mPay.leftamt;
						mPay.FreeFlagID = "2";
						list.add(i);
						savePayList.add(mPayList.get(i));
						break;
					}else if (mMoney<allitemMoney) {
						if (mMoney!= 0) {
							savevalue = itemMoney -allitemMoney+mMoney;
							mPay.isPaytlamt = savevalue+"";
							mPay.FreeFlagID = flagTag+"";
							list.add(i);
							savePayList.add(mPayList.get(i));
						}
						break;
					}
				}
				payDetailAdapt.notifyDataSetChanged();
			}
		}
		
	};
	//新增收款adapter
	public class ReportNewAddReceivetDetailAdapt extends BaseAdapter{
		@Override
		public int getCount() { 
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View conView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// A new row inflates its views into a ViewHolder kept as the row's tag, and a recycled
			// row reuses it.
			if (conView == null) {
				viewHolder = new ViewHolder();
				conView = LayoutInflater.from(ReportNewAddReceiveActivity.this).inflate(R.layout.view_new_add_receive_item, null);
				viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
				viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
				viewHolder.tvMoney = (TextView) conView.findViewById(R.id.tv_money);
				viewHolder.ivRceive = (ImageView) conView.findViewById(R.id.iv_rceive);
				viewHolder.cb = (CheckBox) conView.findViewById(R.id.cb);
				viewHolder.rbLeft = (RelativeLayout) conView.findViewById(R.id.rb_left);
				viewHolder.tv_money2 = (TextView) conView.findViewById(R.id.tv_money2);
				viewHolder.lable2 = (TextView) conView.findViewById(R.id.lable2);
				viewHolder.lableSign = (TextView) conView.findViewById(R.id.lableSign);
				conView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) conView.getTag();
			}
			final GetLeftIncme leftIncme = mList.get(position);
			if (leftIncme != null) {
				viewHolder.tvName.setText(leftIncme.accntincomename);
				viewHolder.tvTime.setText(leftIncme.createtime);
				viewHolder.tvMoney.setText(leftIncme.leftamt); 
			}
			final CheckBox cb = viewHolder.cb;
			final TextView tvMoney2 = viewHolder.tv_money2;
			final ImageView ivReceive2 = viewHolder.ivRceive;
			
			// Rows picked by the last allocation are checked. With one pick, a non-zero savevalue
			// means that row is partly covered. It then shows savevalue formatted with '##.##'
			// (20.0 shows '20'), shows the balance icon and takes flagTag as FreeFlagID; otherwise
			// it shows the full leftamt with flag '2'.
			if (list.size() > 0 && list.contains(position)) {
				cb.setChecked(true);
				LogFactory.createLog().i("list中添加"+list.size());
				if (list.size() == 1) {
					if (savevalue != 0) {
						DecimalFormat format=new DecimalFormat("##.##");
						String formatted=format.format(savevalue);
						viewHolder.tv_money2.setText(formatted+"");
						leftIncme.isReceivetlamt = savevalue+"";
						viewHolder.lableSign.setVisibility(View.VISIBLE);
						viewHolder.ivRceive.setVisibility(View.VISIBLE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						if (flagTag == 0) {
							leftIncme.FreeFlagID = "0";
						}else if (flagTag == 1) {
							leftIncme.FreeFlagID = "1";
						}
					}else {
						viewHolder.tv_money2.setText(leftIncme.leftamt+"");
						leftIncme.isReceivetlamt = leftIncme.leftamt+"";
						viewHolder.lableSign.setVisibility(View.VISIBLE);
						viewHolder.ivRceive.setVisibility(View.GONE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						leftIncme.FreeFlagID = "2";
					}
				}else if (list.size() > 1) {
					viewHolder.tv_money2.setText(leftIncme.leftamt+"");
					leftIncme.isReceivetlamt = leftIncme.leftamt+"";
					viewHolder.lableSign.setVisibility(View.VISIBLE);
					if (savevalue != 0 && position == list.size()-1) {
						DecimalFormat format=new DecimalFormat("##.##");
						String formatted=format.format(savevalue);
						viewHolder.tv_money2.setText(formatted+"");
						leftIncme.isReceivetlamt = savevalue+"";
						viewHolder.lableSign.setVisibility(View.VISIBLE);
						viewHolder.ivRceive.setVisibility(View.VISIBLE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						if (flagTag == 0) {
							leftIncme.FreeFlagID = "0";
						}else if (flagTag == 1) {
							leftIncme.FreeFlagID = "1";
						}
					}else {
						viewHolder.ivRceive.setVisibility(View.GONE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						leftIncme.FreeFlagID = "2";
					}
				}
			}else {
				// Rows outside list are cleared: the amount becomes '0', the flag becomes '2' and
				// the labels are hidden.
				cb.setChecked(false);
				viewHolder.tv_money2.setText("");
				leftIncme.isReceivetlamt = "0";
				viewHolder.lableSign.setVisibility(View.GONE);
				viewHolder.ivRceive.setVisibility(View.GONE);
				viewHolder.lable2.setVisibility(View.GONE);
				leftIncme.FreeFlagID = "2";
			}
			final TextView tvLable2 = viewHolder.lable2;
			final TextView lableSign = viewHolder.lableSign;
			viewHolder.rbLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A row tap toggles inclusion without reallocating. The watcher is removed
					// first so setting the field only changes the total, and it is added back at
					// the end.
					et_money.removeTextChangedListener(mTextWatcher);
					if (!cb.isChecked()) {
						cb.setChecked(true);
						tvLable2.setVisibility(View.VISIBLE);
						lableSign.setVisibility(View.VISIBLE);
						// Checking adds the row only if no saved item has the same id. It adds the
						// row's leftamt to the field (120 plus a 30 row gives '150.0') and sets
						// IncomeTAG to 2 so submit uses full leftamt.
						boolean isHasValue = false;
						for (int i = 0; i < saveIncomeList.size(); i++) {
							if (StringUtil.isSame(leftIncme.id, saveIncomeList.get(i).id)) {
								isHasValue = true;
								break;
							}
						}
						if (!isHasValue) {
							IncomeTAG = 2;
							double etMoney = StringUtil.parseDouble(et_money.getText().toString(), 0);
							tvMoney2.setText(leftIncme.leftamt+"");
							leftIncme.isReceivetlamt = leftIncme.leftamt+"";
							etMoney = etMoney+StringUtil.parseDouble(leftIncme.leftamt, 0);
							et_money.setText(etMoney+"");
							saveIncomeList.add(leftIncme);
							LogFactory.createLog().i("点击中添加"+saveIncomeList.size());
						}
					}else {
						// Unchecking removes the saved item with the same id and subtracts the
						// amount shown on the row from the field. It then hides the row's amount
						// and labels and sets IncomeTAG to 1.
						cb.setChecked(false); 
						if (saveIncomeList.size() >0) {
							lableSign.setVisibility(View.GONE);
							for (int i = 0; i < saveIncomeList.size(); i++) {
								IncomeTAG = 1;
								if (StringUtil.isSame(leftIncme.id, saveIncomeList.get(i).id)) {
									saveIncomeList.remove(i);
									double etMoney = StringUtil.parseDouble(et_money.getText().toString(), 0);
									etMoney = etMoney-StringUtil.parseDouble(tvMoney2.getText().toString(), 0);
									et_money.setText(etMoney+"");
									LogFactory.createLog().i("删除"+saveIncomeList.size());
									tvMoney2.setText("");
									ivReceive2.setVisibility(View.GONE);
									tvLable2.setVisibility(View.GONE);
									break;
								}
							}
						}
					}
					et_money.addTextChangedListener(mTextWatcher); 
				}
			});
			final ImageView ivBalance = viewHolder.ivRceive;
			// The balance icon opens a two-choice dialog. The first choice sets flagTag 0 and
			// FreeFlagID '0', the second sets 1 and '1', and each swaps the icon background.
			// flagTag is shared, so the choice also applies to later allocations and redraws.
			viewHolder.ivRceive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View dialogView = LayoutInflater.from(ReportNewAddReceiveActivity.this).inflate(R.layout.dialog_balance, null);
					final Dialog dialog = new Dialog(ReportNewAddReceiveActivity.this, R.style.alertView);
					RelativeLayout rl_receive = (RelativeLayout) dialogView.findViewById(R.id.rl_receive);
					RelativeLayout rl_spend = (RelativeLayout) dialogView.findViewById(R.id.rl_spend);
					dialog.show();
					dialog.setContentView(dialogView);
					dialog.setCanceledOnTouchOutside(true);
					TextView tv_receive = (TextView) dialogView.findViewById(R.id.tv_receive);
					TextView tv_spend = (TextView) dialogView.findViewById(R.id.tv_spend);
					tv_receive.setText("余额做应收");
					tv_spend.setText("余额做减收");
					rl_receive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							flagTag = 0;
							leftIncme.FreeFlagID= "0";
							ivBalance.setBackgroundResource(R.drawable.balance_07);
							dialog.dismiss();
						}
					});
					rl_spend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							leftIncme.FreeFlagID = "1";
							flagTag = 1;
							ivBalance.setBackgroundResource(R.drawable.balances);
							dialog.dismiss();
						}
					});
				}
			});
			return conView;
		}
		class ViewHolder {
			TextView tvName,tvTime,tvMoney,tv_money2,lable2,lableSign;
			CheckBox cb;
			ImageView ivRceive;
			RelativeLayout rbLeft;
		}
		
	}
	//新增付款adapter
	public class ReportNewAddPayDetailAdapt extends BaseAdapter{
		
		@Override
		public int getCount() { 
			return mPayList.size();
		}
		@Override
		public Object getItem(int position) {
			return mPayList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View conView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (conView == null) {
				viewHolder = new ViewHolder();
				conView = LayoutInflater.from(ReportNewAddReceiveActivity.this).inflate(R.layout.view_new_add_receive_item, null);
				viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
				viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
				viewHolder.tvMoney = (TextView) conView.findViewById(R.id.tv_money);
				viewHolder.ivRceive = (ImageView) conView.findViewById(R.id.iv_rceive);
				viewHolder.cb = (CheckBox) conView.findViewById(R.id.cb);
				viewHolder.rbLeft = (RelativeLayout) conView.findViewById(R.id.rb_left);
				viewHolder.tv_money2 = (TextView) conView.findViewById(R.id.tv_money2);
				viewHolder.lable2 = (TextView) conView.findViewById(R.id.lable2);
				viewHolder.lableSign = (TextView) conView.findViewById(R.id.lableSign);
				conView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) conView.getTag();
			}
			final GetLeftPay mPay = mPayList.get(position);
			if (mPay != null) {
				viewHolder.tvName.setText(mPay.products);
				viewHolder.tvTime.setText(mPay.createtime);
				viewHolder.tvMoney.setText(mPay.leftamt); 
			}
			final ImageView ivBlance = viewHolder.ivRceive;
			// Balance choice for a pay row. The first option sets flagTag 0 and FreeFlagID '0',
			// the second sets 1 and '1'.
			viewHolder.ivRceive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View dialogView = LayoutInflater.from(ReportNewAddReceiveActivity.this).inflate(R.layout.dialog_balance, null);
					final Dialog dialog = new Dialog(ReportNewAddReceiveActivity.this, R.style.alertView);
					RelativeLayout rl_receive = (RelativeLayout) dialogView.findViewById(R.id.rl_receive);
					RelativeLayout rl_spend = (RelativeLayout) dialogView.findViewById(R.id.rl_spend);
					dialog.show();
					dialog.setContentView(dialogView);
					dialog.setCanceledOnTouchOutside(true);
					TextView tv_receive = (TextView) dialogView.findViewById(R.id.tv_receive);
					TextView tv_spend = (TextView) dialogView.findViewById(R.id.tv_spend);
					tv_receive.setText("余额做应付");
					tv_spend.setText("余额做减付");
					rl_receive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//0:占用 1：冲减 2：无
							mPay.FreeFlagID= "0";
							flagTag = 0;
							ivBlance.setBackgroundResource(R.drawable.balancea);
							dialog.dismiss();
						}
					});
					rl_spend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPay.FreeFlagID = "1";
							flagTag = 1;
							ivBlance.setBackgroundResource(R.drawable.balanceb);
							dialog.dismiss();
						}
					});
				}
			});
			final CheckBox cb = viewHolder.cb;
			final TextView tvMoney2 = viewHolder.tv_money2;
			final ImageView ivReceive2 = viewHolder.ivRceive;
			
			// Checked state follows list and savevalue as in the receive adapter, e.g. a single
			// partly covered pick of 20 shows '20' with the balance icon.
			if (list.size() > 0 && list.contains(position)) {
				cb.setChecked(true);
				LogFactory.createLog().i("list中添加"+list.size());
				if (list.size() == 1) {
					if (savevalue != 0) {
						DecimalFormat format=new DecimalFormat("##.##");
						String formatted=format.format(savevalue);
						viewHolder.tv_money2.setText(formatted+"");
						mPay.isPaytlamt = savevalue+"";
						viewHolder.lableSign.setVisibility(View.VISIBLE);
						viewHolder.ivRceive.setVisibility(View.VISIBLE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						if (flagTag == 0) {
							mPay.FreeFlagID = "0";
						}else if (flagTag == 1) {
							mPay.FreeFlagID = "1";
						}
					}else {
						viewHolder.tv_money2.setText(mPay.leftamt);
						mPay.isPaytlamt = mPay.leftamt;
						viewHolder.lableSign.setVisibility(View.VISIBLE);
						viewHolder.ivRceive.setVisibility(View.GONE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						mPay.FreeFlagID= "2";
					}
				}else if (list.size() > 1) {
					viewHolder.tv_money2.setText(mPay.leftamt);
					mPay.isPaytlamt = mPay.leftamt;
					viewHolder.lableSign.setVisibility(View.VISIBLE);
					if (savevalue != 0 && position == list.size()-1) {
						DecimalFormat format=new DecimalFormat("##.##");
						String formatted=format.format(savevalue);
						viewHolder.tv_money2.setText(formatted+"");
						mPay.isPaytlamt = savevalue+"";
						viewHolder.lableSign.setVisibility(View.VISIBLE);
						viewHolder.ivRceive.setVisibility(View.VISIBLE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						if (flagTag == 0) {
							mPay.FreeFlagID = "0";
						}else if (flagTag == 1) {
							mPay.FreeFlagID = "1";
						}
					}else {
						viewHolder.ivRceive.setVisibility(View.GONE);
						viewHolder.lable2.setVisibility(View.VISIBLE);
						mPay.FreeFlagID = "2";
					}
				}
			}else {
				cb.setChecked(false);
				viewHolder.tv_money2.setText("");
				mPay.isPaytlamt = "0";
				viewHolder.lableSign.setVisibility(View.GONE);
				viewHolder.ivRceive.setVisibility(View.GONE);
				viewHolder.lable2.setVisibility(View.GONE);
				mPay.FreeFlagID= "2";
			}
			final TextView tvLable2 = viewHolder.lable2;
			final TextView lableSign = viewHolder.lableSign;
			viewHolder.rbLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The watcher is removed while the tap adjusts the field, so toggling a row
					// adds or subtracts its amount without reallocating; PayTAG becomes 2 on check
					// and 1 on uncheck.
					et_money.removeTextChangedListener(mTextWatcher);
					if (!cb.isChecked()) {
						cb.setChecked(true);
						tvLable2.setVisibility(View.VISIBLE);
						lableSign.setVisibility(View.VISIBLE);
						boolean isHasValue = false;
						for (int i = 0; i < savePayList.size(); i++) {
							if (StringUtil.isSame(mPay.id, savePayList.get(i).id)) {
								isHasValue = true;
								break;
							}
						}
						if (!isHasValue) {
							PayTAG = 2;
							double etMoney = StringUtil.parseDouble(et_money.getText().toString(), 0);
							tvMoney2.setText(mPay.leftamt);
							mPay.isPaytlamt = mPay.leftamt;
							etMoney = etMoney+StringUtil.parseDouble(mPay.leftamt, 0);
							et_money.setText(etMoney+"");
							savePayList.add(mPay);
							LogFactory.createLog().i("点击中添加"+list.size());
						}
					}else {
						cb.setChecked(false);
						if (savePayList.size() >0) {
							for (int i = 0; i < savePayList.size(); i++) {
								PayTAG = 1;
								if (StringUtil.isSame(mPay.id, savePayList.get(i).id)) {
									savePayList.remove(i);
									double etMoney = StringUtil.parseDouble(et_money.getText().toString(), 0);
									etMoney = etMoney-StringUtil.parseDouble(tvMoney2.getText().toString(), 0);
									et_money.setText(etMoney+"");
									LogFactory.createLog().i("删除"+savePayList.size());
									tvMoney2.setText("");
									lableSign.setVisibility(View.GONE);
									ivReceive2.setVisibility(View.GONE);
									tvLable2.setVisibility(View.GONE);
									break;
								}
							}
						}
					}
					et_money.addTextChangedListener(mTextWatcher); 
				}
			});
			return conView;
		}
		class ViewHolder {
			TextView tvName,tvTime,tvMoney,tv_money2,lable2,lableSign;
			CheckBox cb;
			ImageView ivRceive;
			RelativeLayout rbLeft;
		}
	}
	
}
