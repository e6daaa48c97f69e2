/*
 * Hosts a bottom bar of radio buttons and swaps the matching page fragment into the rl_content
 * container when one is clicked. On view creation it reads the saved Login from shared
 * preferences, checks the account button and shows the account page. The message, procurement,
 * customer and report tabs open only when the stored user id differs from the empty string;
 * otherwise the bar falls back to the account button, a toast is shown and LoginActivity is
 * started. Both the report tab and ToReport reset five AppContext entries before showing the
 * report page. Analytics page events are paired in onResume and onPause.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

public class MainFragment extends Fragment implements View.OnClickListener {
	RadioButton rb_account, rb_report;
	FragmentManager fm;
	AccountIndexFragment accountIndexFragment;
	/**
	 * Page fragments are created lazily on first visit and then kept, so later clicks reuse the
	 * same instance and its state.
	 */
	ReportIndexFragment pReportIndexFragment = null;
	MessagetIndexFragment messagetIndexFragment = null;
	ProcurementIndexFragment procurementIndexFragment = null;// 进货提醒首页
	CustomerIndexFragment customerIndexFragment = null;// 客户管理
	/**
	 * Assigned only in initViews, so every login gate in onClick checks the value read when the
	 * view was created.
	 */
	Login userInfo;
	MainActivity mainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is kept only when it is a MainActivity; any other host leaves mainActivity
		// null.
		if (activity instanceof MainActivity) {
			mainActivity = (MainActivity) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main, null);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		// A failed preference read is logged and leaves userInfo as it was, which is null on first
		// creation.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					getActivity());
			userInfo = (Login) preferencesUtils
					.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_option);
		rb_account = (RadioButton) view.findViewById(R.id.rb_account);
		RadioButton rb_message = (RadioButton) view
				.findViewById(R.id.rb_message);
		rb_message.setOnClickListener(this);
		RadioButton rb_procurement = (RadioButton) view
				.findViewById(R.id.rb_procurement);
		RadioButton rb_customer = (RadioButton) view.findViewById(R.id.rb_customer);
		rb_report = (RadioButton) view.findViewById(R.id.rb_report);
		rb_account.setOnClickListener(this);
		rb_procurement.setOnClickListener(this);
		rb_customer.setOnClickListener(this);
		rb_report.setOnClickListener(this);
		// check() changes the selection without firing the click listeners, so the account page is
		// installed explicitly just below.
		radioGroup.check(R.id.rb_account);
		// The activity-level manager is used, so pages replace each other in rl_content of this
		// layout through the same manager as this fragment.
		fm = getFragmentManager();
		accountIndexFragment = new AccountIndexFragment();
		fm.beginTransaction().replace(R.id.rl_content, accountIndexFragment)
				.commit();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.rb_account:
			// Transactions are committed only while this fragment is attached; otherwise the click
			// changes the radio state but not the content.
			if (isAdded()) {
				fm.beginTransaction()
						.replace(R.id.rl_content, accountIndexFragment)
						.commit();
			}
			break;
		case R.id.rb_message:
			// 点击消息是登陆后才能点
			if (!StringUtil.isSame(userInfo.id, "")) {
				// Created once and reused, so switching away and back keeps the same message page
				// instance.
				if (null == messagetIndexFragment) {
					messagetIndexFragment = new MessagetIndexFragment();
				}
				if (isAdded()){
					
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.rl_content, messagetIndexFragment);
					ft.commit();
				}
			} else {
				((RadioButton) v).setChecked(false);
				// The clicked button is unchecked and the account button rechecked, while the
				// content area is left showing whatever page it had.
				rb_account.setChecked(true);
				ToastUtil.showmToast(getActivity(),
						"您还未登录，请先登录 !", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rb_procurement:
			// 点击进货提醒是登录后才能用
			if (!StringUtil.isSame(userInfo.id, "")) {
				if (isAdded()) {
					if (null == procurementIndexFragment) {
						procurementIndexFragment = new ProcurementIndexFragment();
					}
					fm.beginTransaction()
							.replace(R.id.rl_content,
									procurementIndexFragment).commit();
				}
			} else {
				((RadioButton) v).setChecked(false);
				rb_account.setChecked(true);
				ToastUtil.showmToast(getActivity(),
						"您还未登录，请先登录 !", 100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.rb_customer:
				// 点击客户管理是登录后才能用
				if (!StringUtil.isSame(userInfo.id, "")) {
					if (isAdded()) {
						if (null == customerIndexFragment) {
							customerIndexFragment = new CustomerIndexFragment();
						}
						fm.beginTransaction()
								.replace(R.id.rl_content,
										customerIndexFragment).commit();
					}
				} else {
					((RadioButton) v).setChecked(false);
					rb_account.setChecked(true);
					ToastUtil.showmToast(getActivity(),
							"您还未登录，请先登录 !", 100);
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}

				break;
		case R.id.rb_report:
			// 点击报表是登录后才能用

			if (!StringUtil.isSame(userInfo.id, ""))

			{
				if (isAdded()) {
					// Five shared AppContext entries are reset to empty strings before the report
					// page loads, the same reset ToReport performs.
					AppContext.getInstance().put("dayleftinamt", "");
					AppContext.getInstance().put("monthleftinamt", "");
					AppContext.getInstance().put("yearleftinamt", "");

					AppContext.getInstance().put("mReceiveAccntMenu", "");
					AppContext.getInstance().put("mPayAccntMenu", "");

					if (null == pReportIndexFragment) {
						pReportIndexFragment = new ReportIndexFragment();
					}
					// The page committed here is a new ReportIndexFragment without arguments, not
					// the cached pReportIndexFragment.
					fm.beginTransaction()
							.replace(R.id.rl_content, new ReportIndexFragment())
							.commit();
				}
			} else {
				((RadioButton) v).setChecked(false);
				rb_account.setChecked(true);
				ToastUtil.showmToast(getActivity(), "您还未登录，请先登录 !",
						100);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	// 跳报表
	public void ToReport(String timStr) {
		// setChecked moves the bar to the report button without running onClick, so the reset and
		// transaction are repeated here.
		rb_report.setChecked(true);
		AppContext.getInstance().put("dayleftinamt", "");
		AppContext.getInstance().put("monthleftinamt", "");
		AppContext.getInstance().put("yearleftinamt", "");

		AppContext.getInstance().put("mReceiveAccntMenu", "");
		AppContext.getInstance().put("mPayAccntMenu", "");

		// setArguments is not allowed on a fragment that is already added, so when the report page
		// is showing a fresh instance is made before the time argument is attached.
		if (null == pReportIndexFragment || pReportIndexFragment.isAdded()) {
			pReportIndexFragment = new ReportIndexFragment();
		}
		Bundle mExtras = new Bundle();
		// The caller's time string travels to the report page under the "time" key.
		mExtras.putString("time", timStr);
		pReportIndexFragment.setArguments(mExtras);
		fm.beginTransaction().replace(R.id.rl_content, pReportIndexFragment)
				.commit();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Start and end events for "MainScreen" are paired across onResume and onPause so the
		// analytics agent can measure time on this screen.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

}
