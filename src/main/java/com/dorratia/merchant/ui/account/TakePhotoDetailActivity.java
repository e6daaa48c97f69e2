/*
 * Shows the details of one PaiPaiHistory passed through the intent extra "paiHistory". init picks
 * one of three panels by statusflag: "1" shows rl_wait, "2" shows rl_success and "3" shows
 * rl_failure with backreason. Each panel gets the record's image and createtime. From the
 * rl_success panel, iv_see opens SpendingDetailActivity with the record id.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.PaiPaiHistory;
import com.dorratia.merchant.ui.mine.SpendingDetailActivity;
import com.dorratia.merchant.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * （拍一拍）详细页面
 */
public class TakePhotoDetailActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_photo_detail);
		init();
	}

	PaiPaiHistory paiHistory;

	/**
	 * 初始化
	 */
	private void init() {
		Intent intent = getIntent();
		// The record is null when the extra is missing; then every panel keeps its layout
		// visibility and only the title is set.
		paiHistory = (PaiPaiHistory) intent.getSerializableExtra("paiHistory");
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		RelativeLayout rl_failure = (RelativeLayout) findViewById(R.id.rl_failure);
		ImageView iv_ycb = (ImageView) findViewById(R.id.iv_ycb);
		TextView tv_reason = (TextView) findViewById(R.id.tv_reason);
		TextView tv_time = (TextView) findViewById(R.id.tv_time);
		RelativeLayout rl_success = (RelativeLayout) findViewById(R.id.rl_success);
		ImageView iv_ycb2 = (ImageView) findViewById(R.id.iv_ycb2);
		ImageView iv_see = (ImageView) findViewById(R.id.iv_see);// 查看
		iv_see.setOnClickListener(this);
		TextView tv_time2 = (TextView) findViewById(R.id.tv_time2);
		
		RelativeLayout rl_wait = (RelativeLayout) findViewById(R.id.rl_wait);
		ImageView iv_ycb3 = (ImageView) findViewById(R.id.iv_ycb3);
		TextView tv_time3 = (TextView) findViewById(R.id.tv_time3);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("详细");
		if (paiHistory != null) {
			// Any statusflag other than "1", "2" or "3" makes no panel visible.
			if (StringUtil.isSame(paiHistory.statusflag, "1")) {
				rl_wait.setVisibility(View.VISIBLE);
				if (!StringUtil.isEmpty(paiHistory.address)) {
					// The image is loaded only when address is non-empty, so a record without one
					// leaves the panel's ImageView empty.
					ImageLoader loader = new ImageLoader(this);
					loader.DisplayImage(paiHistory.address, iv_ycb3, false);
				}
				tv_time3.setText(paiHistory.createtime);
			} else if (StringUtil.isSame(paiHistory.statusflag, "2")) {
				rl_success.setVisibility(View.VISIBLE);
				if (!StringUtil.isEmpty(paiHistory.address)) {
					ImageLoader loader = new ImageLoader(this);
					loader.DisplayImage(paiHistory.address, iv_ycb2, false);
				}
				tv_time2.setText(paiHistory.createtime);
				iv_see.setOnClickListener(this);
			} else if (StringUtil.isSame(paiHistory.statusflag, "3")) {
				rl_failure.setVisibility(View.VISIBLE);
				if (!StringUtil.isEmpty(paiHistory.address)) {
					ImageLoader loader = new ImageLoader(this);
					loader.DisplayImage(paiHistory.address, iv_ycb, false);
				}
				tv_time.setText(paiHistory.createtime);
				tv_reason.setText(paiHistory.backreason);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_see:
			// Guarded because paiHistory may be null when the extra was absent; the detail screen
			// receives the id as "PayID".
			if (!StringUtil.isEmpty(paiHistory)) {
				Intent mIntent = new Intent(this, SpendingDetailActivity.class);
				mIntent.putExtra("PayID", paiHistory.id);
				startActivity(mIntent);
			}
			break;
		default:
			break;
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TakePhotoDetailActivity");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TakePhotoDetailActivity");
		MobclickAgent.onPause(this);
	}
}
