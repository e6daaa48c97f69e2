/*
 * Shows the merchant bookkeeping home screen: totals for receivables and payables,
 * today/month/year income and expense, an unread-message badge, and a list of recent send-order
 * entries. onCreateView inflates the layout, and init binds the views and fires two independent
 * async requests, GetIndexTotal and GetSendorder, whose callbacks fill mIndexTotal and mList on
 * success. A Handler/Runnable pair auto-scrolls the list every four seconds; onResume starts it
 * and onPause stops it. onResume also re-runs either request once when a flag in AppContext has
 * been set, then clears that flag. Click handlers send the user to report, bookkeeping, helper or
 * message screens when userInfo.id is not "", and to LoginActivity otherwise.
 */
package com.dorratia.merchant.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.AccountIndexAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetIndexTotal;
import com.dorratia.merchant.model.GetSendOrder;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.account.LittleHelperActivity;
import com.dorratia.merchant.ui.account.RememberAcountActivity;
import com.dorratia.merchant.ui.mine.MessageActivity;
import com.dorratia.merchant.ui.report.ReportReceivableDetailActivity;
import com.dorratia.merchant.ui.report.ReportRewrdDetailActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记账首页
 * 
 */
public class AccountIndexFragment extends Fragment implements View.OnClickListener {
	View view;
	/**
	 * 当前用户的信息
	 */
	Login userInfo;

	/**
	 * 点击更多图标要显示menu的界面
	 */
	MainActivity mainActivity;
	/**
	 * listview显示出每天的各种类型的列表
	 */
	ListView lv_index;

	/**
	 * 列表的适配器
	 */
	AccountIndexAdapter mAdapter;
	/**
	 * 存放每天各种类型的列表的数据的list
	 */
	List<GetSendOrder> mList;
	/**
	 * general 接口返回界面的数据
	 */
	GetIndexTotal mIndexTotal;
	/**
	 * 应收应付，预收预付显示的textview
	 */
	TextView tv_price1;
	/**
	 * 应收应付，预收预付显示的textview
	 */
	TextView tv_price2;
	/**
	 * 尚未领取时，没有数据时显示的界面，listview不显示
	 */
	ImageView ivGrab;

	/**
	 * 请求失败时显示的图片，listview不显示
	 */
	ImageView iv_che;

	/**
	 * 今日收入
	 */
	TextView tv_receive_price;
	/**
	 * 今日支出
	 */
	TextView tv_pay_price;
	/**
	 * 本月收入
	 */
	TextView tv_receive_price2;
	/**
	 * 本月支出
	 */
	TextView tv_pay_price2;
	/**
	 * 本年收入
	 */
	TextView tv_receive_price3;
	/**
	 * 本年支出
	 */
	TextView tv_pay_price3;
	/**
	 * Calendar date captured at the end of init; month is 1-based, and these values build the date
	 * extras for the today/month/year reports.
	 */
	int year;
	int month;
	int day;
	int position;

	/**
	 * 点击未读消息的跳转到未读消息界面按钮
	 */
	RelativeLayout rl_message;
	/**
	 * 条数的提示
	 */
	RelativeLayout rlMsgIndicate;
	/**
	 * 消息的个数
	 */
	TextView tvCountUnMessage;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mainActivity stays null when the host is another Activity, so the rl_mine click only
		// opens the menu under MainActivity.
		if (activity instanceof MainActivity) {
			mainActivity = (MainActivity) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root layout params are not applied against
		// the container.
		view = inflater.inflate(R.layout.fragment_account_index, null);
		init();

		// Only builds the Handler and Runnable; nothing runs until onResume posts the Runnable.
		setTime();
		return view;
	}

	/**
	 * 设置listview四秒一踢
	 */
	int index = 0;
	/**
	 * Created on the main thread inside setTime, so handleMessage runs on the UI thread and may
	 * touch lv_index.
	 */
	Handler handler;
	Runnable runnable;

