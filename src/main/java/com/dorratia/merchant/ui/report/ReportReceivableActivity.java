/*
 * Shows a receivable, payable, record-list or cash-flow report screen, with the mode chosen by the
 * caller's "position" extra. init reads the caller's extras once into fields and sets the title
 * and which views are visible for that mode. It then puts a ReportReceiveRecordFragment into
 * fragment_layout with time "day". Clicking a day, week, month or year tab replaces that fragment
 * with a new one carrying a different "time" value. Each new fragment gets the same member, name,
 * plate and menu arguments. Some tabs also recolour the labels and slide ivIndicate through
 * onPageSelected, which tracks the indicator's slot in currIndex.
 */
package com.dorratia.merchant.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.AccntMenu;
import com.dorratia.merchant.ui.BaseReportActivity;
import com.dorratia.merchant.ui.SettlementActivity;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class ReportReceivableActivity extends BaseReportActivity implements View.OnClickListener{
	ImageView ivIndicate;// 动画图片
	/**
	 * Width of one indicator step in pixels, set to a third of the screen width in InitImageView
	 * and used as the unit for every translation in onPageSelected.
	 */
	int bmpW;
	/**
	 * Slot the indicator currently sits in; it changes only when onPageSelected actually builds an
	 * animation.
	 */
	int currIndex = 0;// 当前页面的编号
	TextView tvDay;//日
	TextView tvWeek;//周
	TextView tvMonth;//月
	TextView tvYear;//年
	String payorreceive;//应收应付标志
	String memberid;//收付对象id
	String name="";//收付对象姓名
	String carlicence="";//收付对象车牌
	/**
	 * Entry mode from the caller, -1 when absent: drives the title and visibility in init, the
	 * extra sent to SettlementActivity, and is forwarded to every fragment.
	 */
	int position=-1;
	TextView tvCountMoney=null;
	AccntMenu accntMenu=null;//实体类

	@Override
	public void initalWidgets() {
		// The layout must be set before init, because init looks up every view with findViewById.
		setContentView(R.layout.activity_receivable);
		init();
	}

	/**
	 * 初始化
	 */
	private void init(){
		Intent intent = getIntent();
		// Stays "" when there is no intent, so the total then reads just "¥".
		String leftamt="";
		if (intent != null) {
			position=intent.getIntExtra("position", -1);//获取标志，是哪一个界面进入该界面
			payorreceive=intent.getStringExtra("payorreceive");//获取应付应收标志
			memberid=intent.getStringExtra("memberid");//会员id或者其他
			name=intent.getStringExtra("name");
			leftamt = intent.getStringExtra("leftamt");//余额
			carlicence=intent.getStringExtra("carlicence");//车牌号
			accntMenu=(AccntMenu) intent.getSerializableExtra("accntMenu");
		}

		RelativeLayout rlBack=(RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);

		TextView tvCollection=(TextView) findViewById(R.id.tv_collection);
		tvCollection.setOnClickListener(this);

		TextView tvTitle=(TextView) findViewById(R.id.tv_title);//标题
		TextView tvName=(TextView) findViewById(R.id.tv_name);//用户姓名
		TextView tvCar=(TextView) findViewById(R.id.tv_car);//车牌号
		tvCountMoney=(TextView) findViewById(R.id.tv_count_money);//总收款
		TextView tv_new_receiveorpay=(TextView) findViewById(R.id.tv_new_receiveorpay);
		tvName.setText(name);
		tvCar.setText(carlicence);
		tvCountMoney.setText("¥"+leftamt);

		final TextView tvIndicate=(TextView) findViewById(R.id.tv_indicate);
		final TextView tvLine1=(TextView) findViewById(R.id.tv_line1);
		final RelativeLayout rlhead=(RelativeLayout) findViewById(R.id.rl_head);
		
		rlhead.setOnClickListener(this);
		tvDay=(TextView) findViewById(R.id.tv_day);
		tvWeek=(TextView) findViewById(R.id.tv_week);
		tvMonth=(TextView) findViewById(R.id.tv_month);
		tvYear=(TextView) findViewById(R.id.tv_year);
		RelativeLayout rlAdd=(RelativeLayout) findViewById(R.id.rl_add);
		rlAdd.setOnClickListener(this);
		tvDay.setOnClickListener(this);
		tvWeek.setOnClickListener(this);
		tvMonth.setOnClickListener(this);
		tvYear.setOnClickListener(this);
		ivIndicate = (ImageView) findViewById(R.id.iv_indicate);
		// Needs ivIndicate assigned first, since it replaces that view's layout params.
		InitImageView();
		
		// Modes 1 and 2 show the collection button as 收款 or 付款, and 3 and 4 hide the tab header,
		// indicator, divider and button. Modes 5 and 6 hide the header and button. Any other value
		// keeps the layout defaults.
		if (position==0) {//全部
			tvTitle.setText("全部");
		}else if (position==1) {//应收
			tv_new_receiveorpay.setText("总应收:");
			tvCollection.setVisibility(View.VISIBLE);
			tvTitle.setText(name+"应收");
			tvCollection.setText("收款");
		}else if(position==2){//应付
			tv_new_receiveorpay.setText("总应付:");
			tvCollection.setVisibility(View.VISIBLE);
			tvTitle.setText(name+"应付");
			tvCollection.setText("付款");
		}else if (position==3) {//收款记录
			rlhead.setVisibility(View.GONE);
			tvIndicate.setVisibility(View.GONE);
			tvLine1.setVisibility(View.GONE);
			tvCollection.setVisibility(View.GONE);
			tvTitle.setText(getString(R.string.receiveRecord));
		}else if (position==4) {//付款记录
			rlhead.setVisibility(View.GONE);
			tvIndicate.setVisibility(View.GONE);
			tvLine1.setVisibility(View.GONE);
			tvCollection.setVisibility(View.GONE);
			tvTitle.setText(getString(R.string.payRecord));
		}else if (position==5||position==6){//现金流记录
			if (accntMenu!=null) {
				// A menu whose type is "accnttype" shows its name unchanged; any other menu gets
				// 收入 appended for mode 5 or 支出 for mode 6, e.g. name "Fuel" in mode 6 gives
				// "Fuel支出". A null accntMenu leaves the title as the layout sets it.
				if (StringUtil.isSame("accnttype", accntMenu.type)&&position==5) {//收入支出分类
					tvTitle.setText(accntMenu.name);
				}else if (StringUtil.isSame("accnttype", accntMenu.type)&&position==6) {//收入支出分类
					tvTitle.setText(accntMenu.name);
				}else if (position==5) {
					tvTitle.setText(accntMenu.name+"收入");
				}else if (position==6) {
					tvTitle.setText(accntMenu.name+"支出");
				}
			}
			rlhead.setVisibility(View.GONE);
			tvCollection.setVisibility(View.GONE);
		}
		
		// Same argument keys as the tab handlers in onClick, so the first fragment differs from a
		// later "day" tab fragment only in being created here.
		ReportReceiveRecordFragment receiveFragment=new ReportReceiveRecordFragment();//Fragment容器
		Bundle bundle=new Bundle();
		bundle.putString("time", "day");
		bundle.putInt("position", position);
		bundle.putString("memberid", memberid);
		bundle.putString("name", name);
		bundle.putString("carlicence", carlicence);
		bundle.putSerializable("accntMenu", accntMenu);
		receiveFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, receiveFragment).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, receiveFragment).commit();
		
	}


	/**
	 * 初始化动画
	 */

	private void InitImageView() {
		int screen = CommonUtil.getScreenWidth(this);
		int line = CommonUtil.dip2px(this, 3);
		// On a 1080-pixel-wide screen bmpW is 360, so slots 0, 1, 2, 3 sit at x offsets 0, 360,
		// 720 and 1080.
		bmpW = screen / 3;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screen / 3,line);


		ivIndicate.setLayoutParams(lp);
	}


	/**
	 * 动画跳转
	 * @param arg0
	 */

	public void onPageSelected(int arg0) {
		Animation animation = null;
		int one = bmpW ;
		int two = one * 2;
		int three = one * 3;
		switch (arg0) {
		case 0:
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			}else if (currIndex == 3) {
				animation = new TranslateAnimation(three, 0, 0, 0);
			}

			break;
		case 1:
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, one, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			}
			else if (currIndex == 3) {
				animation = new TranslateAnimation(three, one, 0, 0);
			}
			break;
		case 2:
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			}
			else if (currIndex == 3) {
				animation = new TranslateAnimation(three, two, 0, 0);
			}

			break;
		case 3:
			if (currIndex == 0) {
				animation = new TranslateAnimation(0,three, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one,three, 0, 0);
			}else if (currIndex == 2) {
				animation = new TranslateAnimation(two,three, 0, 0);
			}

			break;

		default:
			break;
		}
		if (animation!=null) {
			currIndex = arg0;
			// The view animation does not move the view's layout, so fill-after keeps it drawn at
			// the end offset. The next animation starts from that same offset because currIndex is
			// updated together with it.
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivIndicate.startAnimation(animation);
		}
	}


	@Override
	public void onClick(View v) {
		// Back finishes the screen. The collection button opens SettlementActivity with a
		// "receive" extra in mode 1 or a "pay" extra in mode 2, and with neither extra in any
		// other mode.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_collection://付款或收款
			Intent intent=new Intent(this,SettlementActivity.class);
			if (position==1) {
				intent.putExtra("receive", "receive");
			}else if (position==2) {
				intent.putExtra("pay", "pay");
			}
			startActivity(intent);
			break;

		// Each tab builds a fresh fragment rather than reusing one. replace drops the previous
		// fragment from fragment_layout, so only the newest time range is shown.
		case R.id.tv_day://日分析
			onPageSelected(0);
			changeFontColor(0);
			ReportReceiveRecordFragment receiveFragment=new ReportReceiveRecordFragment();
			Bundle bundle=new Bundle();
			bundle.putString("time", "day");
			bundle.putInt("position", position);
			bundle.putString("memberid", memberid);
			bundle.putString("name", name);
			bundle.putString("carlicence", carlicence);
			bundle.putSerializable("accntMenu", accntMenu);
			receiveFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, receiveFragment).commit();
			break;

		case R.id.tv_week:
			ReportReceiveRecordFragment receiveFragment1=new ReportReceiveRecordFragment();
			Bundle bundle1=new Bundle();
			bundle1.putString("time", "week");
			bundle1.putInt("position", position);
			bundle1.putString("memberid", memberid);
			bundle1.putString("name", name);
			bundle1.putString("carlicence", carlicence);
			bundle1.putSerializable("accntMenu", accntMenu);
			receiveFragment1.setArguments(bundle1);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, receiveFragment1).commit();
			break;

		case R.id.tv_month://月分析
			changeFontColor(2);
			onPageSelected(1);
			ReportReceiveRecordFragment receiveFragment3=new ReportReceiveRecordFragment();
			Bundle bundle3=new Bundle();
			bundle3.putString("time", "month");
			bundle3.putInt("position", position);
			bundle3.putString("memberid", memberid);
			bundle3.putString("name", name);
			bundle3.putString("carlicence", carlicence);
			bundle3.putSerializable("accntMenu", accntMenu);
			receiveFragment3.setArguments(bundle3);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, receiveFragment3).commit();
			break;

		case R.id.tv_year://年分析
			changeFontColor(3);
			onPageSelected(2);
			ReportReceiveRecordFragment receiveFragment4=new ReportReceiveRecordFragment();
			Bundle bundle4=new Bundle();
			bundle4.putString("time", "year");
			bundle4.putInt("position", position);
			bundle4.putString("memberid", memberid);
			bundle4.putString("name", name);
			bundle4.putString("carlicence", carlicence);
			bundle4.putSerializable("accntMenu", accntMenu);
			receiveFragment4.setArguments(bundle4);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, receiveFragment4).commit();
			break;

		default:
			break;
		}
	}

	/**
	 * Tab 0 is day, 1 week, 2 month and 3 year. The chosen label turns blue_color and the other
	 * three hui_color; any other value leaves all colours as they are.
	 */
	private void changeFontColor(int tab){
		if (tab==0) {
			tvDay.setTextColor(getResources().getColor(R.color.blue_color));
			tvMonth.setTextColor(getResources().getColor(R.color.hui_color));
			tvYear.setTextColor(getResources().getColor(R.color.hui_color));
			tvWeek.setTextColor(getResources().getColor(R.color.hui_color));
		}else if (tab==1) {
			tvWeek.setTextColor(getResources().getColor(R.color.blue_color));
			tvMonth.setTextColor(getResources().getColor(R.color.hui_color));
			tvYear.setTextColor(getResources().getColor(R.color.hui_color));
			tvDay.setTextColor(getResources().getColor(R.color.hui_color));
		}else if (tab==2) {
			tvMonth.setTextColor(getResources().getColor(R.color.blue_color));
			tvWeek.setTextColor(getResources().getColor(R.color.hui_color));
			tvYear.setTextColor(getResources().getColor(R.color.hui_color));
			tvDay.setTextColor(getResources().getColor(R.color.hui_color));

		}else if (tab==3) {
			tvYear.setTextColor(getResources().getColor(R.color.blue_color));
			tvMonth.setTextColor(getResources().getColor(R.color.hui_color));
			tvWeek.setTextColor(getResources().getColor(R.color.hui_color));
			tvDay.setTextColor(getResources().getColor(R.color.hui_color));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start here pairs with page end in onPause under the same page name, so the
		// analytics timing covers each visible period.
		MobclickAgent.onPageStart("ReportReceivableActivity"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ReportReceivableActivity");
		MobclickAgent.onPause(this);
	}
	
}
