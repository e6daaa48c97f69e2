/*
 * Shows one payment record named by the "itemID" extra, loads it from the server, lets the user
 * edit each line's paid amount and pick a handler, then posts the result back. onCreate calls
 * init, which binds the views, shows the first-load panel and calls getServerData.
 * ServerHttpListener fills the header, the first image and mList, and builds detailJson. Each
 * row's TextWatcher in PayDetailAdapter writes the typed amount into its Detaillist, rebuilds
 * detailJson and sets amt to the sum of all rows. The handler dialog sets handlerid and
 * handlername, so these shared fields hold what UpdatePayment sends.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.HandlerDialogAdapter;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Detaillist;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.GetPaymentInfo;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.account.HandlersAddActivity;
import com.dorratia.merchant.ui.account.HandlersManageActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener; onClick dispatches on the clicked view's id.
 */
public class PayDetailActivity extends BaseActivity implements
		OnClickListener {
	TextView tv_name,tv_time,tv_price,tv_lable,tv_img_count,tv_handerName;
	RelativeLayout rl_img,rl_count;
	ImageView iv_image;
	Login userInfo;
	RelativeLayout rlFirstLoad, rlLoad, rlClick, rl_content;
	/**
	 * Stays null until a load succeeds; UpdatePayment returns early while it is null, so saving
	 * before then sends nothing.
	 */
	GetPaymentInfo mPaymentInfo;
	ListView lv_record;
	/**
	 * Shared by the adapter and every row watcher; entries are changed in place when an amount is
	 * edited.
	 */
	List<Detaillist> mList;
	PayDetailAdapter mAdapter;
	/**
	 * EditFlag and FreeFlagID are overwritten on each getView call with the flags of the row being
	 * bound, then read in that same call.
	 */
	String imageUrlList,EditFlag,FreeFlagID;
	String currentID,handlerid,handlername;
	/**
	 * Serialized form of mList, rebuilt after the load and after every edit, and posted as
	 * "detail" on save.
	 */
	String detailJson;
	/**
	 * amt starts as the server's amount and is replaced by the sum of the row amounts after any
	 * edit; allMoney and itemMoney are scratch values for that sum.
	 */
	double amt,allMoney,itemMoney;
	int pageIndex = 1;
	HandlerDialogAdapter handlerDialogAdapter;
	List<GetHandler> listHanler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_detail);
		Intent intent = getIntent();
		if (intent != null) {
			// currentID stays null if the extra is absent; it is sent as GatheringID on load and
			// as paymentid on save.
			currentID = intent.getStringExtra("itemID");
		}
		init();
	}

	private void init() {
		// A read failure is only logged, and userInfo then stays null.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		// The title bar's right-hand button becomes the save action that calls UpdatePayment.
		RelativeLayout rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
		rl_editor.setVisibility(View.VISIBLE);
		rl_editor.setOnClickListener(this);
		TextView tv_editor = (TextView) findViewById(R.id.tv_editor);
		tv_editor.setText("保存");
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("付款详细");
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_lable = (TextView) findViewById(R.id.tv_lable);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		iv_image.setOnClickListener(this);
		rl_img = (RelativeLayout) findViewById(R.id.rl_img);
		rl_count = (RelativeLayout) findViewById(R.id.rl_count);
		tv_img_count = (TextView) findViewById(R.id.tv_img_count);
		RelativeLayout layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		layout_bottom.setOnClickListener(this);
		tv_handerName = (TextView) findViewById(R.id.tv_handerName);
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) findViewById(R.id.rl_firstLoad);
		// rlLoad is the progress view and rlClick the retry view, both inside the first-load panel
		// that covers rl_content until a response arrives.
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		rlFirstLoad.setVisibility(View.VISIBLE);
		rl_content.setVisibility(View.GONE);
		lv_record = (ListView) findViewById(R.id.lv_record);
		mList = new ArrayList<Detaillist>();
		mAdapter = new PayDetailAdapter();
		lv_record.setAdapter(mAdapter);
		getServerData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			this.finish();
			break;
		case R.id.layout_bottom:
			showHandlerDialog();
			break;
		case R.id.iv_image:
			Intent intent = new Intent(this,ShowAllImageActivity.class);
			intent.putExtra("url", imageUrlList);
			startActivity(intent);
			break;
		// Retry swaps the retry view for progress before refetching, so an offline check in
		// getServerData can swap them back.
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			getServerData();
			break;
		case R.id.rl_editor:
			UpdatePayment();
			break;
		default:
			break;
		}

	}
	/**
	 * When offline, shows the retry view and sends nothing; otherwise posts GatheringID and leaves
	 * the screen update to ServerHttpListener.
	 */
	private void getServerData() {
		if (!ConnectivityUtil.isOnline(this)) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("GatheringID", currentID);
		RequestEntity entity = new RequestEntity(
				"http://api.merchant.example:10000/CommercialService.asmx/GetPaymentInfo",
				1, textFields);
		apiCaller.call(entity, this);
	}

	class ServerHttpListener extends DefaultHttpCallback {
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			tv_lable.setVisibility(View.VISIBLE);
			// The whole response body is parsed as one GetPaymentInfo.
			mPaymentInfo = JsonUtil
					.toObject(result, GetPaymentInfo.class);
			tv_name.setText(mPaymentInfo.suppliername);
			String mAmt = StringUtil.formatFloatNumber(mPaymentInfo.amt);
			tv_price.setText("¥" + mAmt);
			tv_time.setText(mPaymentInfo.createtime);
			amt = StringUtil.parseDouble(mPaymentInfo.amt+"");
			imageUrlList = mPaymentInfo.imgurl;
			handlerid = mPaymentInfo.handlerid+"";
			handlername = mPaymentInfo.handlername;
			// With no handler on the record, the logged-in user becomes the default handler.
			if (StringUtil.isEmpty(handlerid)) {
				handlerid = userInfo.id;
				handlername = userInfo.name;
			}
			tv_handerName.setText(handlername);
			if (StringUtil.isEmpty(imageUrlList)) {
				rl_img.setVisibility(View.GONE);
			} else {
				rl_img.setVisibility(View.VISIBLE);
				// imgurl is a semicolon-separated list: "a.jpg;b.jpg" gives two entries, the count
				// badge shows 2 and only a.jpg loads into iv_image; the whole string goes to
				// ShowAllImageActivity on tap.
				String[] strArray = imageUrlList.split(";");
				if (strArray.length>1) {
					tv_img_count.setText(strArray.length+"");
					rl_count.setVisibility(View.VISIBLE);
				}
				ImageLoader.getInstance().displayImage(strArray[0], iv_image);
			}
			List<Detaillist> list = JsonUtil.toObjectList(
					mPaymentInfo.detaillist, Detaillist.class);
			// Rows are appended to mList, then detailJson is built from the whole list before the
			// adapter redraws.
			if (list.size() > 0) {
				mList.addAll(list);
				detailJson = JsonUtil.changeArrayDateToJson(mList);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onResponseFailed(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
		}

	}

	class UpdatePaymentHttpCallBack extends DefaultHttpCallback {

		public UpdatePaymentHttpCallBack(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			ToastUtil.showmToast(getApplication(), "成功", 100);
		}
	}

	/**
	 * Posts token, user id, payment id, the current total amt, detailJson and the chosen handler.
	 */
	private void UpdatePayment() {
		if (mPaymentInfo == null) {
			return;
		}
		ApiCaller apiCaller = new ApiCaller(
				new UpdatePaymentHttpCallBack(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", userInfo.token);
		textFields.put("userId", userInfo.id);
		textFields.put("paymentid", currentID);
		textFields.put("amt", amt);
		textFields.put("detail", detailJson);
		textFields.put("handlerid", handlerid);
		textFields.put("handlername", handlername);
		RequestEntity entity = new RequestEntity(
				"http://api.merchant.example:10000/CommercialService.asmx/UpdatePaymentHandler",
				1, textFields);
		apiCaller.call(entity, this);
	}
	private void showHandlerDialog() {
		// Each opening builds a new list and adapter, so the GetHandlers response fills the
		// instance made here.
		listHanler = new ArrayList<GetHandler>();
		handlerDialogAdapter = new HandlerDialogAdapter(listHanler, this);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View view = layoutInflater.inflate(R.layout.view_handler_dialog, null);
		ListView lv_hander_dialog = (ListView) view
				.findViewById(R.id.lv_hander_dialog);
		lv_hander_dialog.setAdapter(handlerDialogAdapter);
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle); // 添加动画
		// The dialog is shown before its content and width are set; its width is then the full
		// display width and it sits at the bottom.
		dialog.show();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高
		android.view.WindowManager.LayoutParams lp = dialog.getWindow()
				.getAttributes(); // 获取对话框当前的参数值
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);
		// Called after the adapter is attached so the response's notifyDataSetChanged redraws this
		// dialog's list.
		GetHandlers();
		TextView tv_manage = (TextView) view.findViewById(R.id.tv_manage);
		tv_manage.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(PayDetailActivity.this,
						HandlersManageActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		TextView tv_add = (TextView) view.findViewById(R.id.tv_add);
		tv_add.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(PayDetailActivity.this,
						HandlersAddActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		// Choosing a handler only updates the fields and label; it is sent on the next save.
		lv_hander_dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				handlerid = listHanler.get(position).id;
				handlername = listHanler.get(position).name;
				tv_handerName.setText(handlername);
				dialog.dismiss();
			}
		});
	}
	/**
	 * The request goes out only when the user id differs from the empty string; otherwise the
	 * dialog list stays empty.
	 */
	private void GetHandlers() {
		if(!StringUtil.isSame(userInfo.id, "")){
			ApiCaller apiCaller = new ApiCaller(
					new GetHandlersHttpcallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyId", userInfo.companyid);
			RequestEntity entity = new RequestEntity(
					"http://api.merchant.example:10000/CommercialService.asmx/GetHandler",
					1, textFields);
			apiCaller.call(entity, this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Token check from BaseActivity runs on every resume, not only on creation.
		super.checkToken();
		// Page tracking starts here and ends in onPause, so the two calls stay paired.
		MobclickAgent.onPageStart("PayDetailActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PayDetailActivity");
		MobclickAgent.onPause(this);
	}

	class GetHandlersHttpcallback extends DefaultHttpCallback {
		TextView tv_name;

		public GetHandlersHttpcallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// The list is cleared first and the adapter notified even when the result is null or
			// empty, so the dialog never shows stale handlers.
			listHanler.clear();
				List<GetHandler> list = JsonUtil.toObjectList(result,
						GetHandler.class);
				if (list != null && list.size() > 0) {
					listHanler.addAll(list);

				}
				handlerDialogAdapter.notifyDataSetChanged();
		}
	}
	public class PayDetailAdapter extends BaseAdapter {
		/**
		 * Hold values of the row currently being bound; they are overwritten on each getView call.
		 */
		double billMoney,amts;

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
		public View getView(int position, View converView, ViewGroup parent) {

			Viewholder viewholder = null;
			if (converView == null) {
				viewholder = new Viewholder();
				converView = LayoutInflater.from(PayDetailActivity.this).inflate(
						R.layout.view_pay_detail_item, null);
				viewholder.rl_balance = (RelativeLayout) converView
						.findViewById(R.id.rl_balance);
				viewholder.tv_name = (TextView) converView
						.findViewById(R.id.tv_name);
				viewholder.iv_balance = (ImageView) converView
						.findViewById(R.id.iv_balance);
				viewholder.et_price = (EditText) converView
						.findViewById(R.id.et_price);
				viewholder.et_total_price = (TextView) converView
						.findViewById(R.id.et_total_price);
				viewholder.et_remain_price = (TextView) converView
						.findViewById(R.id.et_remain_price);
				viewholder.rl_yu = (RelativeLayout) converView
						.findViewById(R.id.rl_yu);
				converView.setTag(viewholder);
			} else {
				viewholder = (Viewholder) converView.getTag();
			}
			// A recycled view still carries the previous row's watcher; removing it before setText
			// keeps that setText from writing this row's text into the old row's Detaillist.
			if (viewholder.watcher != null) {
				viewholder.et_price.removeTextChangedListener(viewholder.watcher);
			}
			final Detaillist mDetaillist = mList.get(position);
			if (mDetaillist != null) {
				viewholder.tv_name.setText(mDetaillist.Name);
				viewholder.et_price.setText(mDetaillist.Amt+"");
				String mLeftAmtAgo = StringUtil.formatFloatNumber(mDetaillist.LeftAmtAgo);
				viewholder.et_total_price.setText(mLeftAmtAgo);
				amts = mDetaillist.Amt;
				FreeFlagID = mDetaillist.FreeFlagID;
				EditFlag = mDetaillist.EditFlag;
			}
			// The remaining field shows LeftAmtAgo minus Amt at bind time, e.g. 100 and 30 show
			// 70.0; edits do not update it until the row is rebound.
			billMoney = mDetaillist.LeftAmtAgo;
			// Captured per row so each watcher caps against its own bill, not the shared
			// billMoney.
			final double rowBill = billMoney;
			viewholder.et_remain_price.setText((billMoney-amts)+"");
			// FreeFlagID "0" and "1" show the balance areas with different icons and "2" hides
			// both; any other value leaves the recycled view's visibility as it was.
			if (StringUtil.isSame(FreeFlagID, "0")) {
				viewholder.iv_balance
						.setBackgroundResource(R.drawable.balance_07);
				viewholder.rl_balance.setVisibility(View.VISIBLE);
				viewholder.rl_yu.setVisibility(View.VISIBLE);
			} else if (StringUtil.isSame(FreeFlagID, "1")) {
				viewholder.iv_balance.setBackgroundResource(R.drawable.balances);
				viewholder.rl_balance.setVisibility(View.VISIBLE);
				viewholder.rl_yu.setVisibility(View.VISIBLE);
			} else if (StringUtil.isSame(FreeFlagID, "2")) {
				viewholder.rl_balance.setVisibility(View.GONE);
				viewholder.rl_yu.setVisibility(View.GONE);
			}
			// EditFlag "0" locks the amount field and "1" unlocks it; other values keep the
			// recycled view's state.
			if (StringUtil.isSame(EditFlag, "0")) {
				viewholder.et_price.setEnabled(false);
			} else if (StringUtil.isSame(EditFlag, "1")) {
				viewholder.et_price.setEnabled(true);
			}
			final Viewholder viewholder1 = viewholder;
			viewholder.watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					allMoney = 0;
					itemMoney = 0;
					String str = s.toString();
					double unPay = StringUtil.parseDouble(str);
					// the paid amount may not exceed the outstanding bill
					if (unPay > rowBill) {
						unPay = rowBill;
						// This setText re-enters the watcher with the capped text, which no longer
						// exceeds rowBill, so it stops there: with a bill of 50, typing 80 turns
						// the field into 50.0.
						viewholder1.et_price.setText(unPay + "");
					}
					mDetaillist.Amt = unPay;
					detailJson = JsonUtil.changeArrayDateToJson(mList);
					// The total comes from every row: 30 and 20.5 give ¥50.5, and amt takes that
					// sum so the save sends it instead of the server's amount.
					for (int i = 0; i < mList.size(); i++) {
						Detaillist mDetaillist = mList.get(i);
						itemMoney = StringUtil.parseDouble(mDetaillist.Amt + "");
						allMoney += itemMoney;
					}
					tv_price.setText("¥"+allMoney);
					
					amt = allMoney;
				}
			};
			viewholder.et_price.addTextChangedListener(viewholder.watcher);
			return converView;
		}

		/**
		 * Keeps the row's watcher so getView can detach it before rebinding the view.
		 */
		class Viewholder {
			RelativeLayout rl_balance, rl_yu;
			TextView tv_name, et_total_price, et_remain_price;
			ImageView iv_balance;
			EditText et_price;
			TextWatcher watcher;

		}
	}
}
