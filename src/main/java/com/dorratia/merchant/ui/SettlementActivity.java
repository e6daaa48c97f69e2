/*
 * Settlement screen that shows a collection page and a payment page in a ViewPager, with two tab
 * labels and a sliding indicator image beneath them. initImage works out the indicator width and
 * offset from the screen width, and onPageSelected uses those numbers to slide the indicator by
 * one tab and recolor the labels. Clicking a label only changes the pager's page, so the
 * page-change callback handles all visual updates. onCreate must call initImage before pages can
 * change, and initViewPager calls initTitle first because it colors the labels. A non-empty "pay"
 * extra opens the payment page.
 */
package com.dorratia.merchant.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ViewPagerAdapter;
import com.dorratia.merchant.ui.report.ReportCollectionFragement;
import com.dorratia.merchant.ui.report.ReportPaymentFragement;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 财务记账
 */
public class SettlementActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    ViewPager viewPager;//滑动画的类
    ImageView imageView;// 动画图片
    TextView textView0, textView1;// 导航文字
    /**
     * Half of the indicator width; derived in initImage.
     */
    int offset = 0;// 动画图片偏移量
    /**
     * Page the indicator currently sits under; the start point of the next slide animation.
     */
    int currIndex = 0;// 当前页卡编号
    int bmpW;// 动画图片宽度
    /**
     * Only pay is checked, to choose the first page; receive is read but not used here.
     */
    String receive,pay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity3(this);
        setContentView(R.layout.activity_settlement);
        Intent intent = getIntent();
        if (intent != null) {
            receive = intent.getStringExtra("receive");
            pay = intent.getStringExtra("pay");
        }
        init();
        initImage();
        initViewPager();
    }

    private void init() {
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("结算");
    }

    /**
     * 初始化Viewpager组件
     */
    public void initViewPager() {
        initTitle();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();

        ReportCollectionFragement collectionFragement = new ReportCollectionFragement();
        ReportPaymentFragement paymentFragement = new ReportPaymentFragement();


        fragmentsList.add(collectionFragement);
        fragmentsList.add(paymentFragement);

        // Page order is fixed: index 0 is collection and index 1 is payment, which matches the
        // label clicks and colors.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), fragmentsList));
        viewPager.setOnPageChangeListener(this);
        if(!StringUtil.isEmpty(pay)) {
            viewPager.setCurrentItem(1);
        }else {
            // For the collection page the label colors are set directly here.
            viewPager.setCurrentItem(0);
            textView0.setTextColor(Color.parseColor("#1885DE"));
            textView1.setTextColor(Color.parseColor("#444444"));
        }
    }
    public void initTitle() {
        textView0 = (TextView) findViewById(R.id.report_add_receive);
        textView1 = (TextView) findViewById(R.id.report_add_pay);

        textView0.setOnClickListener(this);
        textView1.setOnClickListener(this);
    }

    /**
     * 初始化图片的位移像素
     */
    public void initImage() {
        imageView = (ImageView) findViewById(R.id.tabbar_inditor);
        // The bitmap is decoded only to read its width, which spaces the indicator.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.icon_train_divide).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        ViewGroup.LayoutParams para;
        para = imageView.getLayoutParams();
        // Two tabs share the width left after two icons: for screenW 1080 and bmpW 40, (1080 - 80)
        // / 2 gives 500 px.
        para.width = (screenW - bmpW * 2) / 2;
        imageView.setLayoutParams(para);
        imageView.setBackgroundResource(R.drawable.linea);
        // Half the indicator width, so 250 px in the same example.
        offset = ((screenW - bmpW * 2) / 2) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(0, 0);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // 切换页卡时移动指示条并更新标签颜色
    @Override
    public void onPageSelected(int position) {
        Animation animation = null;
        // Distance between tab positions: 250 * 2 + 40 = 540 px, which is half of a 1080 px
        // screen.
        int one = offset * 2 + bmpW;
        // The animation runs from the old page's x to the new page's x, so currIndex must be
        // updated only after it is built.
        animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
        currIndex = position;
        // Only two pages exist, so positions other than 0 and 1 change no colors.
        if (currIndex == 0) {
            textView0.setTextColor(Color.parseColor("#1885DE"));
            textView1.setTextColor(Color.parseColor("#444444"));
        } else if (currIndex == 1) {
            textView0.setTextColor(Color.parseColor("#444444"));
            textView1.setTextColor(Color.parseColor("#1885DE"));
        }
        // The animation moves only the drawing and not the layout, so fillAfter keeps the
        // indicator at its end point; the next animation starts from one * currIndex to match.
        animation.setFillAfter(true);
        animation.setDuration(200);
        imageView.startAnimation(animation);
    }

    //对相应点击事件的处理
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.report_add_receive:
                viewPager.setCurrentItem(0);
                break;
            case R.id.report_add_pay:
                viewPager.setCurrentItem(1);
                break;

        }
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