	private void setTime() {
		handler = new Handler() {
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what carries the target list position; the item settles 4 px below the top,
				// and the scroll takes 1000 ms.
				lv_index.smoothScrollToPositionFromTop(msg.what, 4, 1000);
			};
		};
		runnable = new Runnable() {

			@Override
			public void run() {

				LogFactory.createLog().i("index-->" + index + "-->size"
						+ mList.size());

				// Once the last row is visible, index wraps to 0. With 10 items and position 9
				// visible, message 0 scrolls back to the top and index becomes 1 for the next
				// tick.
				int lastPosition = lv_index.getLastVisiblePosition();
				if (lastPosition == mList.size() - 1) {
					index = 0;

				}
				// Scrolling goes through the Handler's message, and index is advanced after
				// sending, so each tick targets the next row.
				handler.sendEmptyMessage(index);
				index++;
				// Re-posts itself to form a 4000 ms loop; removeCallbacks in onPause is the only
				// thing that ends it.
				handler.postDelayed(this, 4000);

			}

		};

	}

	private void init() {

		// Must run first, because GetIndexTotalServer and getSendOrder below read userInfo.
		getUserInfo();

		rl_message = (RelativeLayout) view.findViewById(R.id.rl_message);

		rlMsgIndicate = (RelativeLayout) view
				.findViewById(R.id.rl_msg_indicate);// 有多少未读的消息
		tvCountUnMessage = (TextView) view.findViewById(R.id.tv_count_message);// 未读条数
		rlMsgIndicate = (RelativeLayout) view
				.findViewById(R.id.rl_msg_indicate);// 有多少未读的消息
		tvCountUnMessage = (TextView) view.findViewById(R.id.tv_count_message);// 未读条数
		// The badge stays hidden until GetIndexTotal returns a non-zero unreadcount.
		rlMsgIndicate.setVisibility(View.GONE);
		rl_message.setOnClickListener(this);

		ivGrab = (ImageView) view.findViewById(R.id.iv_image);
		ImageView iv_remember = (ImageView) view
				.findViewById(R.id.iv_remember);
		iv_remember.setOnClickListener(this);
		ImageView iv_magic = (ImageView) view.findViewById(R.id.iv_magic);
		iv_magic.setOnClickListener(this);
		iv_che = (ImageView) view.findViewById(R.id.iv_che);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("汽修通商户版");
		RelativeLayout rlBack = (RelativeLayout) view
				.findViewById(R.id.rl_back);
		RelativeLayout rlMine = (RelativeLayout) view
				.findViewById(R.id.rl_mine);
		rlBack.setVisibility(View.GONE);
		rlMine.setVisibility(View.VISIBLE);
		rlMine.setOnClickListener(this);

		tv_price1 = (TextView) view.findViewById(R.id.tv_price1);
		tv_price2 = (TextView) view.findViewById(R.id.tv_price2);

		tv_receive_price = (TextView) view.findViewById(R.id.tv_receive_price);
		tv_pay_price = (TextView) view.findViewById(R.id.tv_pay_price);
		tv_receive_price2 = (TextView) view.findViewById(R.id.tv_receive_price2);
		tv_pay_price2 = (TextView) view.findViewById(R.id.tv_pay_price2);
		tv_receive_price3 = (TextView) view.findViewById(R.id.tv_receive_price3);
		tv_pay_price3 = (TextView) view.findViewById(R.id.tv_pay_price3);
		// 首页上的近期财务数据
		GetIndexTotalServer();

		// mList and mAdapter are created before getSendOrder, so the async callback always has a
		// list to fill.
		lv_index = (ListView) view.findViewById(R.id.lv_index);
		mList = new ArrayList<GetSendOrder>();
		mAdapter = new AccountIndexAdapter(getActivity(), mList);
		lv_index.setAdapter(mAdapter);

		// 获取首页选项的数据
		getSendOrder();

		RelativeLayout rl_income = (RelativeLayout) view
				.findViewById(R.id.rl_income);
		RelativeLayout rl_pay = (RelativeLayout) view.findViewById(R.id.rl_pay);
		RelativeLayout rl_today = (RelativeLayout) view
				.findViewById(R.id.rl_today);
		RelativeLayout rl_month = (RelativeLayout) view
				.findViewById(R.id.rl_month);
		RelativeLayout rl_year = (RelativeLayout) view
				.findViewById(R.id.rl_year);
		rl_income.setOnClickListener(this);
		rl_pay.setOnClickListener(this);
		rl_today.setOnClickListener(this);
		rl_month.setOnClickListener(this);
		rl_year.setOnClickListener(this);

		// 获取当前年月日
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1. For a month index of 2, month is 3, and the
		// month report gets year-3-1 and year-3 with no zero padding.
		day = cal.get(Calendar.DATE);
		month = cal.get(Calendar.MONTH) + 1;
		year = cal.get(Calendar.YEAR);
	}

	/**
	 * 获取当前用户的信息
	 */
	private void getUserInfo() {
		// Any exception while reading the stored Login is only logged, which leaves userInfo null.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					getActivity());
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
	}

	/**
	 * 进入每天近期的列表 初始化为第一页
	 */
	int pageIndex = 1;

	/**
	 * Requests the recent send-order list for the company; nothing is sent when userInfo is null.
	 */
	private void getSendOrder() {

		if (userInfo != null) {
			ApiCaller apiCaller = new ApiCaller(new GetSendorderHttpListener(
					getActivity()));

			Map<String, Object> textFields = new HashMap<String, Object>();
			// The start time comes from CommonUtil.getBeforeTime, and an empty end time is sent.
			textFields.put("starttime", CommonUtil.getBeforeTime());
			textFields.put("endtime", "");
			textFields.put("ycbuserid", 0);
			textFields.put("companyid", userInfo.companyid);
			// A single page of up to 500 rows is requested; pageIndex is never changed here, so it
			// stays 1.
			textFields.put("pageSize", 500);
			textFields.put("pageIndex", pageIndex);
			LogFactory.createLog().i(textFields);
			RequestEntity entity = new RequestEntity(
					"http://www.qixiutong.example:10000/CommercialService.asmx/GetSendorder",
					1, textFields);
			// Asynchronous: the list is filled later in GetSendorderHttpListener, not when this
			// returns.
			apiCaller.call(entity, getActivity());
		}
	}

	/**
	 * 获取发单列表的数据
	 * 
	 * 
	 */
	class GetSendorderHttpListener extends DefaultHttpCallback {

		public GetSendorderHttpListener(Context context) {
			super(context);

		}

		@Override
		public void onResponseSuccess(String result) {
			lv_index.setVisibility(View.VISIBLE);
			iv_che.setVisibility(View.GONE);
			// On the first page the old rows are dropped, so a reload replaces the list instead of
			// appending duplicates.
			if (pageIndex == 1) {
				mList.clear();
			}
			ivGrab.setVisibility(View.GONE);
			lv_index.setVisibility(View.VISIBLE);

			LogFactory.createLog().i(result);
			List<GetSendOrder> list = JsonUtil.toObjectList(result,
					GetSendOrder.class);
			// Adds the parsed rows and refreshes the adapter; the auto-scroll Runnable reads
			// mList.size for its wrap point.
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// Any failure swaps the list for the error image iv_che and empties mList.
			lv_index.setVisibility(View.GONE);
			iv_che.setVisibility(View.VISIBLE);
			String state = JsonUtil.getJsonValueByKey(result, "state");
			JsonUtil.getJsonValueByKey(result, "table");
			mList.clear();
			// A state of "-1" marks the no-data case: the list becomes invisible and the grab
			// placeholder image is shown instead of the error image.
			if (mList.size() == 0 && StringUtil.isSame(state, "-1")) {
				lv_index.setVisibility(View.INVISIBLE);
				ivGrab.setVisibility(View.VISIBLE);
				ivGrab.setImageResource(R.drawable.grab_singleindex);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each navigation case checks login the same way, by testing userInfo.id against "", before
	 * starting its target Activity.
	 */
	public void onClick(View arg0) {
		switch (arg0.getId()) {

		case R.id.rl_income:
			if (!StringUtil.isSame(userInfo.id, "")) {
				Intent incomeIntent = new Intent(getActivity(),
						ReportReceivableDetailActivity.class);
				// position 1 opens the receivable (income) detail; rl_pay sends 2 for the payable
				// side.
				incomeIntent.putExtra("position", 1);
				startActivity(incomeIntent);
			} else {
				ToastUtil.showmToast(getActivity(), "您还未登录，请先登录", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.rl_pay:
			if (!StringUtil.isSame(userInfo.id, "")) {
				Intent payIntent = new Intent(getActivity(),
						ReportReceivableDetailActivity.class);
				payIntent.putExtra("position", 2);
				startActivity(payIntent);
			} else {
				ToastUtil.showmToast(getActivity(), "您还未登录，请先登录", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.iv_remember:
			if (!StringUtil.isSame(userInfo.id, "")) {
				Intent rememberIntent = new Intent(getActivity(),
						RememberAcountActivity.class);
				startActivity(rememberIntent);
			} else {
				ToastUtil.showmToast(getActivity(), "您还未登录，请先登录", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.iv_magic:
			if (!StringUtil.isSame(userInfo.id, "")) {
				Intent littleIntent = new Intent(getActivity(),
						LittleHelperActivity.class);
				startActivity(littleIntent);
			} else {
				ToastUtil.showmToast(getActivity(), "您还未登录，请先登录", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}

			break;
		// Logged in with totals not loaded yet: the click does nothing, which avoids a login
		// prompt for a user who is already logged in.
		case R.id.rl_today:
			if (!StringUtil.isSame(userInfo.id, "")
					&& StringUtil.isEmpty(mIndexTotal)) {
				break;
			}
			if (!StringUtil.isSame(userInfo.id, "")
					&& !StringUtil.isEmpty(mIndexTotal)) {
				Intent toDayIntent = new Intent(getActivity(),
						ReportRewrdDetailActivity.class);
				toDayIntent.putExtra("type", 1);
				// datett and datename are both the full year-month-day, and today's in/out amounts
				// are taken from mIndexTotal.
				toDayIntent.putExtra("datett", year + "-" + month + "-" + day);
				toDayIntent.putExtra("datename", year + "-" + month + "-" + day);
				toDayIntent.putExtra("payamt", mIndexTotal.outtodayamt);
				toDayIntent.putExtra("gatamt", mIndexTotal.intodayamt);
				startActivity(toDayIntent);

			} else {
				ToastUtil.showmToast(getActivity(), "您还未登录，请先登录", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.rl_month:
			// Exceptions in this case are logged and swallowed, so a failed click does not crash
			// the fragment.
			try {
				if (!StringUtil.isSame(userInfo.id, "")
						&& StringUtil.isEmpty(mIndexTotal)) {
					break;
				}
				if (!StringUtil.isSame(userInfo.id, "")
						&& !StringUtil.isEmpty(mIndexTotal)) {
					Intent monthIntent = new Intent(getActivity(),
							ReportRewrdDetailActivity.class);
					// type 3 means the month report, starting from day 1 of the current month.
					monthIntent.putExtra("type", 3);
					monthIntent.putExtra("datett", year + "-" + month + "-"
							+ "1");
					monthIntent.putExtra("datename", year + "-" + month);
					monthIntent.putExtra("payamt", mIndexTotal.outmonthamt);
					monthIntent.putExtra("gatamt", mIndexTotal.inmonthamt);
					startActivity(monthIntent);

				} else {
					if (getActivity() != null) {
						ToastUtil.showmToast(getActivity(), "您还未登录，请先登录",
								100);
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(intent);
					}

				}
			} catch (Exception e) {
				LogFactory.createLog().e(e);
			}

			break;
		case R.id.rl_year:
			try {
				// Exceptions thrown anywhere in this branch are caught and logged by the
				// surrounding try.
				if (!StringUtil.isSame(userInfo.id, "")) {
					Intent yearIntent = new Intent(getActivity(),
							ReportRewrdDetailActivity.class);
					yearIntent.putExtra("type", 4);
					// The year report starts on January 1, and its display name is the year alone.
					yearIntent.putExtra("datett", year + "-1-1");
					yearIntent.putExtra("datename", "" + year);
					yearIntent.putExtra("payamt", mIndexTotal.outyearamt);
					yearIntent.putExtra("gatamt", mIndexTotal.inyearamt);
					startActivity(yearIntent);

				} else {
					ToastUtil.showmToast(getActivity(), "您还未登录，请先登录", 100);
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
				}
			} catch (Exception e) {
				LogFactory.createLog().e(e);
			}

			break;

		case R.id.rl_mine:
			if (mainActivity != null) {
				mainActivity.showMenu();
			}
			break;
		case R.id.rl_message:// 查看消息
			if (!StringUtil.isSame(userInfo.id, "")) {
				Intent intent = new Intent(getActivity(), MessageActivity.class);
				startActivity(intent);

			} else {
				ToastUtil.showmToast(getActivity(), "您还未登录，请先登录 ", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获得首页上应收应付，近期的财务数据
	 */
	private void GetIndexTotalServer() {
		// Requires both uid and companyid to be non-empty; otherwise the totals are never
		// requested and mIndexTotal stays null.
		if (!StringUtil.isEmpty(userInfo.uid)
				&& !StringUtil.isEmpty(userInfo.companyid)) {
			ApiCaller apiCaller = new ApiCaller(new GetIndexTotalHttpcallBack(
					getActivity()));

			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyid", userInfo.companyid);
			textFields.put("uid", userInfo.uid);

			RequestEntity entity = new RequestEntity(
					"http://www.qixiutong.example:10000/CommercialService.asmx/GetIndexTotal",
					1, textFields);
			apiCaller.call(entity, getActivity());
		}
	}

	/**
	 * 请求general服务器得到首页上应收应付，近期的财务数据
	 * 
	 * 
	 */
	class GetIndexTotalHttpcallBack extends DefaultHttpCallback {

		public GetIndexTotalHttpcallBack(Context context) {
			super(context);

		}

		@Override
		public void onResponseSuccess(String result) {
			// mIndexTotal is also read by the rl_today, rl_month and rl_year clicks, so those stay
			// inert or guarded until this has run.
			mIndexTotal = JsonUtil.toObject(result, GetIndexTotal.class);
			tv_price1.setText("¥" + mIndexTotal.inleftamt);
			tv_price2.setText("¥" + mIndexTotal.outleftamt);

			tv_receive_price.setText("¥" + mIndexTotal.intodayamt);
			tv_pay_price.setText("¥" + mIndexTotal.outtodayamt);
			tv_receive_price2.setText("¥" + mIndexTotal.inmonthamt);
			tv_pay_price2.setText("¥" + mIndexTotal.outmonthamt);
			tv_receive_price3.setText("¥" + mIndexTotal.inyearamt);
			tv_pay_price3.setText("¥" + mIndexTotal.outyearamt);

			// The badge shows only for a count that is non-empty and not "0"; for "3" it becomes
			// visible with text 3, and for "0" it is hidden.
			if (!StringUtil.isEmpty(mIndexTotal.unreadcount)
					&& !StringUtil.isSame("0", mIndexTotal.unreadcount)) {
				rlMsgIndicate.setVisibility(View.VISIBLE);
				tvCountUnMessage.setText(mIndexTotal.unreadcount);

			} else {

				rlMsgIndicate.setVisibility(View.GONE);

			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// setTime has already run in onCreateView, so the auto-scroll normally starts 4000 ms
		// after every resume.
		if (runnable != null && handler != null) {
			handler.postDelayed(runnable, 4000);
		}
		MobclickAgent.onPageStart("MainScreen");
		// These AppContext entries act as one-shot refresh flags. Any non-empty value triggers a
		// reload, and the value is then reset to "" so the next resume skips it.
		Object setGrab = AppContext.getInstance().get("setGrab");
		String isAlreadReady = (String) AppContext.getInstance().get(
				"alreadyReday");
		if (!StringUtil.isEmpty(setGrab)) {
			// Reloads the send-order list; since pageIndex is 1, the success callback replaces the
			// old rows.
			getSendOrder();
			AppContext.getInstance().put("setGrab", "");
		}
		if (!StringUtil.isEmpty(isAlreadReady)) {
			// Refetches the totals and the unread count.
			GetIndexTotalServer();
			AppContext.getInstance().put("alreadyReday", "");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
		// Drops any pending run of the Runnable, which stops the four-second loop while the
		// fragment is not visible.
		if (runnable != null && handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

}
