/*
 * Shows a report screen whose tab row (day, week, month, year) swaps a child ReportFragment, given
 * a "time" argument, into one container and slides an indicator bar under the row. A header button
 * opens a popup list with three sections (account entries from a string array, and receivable and
 * payable entries loaded from the server and cached in the shared AppContext). currentBn records
 * the open section and decides both the request's typeid and which activity a list tap opens.
 * mlist is the single list behind the popup adapter, so every section fills it in place and then
 * notifies the adapter. Page start and end are reported to the analytics agent in onResume and
 * onPause.
 */
package com.dorratia.merchant.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.FragmentReportHeadAdapt;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.AccntMenu;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.report.ReportFragment;
import com.dorratia.merchant.ui.report.ReportReceivableActivity;
import com.dorratia.merchant.ui.report.ReportReceivableDetailActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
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

/**
 * 报表
 *
 */
public class ReportIndexFragment extends Fragment implements View.OnClickListener {
	 TextView tvDay,tvWeek,tvMonth,tvYear;
	 ImageView ivIndicate;
	 PopupWindow mPw;
	 FragmentManager fragmentManager;
	 ReportFragment dayReportFragment,yeaReportFragment,monthReportFragment;
	 int bmpW;
	 Login userInfo;
	 FragmentReportHeadAdapt fragmentReportHeadAdapt;
	 String Tag;
	 /**
	  * Slot the indicator currently rests in, as a multiple of bmpW; onPageSelected reads it as
	  * the animation's start and updates it only after building an animation.
	  */
	 private int currIndex=0;//当前页卡编号
	 /**
	  * Open popup section: 0 account, 1 receivable, 2 payable; getAccntMenu and the item click
	  * handler both branch on it.
	  */
	 private int currentBn = 0;
	 /**
	  * Backing list of the popup adapter; the sections replace its contents instead of giving the
	  * adapter a new list.
	  */
	 List<AccntMenu> mlist = new ArrayList<AccntMenu>();
	 /**
	  * Account entries, rebuilt from the indexReport string array each time the popup opens.
	  */
	 List<AccntMenu> mAccntMenus =  new ArrayList<AccntMenu>();
	 /**
	  * Payable and receivable caches, also stored in AppContext so they survive a new popup or
	  * fragment.
	  */
	 List<AccntMenu> mPayAccntMenu =  new ArrayList<AccntMenu>();
	 List<AccntMenu> mReceiveAccntMenu =  new ArrayList<AccntMenu>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report_index, null);
		init(view);
		return view;
	}
	/**
	 * Reads the saved login first; if that throws, the error is only logged and userInfo stays
	 * null.
	 */
	private void init(View view) {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(
					getActivity());
			userInfo = (Login) preferencesUtils
					.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		
		tvDay=(TextView) view.findViewById(R.id.tv_day);
		tvWeek=(TextView) view.findViewById(R.id.tv_week);
		tvMonth=(TextView) view.findViewById(R.id.tv_month);
		tvYear=(TextView) view.findViewById(R.id.tv_year);

		RelativeLayout rlAdd = (RelativeLayout) view.findViewById(R.id.rl_add);
		rlAdd.setOnClickListener(this);
		tvDay.setOnClickListener(this);
		tvWeek.setOnClickListener(this);
		tvMonth.setOnClickListener(this);
		tvYear.setOnClickListener(this);
	
		ivIndicate=(ImageView) view.findViewById(R.id.iv_indicate);
		// Must run before any onPageSelected call, because the animation distances are multiples
		// of the bmpW set here.
		InitImageView();
		// Defaults to "day" when there are no arguments; a "week" argument moves neither indicator
		// nor colors, but is still passed on to the child below.
		String datStr="day";
		Bundle indexBundle;
		indexBundle=getArguments();
		if (indexBundle!=null) {
			datStr=indexBundle.getString("time");
			if (StringUtil.isSame("day", datStr)) {
				onPageSelected(0);
				changeFontColor(0);
			}else if (StringUtil.isSame("week", datStr)) {
				
			}else if (StringUtil.isSame("month", datStr)) {
				// Month and year sit in indicator slots 1 and 2 while their text tabs are 2 and 3,
				// the same mapping onClick uses.
				onPageSelected(1);
				changeFontColor(2);
			}else if (StringUtil.isSame("year", datStr)) {
				onPageSelected(2);
				changeFontColor(3);
			}
		}
		
		// The child fragment manager keeps the report inside this fragment's fragment_layout
		// container.
		fragmentManager = getChildFragmentManager();  
	    ReportFragment dayReportFragment = new ReportFragment();
        Bundle bundle = new Bundle();
        bundle.putString("time",datStr);
        dayReportFragment.setArguments(bundle);
	    fragmentManager.beginTransaction().replace(R.id.fragment_layout, dayReportFragment).commit();
	}
	
	/**
	 * 初始化指示器
	 */
	private void InitImageView() {
		// The indicator is a bar one third of the screen wide and 3dp high; for a 1080px screen
		// bmpW is 360.
		int screenW = CommonUtil.getScreenWidth(getActivity());
		int height = CommonUtil.dip2px(getActivity(), 3.0F);
		bmpW = screenW / 3;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				screenW / 3, height);
		ivIndicate.setLayoutParams(layoutParams);
	}
	/**
	 * Animates the indicator from slot currIndex to slot position, each slot being bmpW wide. With
	 * bmpW 360, going from 0 to 2 translates from 0 to 720. If position equals currIndex, no case
	 * matches, so nothing moves and currIndex is kept; the same happens for a position outside 0
	 * to 3.
	 */
	public void onPageSelected(int position) {
		Animation animation = null;
		int one = bmpW; // 单个水平平移的距离
		int two = one * 2;
		int three = one * 3;
		switch (position) {
		case 0:
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, 0, 0, 0);
			}
			break;
		case 1:
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, one, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, one, 0, 0);
			}
			break;
		case 2:
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, two, 0, 0);
			}
			break;
		case 3:
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, three, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, three, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, three, 0, 0);
			}
			break;
		}
		// Offsets are measured from the bar's laid-out spot at slot 0, so the start value must be
		// the previous slot's offset; setFillAfter keeps the bar at the end offset, since its
		// layout never changes.
		if (animation != null) {
			currIndex = position;
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivIndicate.startAnimation(animation);
		}
	}
	@Override
	public void onClick(View v) {
		// Day, month and year reuse a fragment created on first click and kept in a field, while
		// week builds a new one each time; every transaction replaces whatever is in the
		// container.
		switch (v.getId()) {
		case R.id.rl_add:
            showPopuWindow(v);
			break;
		//当前日报
		case R.id.tv_day:
			onPageSelected(0);
			changeFontColor(0);
			// Skips the transaction when the fragment is not attached to its activity.
			if (isAdded()) {
				if (dayReportFragment==null) {
					dayReportFragment=new ReportFragment();
					Bundle bundle = new Bundle();
					bundle.putString("time","day");
					dayReportFragment.setArguments(bundle);
			    }
			    fragmentManager.beginTransaction().replace(R.id.fragment_layout, dayReportFragment).commit();
			}
			
			break;
			//当前周报
		case R.id.tv_week:
			onPageSelected(1);
			changeFontColor(1);
			ReportFragment	weekReportFragment=new ReportFragment();
			Bundle bundle = new Bundle();
			bundle.putString("time","week");
			weekReportFragment	.setArguments(bundle);
		    fragmentManager.beginTransaction().replace(R.id.fragment_layout, weekReportFragment).commit();
			break;
		case R.id.tv_month:
			changeFontColor(2);
			onPageSelected(1);
			if (isAdded()) {
				if (monthReportFragment==null) {
					monthReportFragment=new ReportFragment();
					Bundle bundleMonth = new Bundle();
					bundleMonth.putString("time","month");
					monthReportFragment.setArguments(bundleMonth);
			    }
			    fragmentManager.beginTransaction().replace(R.id.fragment_layout, monthReportFragment).commit();
			}
			
			break;
		case R.id.tv_year:
			changeFontColor(3);
			onPageSelected(2);
			if (isAdded()) {
				if (yeaReportFragment==null) {
					yeaReportFragment=new ReportFragment();
					Bundle bundleYea = new Bundle();
					bundleYea.putString("time","year");
					yeaReportFragment.setArguments(bundleYea);
			    }
			    fragmentManager.beginTransaction().replace(R.id.fragment_layout, yeaReportFragment).commit();
			}
		
			break;

		default:
			break;
		}
	}
	
	/**
	 * Colors the tab i (0 day, 1 week, 2 month, 3 year) blue and the other three grey; any other
	 * value changes nothing.
	 */
	private void changeFontColor(int i) {
		if (i==0) {
			tvDay.setTextColor(getResources().getColor(R.color.blue_color));
			tvMonth.setTextColor(getResources().getColor(R.color.hui_color));
			tvYear.setTextColor(getResources().getColor(R.color.hui_color));
			tvWeek.setTextColor(getResources().getColor(R.color.hui_color));
		}else if (i==1) {
			tvWeek.setTextColor(getResources().getColor(R.color.blue_color));
			tvMonth.setTextColor(getResources().getColor(R.color.hui_color));
			tvYear.setTextColor(getResources().getColor(R.color.hui_color));
			tvDay.setTextColor(getResources().getColor(R.color.hui_color));
			
		}else if (i==2) {
			tvMonth.setTextColor(getResources().getColor(R.color.blue_color));
			tvWeek.setTextColor(getResources().getColor(R.color.hui_color));
			tvYear.setTextColor(getResources().getColor(R.color.hui_color));
			tvDay.setTextColor(getResources().getColor(R.color.hui_color));
			
		}else if (i==3) {
			tvYear.setTextColor(getResources().getColor(R.color.blue_color));
			tvMonth.setTextColor(getResources().getColor(R.color.hui_color));
			tvWeek.setTextColor(getResources().getColor(R.color.hui_color));
			tvDay.setTextColor(getResources().getColor(R.color.hui_color));
		}
	}
	/**
	 * 弹出菜单
	 */
	private void showPopuWindow(View anchor) {
		// A new popup view, adapter and listeners are built on every open; only mlist, the caches
		// and currentBn carry over.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_report_head, null);
		//加载数据
		mAccntMenus.clear();
		String[] strings = getResources().getStringArray(R.array.indexReport);
		AccntMenu accntMenu;
		for (String name : strings) {
			accntMenu= new AccntMenu();
			accntMenu.name = name;
			mAccntMenus.add(accntMenu);
		}
		// The adapter is given mlist itself, so the notifyDataSetChanged calls below refresh it
		// after mlist is changed in place.
		fragmentReportHeadAdapt = new FragmentReportHeadAdapt(getActivity(), mlist);
		String reportSelect = (String) AppContext.getInstance().get("reportSelect");
		final ImageView bnReceive = (ImageView) view.findViewById(R.id.bn_receive);
		final ImageView bnPay = (ImageView) view.findViewById(R.id.bn_pay);
		final ImageView bnAccount = (ImageView) view.findViewById(R.id.bn_account);
		ListView lvList = (ListView) view.findViewById(R.id.lv_list);
		lvList.setAdapter(fragmentReportHeadAdapt);
		final RelativeLayout rl_account = (RelativeLayout) view.findViewById(R.id.rl_account);
		final RelativeLayout rl_receive = (RelativeLayout) view.findViewById(R.id.rl_receive);
		final RelativeLayout rl_pay = (RelativeLayout) view.findViewById(R.id.rl_pay);
		// Receivable section: stores "2" as the last choice and sets currentBn to 1. The
		// AppContext cache is used when it has entries; otherwise the list is fetched, and mlist
		// keeps its old contents until the response arrives.
		rl_receive.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	AppContext.getInstance().put("reportSelect", "2");
                bnAccount.setBackgroundResource(R.drawable.taba);
                bnPay.setBackgroundResource(R.drawable.tabf);
                bnReceive.setBackgroundResource(R.drawable.tabb);
                rl_account.setBackgroundResource(R.color.bg_unfocus);
                rl_pay.setBackgroundResource(R.color.bg_unfocus);
                rl_receive.setBackgroundResource(R.color.bg_focus);
            	currentBn  = 1;
				// A failed cast of the cached value falls back to an empty list, which leads to a
				// fetch.
				try {
					mReceiveAccntMenu = (List<AccntMenu>) AppContext.getInstance().get("mReceiveAccntMenu");
				} catch (Exception e) {
					mReceiveAccntMenu = new ArrayList<AccntMenu>();
				}
				if (StringUtil.isEmpty(mReceiveAccntMenu)) {
					mReceiveAccntMenu = new ArrayList<AccntMenu>();
            	}
				if (mReceiveAccntMenu.size() > 0) {
					mlist.clear();
					mlist.addAll(mReceiveAccntMenu);
					fragmentReportHeadAdapt.notifyDataSetChanged();
				} else {
					getAccntMenu();
				}
            }
        });
        //付款
		rl_pay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	AppContext.getInstance().put("reportSelect", "1");
                bnAccount.setBackgroundResource(R.drawable.taba);
                bnPay.setBackgroundResource(R.drawable.tabc);
                bnReceive.setBackgroundResource(R.drawable.tabe);
                rl_account.setBackgroundResource(R.color.bg_unfocus);
                rl_pay.setBackgroundResource(R.color.bg_focus);
                rl_receive.setBackgroundResource(R.color.bg_unfocus);
            	currentBn  = 2;
            	try {
            		mPayAccntMenu = (List<AccntMenu>) AppContext.getInstance().get("mPayAccntMenu");
				} catch (Exception e) {
					mPayAccntMenu = new ArrayList<AccntMenu>();
				}
            	if (StringUtil.isEmpty(mPayAccntMenu)) {
            		mPayAccntMenu = new ArrayList<AccntMenu>();
            	}
            	if (mPayAccntMenu.size() > 0) {
            		mlist.clear();
            		mlist.addAll(mPayAccntMenu);
            		fragmentReportHeadAdapt.notifyDataSetChanged();
            	} else {
            		getAccntMenu();
            	}
            }
        });
        //帐户
		rl_account.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                bnAccount.setBackgroundResource(R.drawable.tabd);
                bnPay.setBackgroundResource(R.drawable.tabf);
                bnReceive.setBackgroundResource(R.drawable.tabe);
                rl_account.setBackgroundResource(R.color.bg_focus);
                rl_pay.setBackgroundResource(R.color.bg_unfocus);
                rl_receive.setBackgroundResource(R.color.bg_unfocus);
            	AppContext.getInstance().put("reportSelect", "0");
            	currentBn  = 0;
            	mlist.clear();
            	mlist.addAll(mAccntMenus);
            	fragmentReportHeadAdapt.notifyDataSetChanged();
            }
        });
        // performClick runs the matching listener so the popup opens on the last chosen section;
        // an empty value opens the account section, and an unknown value opens none, leaving mlist
        // as it was.
        if (StringUtil.isEmpty(reportSelect) || StringUtil.isSame("0", reportSelect)) {
        	rl_account.performClick();
        } else if (StringUtil.isSame("1", reportSelect)) {
        	rl_pay.performClick();
        } else if (StringUtil.isSame("2", reportSelect)) {
        	rl_receive.performClick();
        }
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Guards taps while the list is empty.
				if (mlist.size() == 0) {
					return;
				}
				AccntMenu accntMenu = (AccntMenu) mlist.get(position);
				// The popup closes on every tap, even when no activity is started.
				mPw.dismiss();
				//账户
				if (currentBn == 0) {
					// In the account section, rows 1 and 2 open the detail screen and rows 3 and 4
					// the receivable screen, each given the row index; other rows only close the
					// popup.
					if (position == 1 || position == 2	) {
						Intent intent = new Intent(getActivity(),ReportReceivableDetailActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					} else if(position == 3 || position == 4	) {
						Intent intent = new Intent(getActivity(),ReportReceivableActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				} else if (currentBn == 1) {
					//应收帐款
					Intent intent = new Intent(getActivity(),ReportReceivableActivity.class);
					intent.putExtra("position", 5);
					intent.putExtra("accntMenu",accntMenu);
					startActivity(intent);
				} else if (currentBn == 2) {
					//应付帐款
					Intent intent = new Intent(getActivity(),ReportReceivableActivity.class);
					intent.putExtra("position", 6);
					intent.putExtra("accntMenu",accntMenu);
					startActivity(intent);
				}
			}
		});
		mPw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPw.setOutsideTouchable(true);
		mPw.setFocusable(true);
		// 必须要有背景，点击对话框外消失
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		mPw.setBackgroundDrawable(dw);
		mPw.showAsDropDown(anchor, 0, 0);
	}
	/**
	 * Loads the receivable or payable entries for currentBn. Offline, the list is emptied and a
	 * toast shown if the fragment still has an activity; with no company id it is only emptied.
	 * Otherwise the request is sent and the result comes back in GetAccntMenuHttpListener.
	 */
	protected void getAccntMenu() {
		if (!ConnectivityUtil.isOnline(getActivity())) {
			mlist.clear();
			fragmentReportHeadAdapt.notifyDataSetChanged();
			if (getActivity() != null)
				ToastUtil.showmToast(getActivity(), getString(R.string.isOnline),
						1);
		} else {
			if (!StringUtil.isEmpty(userInfo.companyid)) {
				ApiCaller apiCaller = new ApiCaller(new GetAccntMenuHttpListener(getActivity()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("companyid", userInfo.companyid);
				// Section 1 (receivable) sends typeid 1 and section 2 (payable) sends typeid 0;
				// the account section sends no typeid, but it never calls this method.
				if (currentBn == 1) {
					textFields.put("typeid", 1);
				} else if (currentBn == 2) {
					textFields.put("typeid", 0);
				}
				LogFactory.createLog().i(textFields);
				RequestEntity entity = new RequestEntity("http://api.merchant-service.example:10000/CommercialService.asmx/GetAccntMenu",
						1, textFields);
				apiCaller.call(entity, getActivity());
			} else {
				mlist.clear();
				fragmentReportHeadAdapt.notifyDataSetChanged();
			}
		}
	}
	/**
	 * 友盟统计分析
	 */
	@Override
	public void onResume() {
		// Start and end calls use the same page name, so they must stay paired in onResume and
		// onPause.
		super.onResume(); // 友盟统计 开始
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause(); // 友盟统计结束
		MobclickAgent.onPageEnd("MainScreen");
	}
	/**
	 * Handles the menu request's response.
	 */
	class GetAccntMenuHttpListener extends DefaultHttpCallback {
		/**
		 * The field initializer runs when getAccntMenu creates the listener, so this is the
		 * section that sent the request, even if the user switches sections before the reply
		 * arrives.
		 */
		private final int requestBn = currentBn;
		public GetAccntMenuHttpListener(Context context) {
			super(context);
		}
		@Override
		public void onResponseSuccess(String result) {
			List<AccntMenu> list = JsonUtil.toObjectList(result,
					AccntMenu.class);
			LogFactory.createLog().i(result);
			// The result is cached under the tab that sent the request, replacing the cached
			// list, which is then stored back in AppContext. It is shown only if that tab is
			// still selected.
			if (requestBn == 1) {
				mReceiveAccntMenu.clear();
				mReceiveAccntMenu.addAll(list);
				AppContext.getInstance().put("mReceiveAccntMenu", mReceiveAccntMenu);
			} else if (requestBn == 2) {
				mPayAccntMenu.clear();
				mPayAccntMenu.addAll(list);
				AppContext.getInstance().put("mPayAccntMenu", mPayAccntMenu);
			}
			if (requestBn != currentBn) {
				return;
			}
			mlist.clear();
			mlist.addAll(list);
			fragmentReportHeadAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// Only a state of "-1" refreshes the adapter; any other failure leaves the list as it
			// is.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(state, "-1")) {
				fragmentReportHeadAdapt.notifyDataSetChanged();
			}
		}
	}

}
