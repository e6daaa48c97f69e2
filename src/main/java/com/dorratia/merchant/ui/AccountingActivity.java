/*
 * Shows five account-history pages in a swipeable pager under a row of five tab labels, with a
 * sliding indicator bar beneath the active tab. Tapping a label and swiping both end in
 * onPageSelected, which recolours the labels and animates the indicator from the previous tab to
 * the new one. currIndex is the state shared between calls: it records the tab the indicator
 * currently rests on, so each animation starts where the last one stopped. The init methods look
 * up the label, pager and indicator views, and they must finish before any page change arrives.
 */
package com.dorratia.merchant.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ViewPagerAdapter;
import com.dorratia.merchant.ui.mine.AllAccountFragment;
import com.dorratia.merchant.ui.mine.IncomeHistoryFragment;
import com.dorratia.merchant.ui.mine.PayHistoryFragment;
import com.dorratia.merchant.ui.mine.ReceiverHistoryFragment;
import com.dorratia.merchant.ui.mine.SpendingFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AccountingActivity extends FragmentActivity implements
		OnPageChangeListener,OnClickListener {

	ViewPager viewPager;
	ImageView imageView;
	TextView textView0,textView1,textView2,textView3,textView4;
	/**
	 * Width in pixels of the divider drawable, decoded once in initImage and subtracted twice from
	 * the screen width when sizing the indicator.
	 */
	int bmpW;// 动画图片宽度
	int offset;// 动画图片偏移量
	/**
	 * Index of the tab the indicator rests on; onPageSelected reads it as the animation start
	 * before overwriting it.
	 */
	int currIndex = 0;// 当前页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests made
		// after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_accounting);
		init();
		// Order matters: initViewPager sets up the title labels it colours, and initImage sets up
		// the indicator that onPageSelected moves.
		initViewPager();
		initImage();
	}
	/**
	 * Wires the shared header: the back area closes the activity through onClick, and the title is
	 * fixed text.
	 */
	private void init(){
		RelativeLayout rlBack = (RelativeLayout) this.findViewById(com.dorratia.merchant.R.id.rl_back);
		rlBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(com.dorratia.merchant.R.id.tv_title);
		tvTitle.setText("我的帐薄");
	}
	// 初始化ViewPager
	public void initViewPager() {
		initTitle();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		Fragment allAccountFragment = new AllAccountFragment();
		Fragment incomeHistoryFragment = new IncomeHistoryFragment();
		Fragment spendingFragment = new SpendingFragment();
		Fragment receiverHistoryFragment = new ReceiverHistoryFragment();
		Fragment payHistoryFragment = new PayHistoryFragment();

		// Add order defines the page index: 0 all, 1 income, 2 spending, 3 receive, 4 pay,
		// matching the indices in onClick and the colour branches in onPageSelected.
		list.add(allAccountFragment);
		list.add(incomeHistoryFragment);
		list.add(spendingFragment);
		list.add(receiverHistoryFragment);
		list.add(payHistoryFragment);
		viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(),
				list));
		// The first item is set before the listener is attached, so onPageSelected does not run
		// for it; the colours below highlight the first label by hand instead.
		viewPager.setCurrentItem(0);
		textView0.setTextColor(Color.parseColor("#1885DE"));
		textView1.setTextColor(Color.parseColor("#444444"));
		textView2.setTextColor(Color.parseColor("#444444"));
		textView3.setTextColor(Color.parseColor("#444444"));
		textView4.setTextColor(Color.parseColor("#444444"));
		viewPager.setOnPageChangeListener(this);
	}

	public void initTitle() {
		textView0 = (TextView) findViewById(R.id.all);
		textView1 = (TextView) findViewById(R.id.income);
		textView2 = (TextView) findViewById(R.id.Spending);
		textView3 = (TextView) findViewById(R.id.Receive);
		textView4 = (TextView) findViewById(R.id.Pay);

		textView0.setOnClickListener(this);
		textView1.setOnClickListener(this);
		textView2.setOnClickListener(this);
		textView3.setOnClickListener(this);
		textView4.setOnClickListener(this);
	}

	public void initImage() {
		imageView = (ImageView) findViewById(R.id.tabbar_inditor);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_train_divide).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		LayoutParams para;  
		para = imageView.getLayoutParams();
		// The indicator gets a fifth of what remains after two divider widths, e.g. a 1080 px
		// screen and a 40 px divider give (1080 - 80) / 5 = 200 px.
		para.width =(screenW-bmpW*2)/5;
		imageView.setLayoutParams(para);
		imageView.setBackgroundResource(R.drawable.linea);
		offset = (screenW - bmpW * 2) / 5 / 2;
		Matrix matrix = new Matrix();
		// A zero translation leaves the indicator at the left edge under tab 0, matching the
		// starting value of currIndex.
		matrix.postTranslate(0, 0);
		imageView.setImageMatrix(matrix);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
        // Step per tab is a fifth of the screen, e.g. 1080 / 5 = 216 px, so tab 3 sits 648 px from the start.
        int one = getResources().getDisplayMetrics().widthPixels / 5;// 页卡1 -> 页卡2 偏移量
		// The animation is built from the old currIndex before it is replaced, e.g. going from tab
		// 4 back to tab 2 on a 1080 px screen slides from 864 to 432 px.
		Animation animation = new TranslateAnimation(one * currIndex, one
				* arg0, 0, 0);
		currIndex = arg0;
		// Each branch turns exactly one label blue; an index outside 0-4 leaves the colours
		// unchanged but still moves the indicator.
		if (currIndex == 0) {
			textView0.setTextColor(Color.parseColor("#1885DE"));
			textView1.setTextColor(Color.parseColor("#444444"));
			textView2.setTextColor(Color.parseColor("#444444"));
			textView3.setTextColor(Color.parseColor("#444444"));
			textView4.setTextColor(Color.parseColor("#444444"));
		} else if (currIndex == 1) {
			textView0.setTextColor(Color.parseColor("#444444"));
			textView1.setTextColor(Color.parseColor("#1885DE"));
			textView2.setTextColor(Color.parseColor("#444444"));
			textView3.setTextColor(Color.parseColor("#444444"));
			textView4.setTextColor(Color.parseColor("#444444"));
		} else if (currIndex == 2) {
			textView0.setTextColor(Color.parseColor("#444444"));
			textView1.setTextColor(Color.parseColor("#444444"));
			textView2.setTextColor(Color.parseColor("#1885DE"));
			textView3.setTextColor(Color.parseColor("#444444"));
			textView4.setTextColor(Color.parseColor("#444444"));
		} else if (currIndex == 3) {
			textView0.setTextColor(Color.parseColor("#444444"));
			textView1.setTextColor(Color.parseColor("#444444"));
			textView2.setTextColor(Color.parseColor("#444444"));
			textView3.setTextColor(Color.parseColor("#1885DE"));
			textView4.setTextColor(Color.parseColor("#444444"));
		} else if (currIndex == 4) {
			textView0.setTextColor(Color.parseColor("#444444"));
			textView1.setTextColor(Color.parseColor("#444444"));
			textView2.setTextColor(Color.parseColor("#444444"));
			textView3.setTextColor(Color.parseColor("#444444"));
			textView4.setTextColor(Color.parseColor("#1885DE"));
		}
		animation.setFillAfter(true);// 停在现在位置，防止归位
		animation.setDuration(200);
		// The view's layout position never changes and the offset lives only in the retained
		// animation, which is why the next start point comes from currIndex rather than from the
		// view.
		imageView.startAnimation(animation);

	}

	@Override
	public void onClick(View v) {
		// Label taps only change the pager item; recolouring and indicator movement happen when
		// the pager then reports the new page to onPageSelected.
		switch (v.getId()) {
		case R.id.all:
			viewPager.setCurrentItem(0);
			break;
		case R.id.income:
			viewPager.setCurrentItem(1);
			break;
		case R.id.Spending:
			viewPager.setCurrentItem(2);
			break;
		case R.id.Receive:
			viewPager.setCurrentItem(3);
			break;
		case R.id.Pay:
			viewPager.setCurrentItem(4);
			break;
		case R.id.rl_back:
			finish();
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the onPause call below so Umeng analytics can time how long this screen stays
		// in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
