/*
 * Builds one bookkeeping entry and posts it as AddIncome or AddAccPay. The pickers for type,
 * party, settlement and handler each open a bottom dialog through openDialog, bind a list with
 * setList and refill it with load; the matching ListHttpCallback reply fills that shared list and
 * redraws it. Item rows typed into the pop dialog go to products or works and are redrawn by
 * showItems. Handler additions and uploaded photos come back from other screens through AppContext
 * keys that onResume reads, and save gathers every field into one request.
 */
package com.dorratia.merchant.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.CustomerAddDiaologAdapter;
import com.dorratia.merchant.adapter.HandlerDialogAdapter;
import com.dorratia.merchant.adapter.ManageAddDialogAdapt1;
import com.dorratia.merchant.adapter.ManageAddDialogAdapt2;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.image.util.PictureUtil;
import com.dorratia.merchant.model.GetAccType;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.GetIncomeInfoList;
import com.dorratia.merchant.model.GetMemberCarLicence;
import com.dorratia.merchant.model.GetSupplierBillDetail;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.model.TestBean;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记账: records an income from a customer (AddIncome) or a spending to a supplier (AddAccPay).
 * From QPYOrderDetailActivity (extra "qpy") it books that supplier bill as a spending: extras "dno",
 * "tlamt", "supplierName", "supplierid", and the bill lines in AppContext "QPYList".
 */
public class RememberAcountActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Indexed by paymentsid, where 0 is cash and 1 is on account; save sends the index itself as
	 * paymentsid.
	 */
	static final String[] PAYMENTS = { "现金", "挂账" };
	Login userInfo;
	/**
	 * True for an income entry; it decides which method save calls, which party list loads and
	 * whether the work-item box shows.
	 */
	boolean income;
	/**
	 * kind only tracks the dialog's highlighted column; income changes only when a type is picked
	 * from lv_list2, so closing the dialog after switching columns leaves the entry as it was.
	 */
	int kind;// 类型对话框左栏: 0 收入, 1 支出
	int paymentsid = 1;// 默认挂账
	/**
	 * Values chosen for save; partyId and partyName hold a customer for income or a supplier for
	 * spending, and refbillcode is set only when a QPY bill is booked.
	 */
	String typeid, typename, partyId, partyName, refbillcode, handlerid, handlername, imgurl;
	TextView tv_income_type, tv_custom, tv_pay_type, tv_handerName, tv_img_count;
	EditText et_money, et_price, et_note;
	ImageView iv_photo;
	LinearLayout llayout1, llayout2;
	Dialog dialog;
	View dialogView;
	/**
	 * The last adapter given to setList; load and ListHttpCallback notify it, so its rows update
	 * only while its dialog is the one shown.
	 */
	BaseAdapter listAdapter;// 当前对话框的列表
	ManageAddDialogAdapt1 kindAdapter;
	/**
	 * itemTarget points at products or works and tells bn_ok which list the typed item joins.
	 */
	List<GetIncomeInfoList> products = new ArrayList<GetIncomeInfoList>(), works = new ArrayList<GetIncomeInfoList>(), itemTarget;
	List<GetAccType> types = new ArrayList<GetAccType>();
	List<GetMemberCarLicence> parties = new ArrayList<GetMemberCarLicence>();
	List<GetHandler> handlers = new ArrayList<GetHandler>();
	Map<Integer, ListHttpCallback> latestCalls = new HashMap<Integer, ListHttpCallback>();// 每个列表最近一次的请求

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remember_income);
		// 图片和新增经手人由后面的页面经 AppContext 带回，先清掉上一次的
		for (String key : new String[] { "urls", "localPathUrlsList", "fromTag" }) {
			AppContext.getInstance().removeKey(key);
		}
		init();
	}

	/**
	 * Reads the logged-in user and wires every clickable row, with 挂账 as the default settlement,
	 * then presets income or spending from the intent and fetches types so a default type can be
	 * picked.
	 */
	@SuppressWarnings("unchecked")
	private void init() {
		try {
			userInfo = (Login) new PreferencesUtils(this).getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("记账");
		findViewById(R.id.rl_editor).setVisibility(View.VISIBLE);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("保存");
		for (int id : new int[] { R.id.rl_back, R.id.rl_editor, R.id.rl_income_type, R.id.rl_custom,
				R.id.rl_settlement, R.id.layout_bottom, R.id.rl_add, R.id.rl_add2, R.id.rl_photos }) {
			findViewById(id).setOnClickListener(this);
		}
		tv_income_type = (TextView) findViewById(R.id.tv_income_type);
		tv_custom = (TextView) findViewById(R.id.tv_custom);
		tv_pay_type = (TextView) findViewById(R.id.tv_pay_type);
		tv_handerName = (TextView) findViewById(R.id.tv_handerName);
		tv_img_count = (TextView) findViewById(R.id.tv_img_count);
		et_money = (EditText) findViewById(R.id.et_money);
		et_price = (EditText) findViewById(R.id.et_price);
		et_note = (EditText) findViewById(R.id.et_note);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		llayout1 = (LinearLayout) findViewById(R.id.llayout1);
		llayout2 = (LinearLayout) findViewById(R.id.llayout2);
		// The handler defaults to the logged-in user until another is chosen or added.
		handlerid = userInfo.id;
		handlername = userInfo.name;
		tv_handerName.setText(handlername);
		setPayments(paymentsid);
		Intent intent = getIntent();
		// Only a QPY bill carries the qpy extra, so its absence means income; income is assigned
		// before setIncome, so that call clears no party and only sets the hint and the work-item
		// box.
		income = intent.getStringExtra("qpy") == null;
		setIncome(income);
		if (!income) {
			refbillcode = intent.getStringExtra("dno");
			partyId = intent.getStringExtra("supplierid");
			partyName = intent.getStringExtra("supplierName");
			tv_custom.setText(partyName);
			et_money.setText(intent.getStringExtra("tlamt"));
			// Each bill line becomes a product row whose amount addItem truncates to whole units;
			// a missing QPYList leaves products empty.
			List<GetSupplierBillDetail> lines = (List<GetSupplierBillDetail>) AppContext.getInstance().get("QPYList");
			if (lines != null) {
				for (GetSupplierBillDetail line : lines) {
					addItem(products, line.prodname, line.tlamt);
				}
			}
			showItems();
		}
		// The first types request uses the kind the dialog would open with, and its reply picks
		// 维修收入 or 采购支出 as the default while no type is set.
		kind = income ? 0 : 1;
		// typeid is sent as 1 - kind, so income (kind 0) asks for type 1 and spending for type 0,
		// the same coding as the TAG extra for TypeAddActivity.
		load("GetAccType", types, R.id.lv_list2, "typeid", 1 - kind);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_editor:
			save();
			break;
		case R.id.rl_income_type:// 收入/支出及类型
			openDialog(R.layout.view_income_manage_dialog);
			kind = income ? 0 : 1;
			// Two placeholder beans give the left column its two rows: position 0 is income and 1
			// is spending.
			kindAdapter = new ManageAddDialogAdapt1(Arrays.asList(new TestBean(), new TestBean()), this);
			kindAdapter.selectPosition(kind);
			setList(R.id.lv_list, kindAdapter);
			// lv_list2 is bound last so listAdapter is the types adapter that load and its reply
			// refresh.
			setList(R.id.lv_list2, new ManageAddDialogAdapt2(types, this));
			load("GetAccType", types, R.id.lv_list2, "typeid", 1 - kind);
			break;
		case R.id.rl_type:// 类型管理
			startActivity(new Intent(this, TypeManageActivity.class));
			dialog.dismiss();
			break;
		case R.id.rl_add_type:// 类型添加，TAG "0" 为支出
			startActivity(new Intent(this, TypeAddActivity.class).putExtra("TAG", kind == 0 ? "1" : "0"));
			dialog.dismiss();
			break;
		case R.id.rl_custom:// 客户或供应商
			openDialog(R.layout.view_customer_dialog);
			setList(R.id.lv_dialog_customer, new CustomerAddDiaologAdapter(parties, this));
			// Adding a new customer is offered only for income; suppliers get no add button here.
			dialogView.findViewById(R.id.rl_add_custom).setVisibility(income ? View.VISIBLE : View.GONE);
			// Asks for a single page of up to 1000 entries with an empty key, so parties past the
			// first 1000 are not listed.
			load(income ? "GetMemberByKey" : "GetSupplierList", parties, R.id.lv_dialog_customer,
					"key", "", "type", 0, "pageSize", 1000, "pageIndex", 1);
			break;
		case R.id.rl_add_custom:
			startActivity(new Intent(this, CustomAddActivity.class));
			dialog.dismiss();
			break;
		case R.id.rl_settlement:// 结算方式
			openDialog(R.layout.income_settlement_dialog);
			break;
		case R.id.rl_cash:
		case R.id.rl_guazhang:
			// rl_cash maps to index 0 and rl_guazhang to 1 in PAYMENTS.
			setPayments(v.getId() == R.id.rl_cash ? 0 : 1);
			dialog.dismiss();
			break;
		case R.id.layout_bottom:// 经手人
			openDialog(R.layout.view_handler_dialog);
			setList(R.id.lv_hander_dialog, new HandlerDialogAdapter(handlers, this));
			load("GetHandler", handlers, R.id.lv_hander_dialog);
			break;
		case R.id.tv_manage:
			startActivity(new Intent(this, HandlersManageActivity.class));
			dialog.dismiss();
			break;
		case R.id.tv_add:
			startActivity(new Intent(this, HandlersAddActivity.class));
			dialog.dismiss();
			break;
		case R.id.rl_add:// 配件
		case R.id.rl_add2:// 工时
			// Records which list bn_ok adds to, since both item kinds share one pop dialog.
			itemTarget = v.getId() == R.id.rl_add ? products : works;
			openDialog(R.layout.pop_remember_account);
			EditText etName = (EditText) dialogView.findViewById(R.id.et_name);
			etName.setHint(itemTarget == products ? "配件名称" : "工时名称");
			break;
		case R.id.bn_ok:
			EditText etItem = (EditText) dialogView.findViewById(R.id.et_name);
			EditText etAmt = (EditText) dialogView.findViewById(R.id.et_money);
			// Only the name is required; the amount goes to addItem as typed.
			if (StringUtil.isEmpty(etItem.getText().toString())) {
				ToastUtil.showmToast(this, "请输入名称", 100);
				return;
			}
			addItem(itemTarget, etItem.getText().toString(), etAmt.getText().toString());
			showItems();
			dialog.dismiss();
			break;
		case R.id.img_del:
			// The delete icon's tag is the item set in showItems; remove is tried on both lists
			// because the tag does not record which list the row came from.
			products.remove(v.getTag());
			works.remove(v.getTag());
			showItems();
			break;
		case R.id.rl_photos:
			startActivity(new Intent(this, RememberAddPhotosActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// lv_list returns early, keeping the dialog open while the type column reloads; every
		// other list commits its choice and falls through to dismiss.
		switch (parent.getId()) {
		case R.id.lv_list:
			// Switching the column reloads types for that kind but leaves income unchanged.
			kind = position;
			kindAdapter.selectPosition(position);
			kindAdapter.notifyDataSetChanged();
			load("GetAccType", types, R.id.lv_list2, "typeid", 1 - kind);
			return;
		case R.id.lv_list2:
			// setIncome runs before setType so the label's 收入/支出 prefix follows the committed
			// kind, and a change of kind clears the party chosen for the other kind.
			setIncome(kind == 0);
			setType(types.get(position));
			break;
		case R.id.lv_dialog_customer:
			GetMemberCarLicence party = parties.get(position);
			partyId = party.id;
			partyName = party.name;
			tv_custom.setText(partyName);
			if (!StringUtil.isEmpty(party.paymentsid)) {// 客户默认的结算方式
				// A parsed 0 selects cash and any other number selects 挂账, which keeps the index
				// inside PAYMENTS.
				setPayments(StringUtil.parseInt(party.paymentsid) == 0 ? 0 : 1);
			}
			break;
		case R.id.lv_hander_dialog:
			handlerid = handlers.get(position).id;
			handlername = handlers.get(position).name;
			tv_handerName.setText(handlername);
			break;
		}
		dialog.dismiss();
	}

	/** Shows the layout as a full-width bottom dialog whose clickable views report to onClick. */
	private void openDialog(int layout) {
		dialogView = LayoutInflater.from(this).inflate(layout, null);
		// Only ids present in the inflated layout get the listener, so one id list serves every
		// dialog layout.
		for (int id : new int[] { R.id.rl_type, R.id.rl_add_type, R.id.rl_add_custom, R.id.rl_cash, R.id.rl_guazhang,
				R.id.tv_manage, R.id.tv_add, R.id.bn_ok }) {
			View v = dialogView.findViewById(id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		// dialog and dialogView are replaced on each open; onClick, setList and the dismiss calls
		// always act on the latest ones.
		dialog = new Dialog(this, R.style.alertView);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setWindowAnimations(R.style.mystyle);
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
	}

	private void setList(int listId, BaseAdapter adapter) {
		ListView lv = (ListView) dialogView.findViewById(listId);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		listAdapter = adapter;
	}

	/** Empties list and asks the service for it again, with the company and the given name/value pairs. */
	private void load(String method, List<?> list, int listId, Object... pairs) {
		// Clearing and notifying before the request hides stale rows while the reply is awaited.
		list.clear();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("companyid", userInfo.companyid);
		// pairs alternates name then value and must have an even length; for example ("typeid", 1)
		// adds typeid=1 next to companyid.
		for (int i = 0; i < pairs.length; i += 2) {
			textFields.put((String) pairs[i], pairs[i + 1]);
		}
		ListHttpCallback callback = new ListHttpCallback(this, listId);
		// Registering this callback as the newest for listId makes any earlier reply for that
		// list, still pending, discard itself.
		latestCalls.put(listId, callback);
		call(method, textFields, callback);
	}

	private void call(String method, Map<String, Object> textFields, DefaultHttpCallback callback) {
		new ApiCaller(callback).call(new RequestEntity(
				"http://api.service.example:10000/CommercialService.asmx/" + method, 1, textFields), this);
	}

	/** A change between income and spending drops the customer or supplier chosen for the other. */
	private void setIncome(boolean in) {
		if (in != income) {
			partyId = partyName = null;
			tv_custom.setText(null);
		}
		income = in;
		tv_custom.setHint(in ? "选择客户" : "选择供应商");
		findViewById(R.id.layout2).setVisibility(in ? View.VISIBLE : View.GONE);// 支出无工时
	}

	/**
	 * Stores the type for save and labels it with the current income flag, so income must already
	 * be set.
	 */
	private void setType(GetAccType type) {
		typeid = type.id;
		typename = type.name;
		tv_income_type.setText((income ? "收入 " : "支出 ") + typename);
	}

	/**
	 * id indexes PAYMENTS, so only 0 or 1 is valid.
	 */
	private void setPayments(int id) {
		paymentsid = id;
		tv_pay_type.setText(PAYMENTS[id]);
	}

	/** Amt is an int in the service's item rows, so the fraction is dropped. */
	private void addItem(List<GetIncomeInfoList> list, String name, String amt) {
		GetIncomeInfoList item = new GetIncomeInfoList();
		item.Name = name;
		// For example "12.8" becomes 12 and "-3.7" becomes -3, since the cast truncates toward
		// zero.
		item.Amt = (int) StringUtil.parseDouble(amt);
		list.add(item);
	}

	/**
	 * Rebuilds both boxes from scratch: llayout1 from products and llayout2 from works, one row
	 * per item with its amount after ¥ and a delete icon tagged with the item.
	 */
	private void showItems() {
		for (LinearLayout box : new LinearLayout[] { llayout1, llayout2 }) {
			box.removeAllViews();
			for (GetIncomeInfoList item : box == llayout1 ? products : works) {
				View row = LayoutInflater.from(this).inflate(R.layout.view_remember_income_pop_item, box, false);
				TextView tvName = (TextView) row.findViewById(R.id.tv_name);
				tvName.setText(item.Name);
				TextView tvMoney = (TextView) row.findViewById(R.id.tv_money);
				tvMoney.setText("¥" + item.Amt);
				View del = row.findViewById(R.id.img_del);
				del.setTag(item);
				del.setOnClickListener(this);
				box.addView(row);
			}
		}
	}

	/**
	 * Checks the amount, then the type, then connectivity, and stops with a toast at the first
	 * failure; only after all three pass is the request built.
	 */
	private void save() {
		String amt = et_money.getText().toString();
		if (StringUtil.isEmpty(amt)) {
			ToastUtil.showmToast(this, "请输入金额", 100);
			return;
		}
		if (typeid == null) {
			ToastUtil.showmToast(this, "请选择类型", 100);
			return;
		}
		if (!ConnectivityUtil.isOnline(this)) {
			ToastUtil.showmToast(this, getString(R.string.isOnline), 1);
			return;
		}
		String paid = et_price.getText().toString();
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", userInfo.token);
		textFields.put("userId", userInfo.id);
		textFields.put("companyid", userInfo.companyid);
		textFields.put("tlamt", amt);
		// 未填实付时：现金为全额，挂账为 0
		textFields.put("paidamt", StringUtil.isEmpty(paid) ? (paymentsid == 0 ? amt : "0") : paid);
		textFields.put("typeid", typeid);
		textFields.put("typename", typename);
		textFields.put("paymentsid", paymentsid);
		textFields.put("paymentsname", PAYMENTS[paymentsid]);
		// Products are sent for both kinds and works only for income, which matches the work-item
		// box that setIncome hides for spending.
		textFields.put("productlist", JsonUtil.changeArrayDateToJson(products));
		textFields.put("remarks", et_note.getText().toString());
		// imgurl is the ;-joined upload list that onResume sets, or null when there are no photos.
		textFields.put("imgurl", imgurl);
		textFields.put("handlerid", handlerid);
		textFields.put("handlername", handlername);
		if (income) {
			textFields.put("memberid", partyId);
			textFields.put("membername", partyName);
			textFields.put("workinglist", JsonUtil.changeArrayDateToJson(works));
		} else {
			textFields.put("supplyid", partyId);
			textFields.put("supplyname", partyName);
			textFields.put("refbillcode", refbillcode);// 汽配云单号，IsExistUpload 据此判断已同步
		}
		call(income ? "AddIncome" : "AddAccPay", textFields, new SaveHttpCallback(this));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onResume() {
		super.onResume();
		super.checkToken();
		MobclickAgent.onPageStart("RememberAcountActivity");
		MobclickAgent.onResume(this);
		AppContext app = AppContext.getInstance();
		if (StringUtil.isSame((String) app.get("fromTag"), "hander")) {// 刚添加的经手人
			handlerid = (String) app.get("AddhanderID");
			handlername = (String) app.get("AddHanderName");
			tv_handerName.setText(handlername);
			// Removing fromTag stops a later resume from applying the same handler again.
			app.removeKey("fromTag");
		}
		Object urls = app.get("urls");
		Object paths = app.get("localPathUrlsList");
		// The uploaded urls are joined by ; into imgurl; RecordDetailActivity later splits on the
		// same separator.
		imgurl = urls instanceof List ? StringUtil.converToUrls((List<String>) urls, ";") : null;
		List<String> local = paths instanceof List ? (List<String>) paths : new ArrayList<String>();
		// The thumbnail shows the first local photo and the count covers all local paths, showing
		// 0张 when there are none.
		iv_photo.setImageBitmap(local.isEmpty() ? null : PictureUtil.getSmallBitmap(local.get(0), 100));
		tv_img_count.setText(local.size() + "张");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RememberAcountActivity");
		MobclickAgent.onPause(this);
	}

	/** Fills the list of listId: types, customers or suppliers, or handlers. */
	class ListHttpCallback extends DefaultHttpCallback {
		int listId;

		public ListHttpCallback(Context context, int listId) {
			super(context);
			this.listId = listId;
		}

		@Override
		public void onResponseSuccess(String result) {
			if (latestCalls.get(listId) != this) {// 已被更新的请求取代
				return;
			}
			if (listId == R.id.lv_list2) {
				types.addAll(JsonUtil.toObjectList(result, GetAccType.class));
				// Only the first matching built-in name is applied, and only while no type is
				// chosen, because setType sets typeid.
				for (GetAccType type : types) {// 默认内置类型
					if (typeid == null && StringUtil.isSame(type.name, income ? "维修收入" : "采购支出")) {
						setType(type);
					}
				}
			} else if (listId == R.id.lv_hander_dialog) {
				handlers.addAll(JsonUtil.toObjectList(result, GetHandler.class));
			} else if (income) {
				parties.addAll(JsonUtil.toObjectList(result, GetMemberCarLicence.class));
			} else {
				// Suppliers are mapped into GetMemberCarLicence, with the link mobile in
				// carlicence, so CustomerAddDiaologAdapter and onItemClick handle both party kinds
				// alike.
				for (SupplierList supplier : JsonUtil.toObjectList(result, SupplierList.class)) {
					GetMemberCarLicence party = new GetMemberCarLicence();
					party.id = supplier.id;
					party.name = supplier.suppliername;
					party.carlicence = supplier.linkmobile;
					parties.add(party);
				}
			}
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows a wait dialog while the save is in flight; success clears the photo keys and closes
	 * the screen, and failure keeps it open for another try.
	 */
	class SaveHttpCallback extends DefaultHttpCallback {
		Dialog loadDialog;

		public SaveHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			loadDialog = DialogUtil.createLoadingDialog(RememberAcountActivity.this, getString(R.string.wait));
			if (loadDialog != null) {
				loadDialog.show();
			}
		}

		@Override
		public void onResponseSuccess(String result) {
			if (loadDialog != null) {
				loadDialog.dismiss();
			}
			ToastUtil.showmToast(RememberAcountActivity.this, "保存成功", 100);
			// Clearing these keys stops the next 记账 from starting with this entry's photos.
			AppContext.getInstance().removeKey("urls");
			AppContext.getInstance().removeKey("localPathUrlsList");
			finish();
		}

		@Override
		public void onResponseFailed(String result) {
			if (loadDialog != null) {
				loadDialog.dismiss();
			}
			ToastUtil.showmToast(RememberAcountActivity.this, "保存失败", 100);
		}
	}
}
