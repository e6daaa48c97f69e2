/*
 * Shows the helper screen: the back row closes it and 拍一拍 opens TakePhotoActivity. onResume and
 * onPause report the page start and end, and the session, to MobclickAgent, and they stay paired
 * so each start has its end.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 小助手: the home's helper tools; 拍一拍 photographs a bill for the back office to book.
 */
public class LittleHelperActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_little_helper);
		findViewById(R.id.rl_back).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("小助手");
		findViewById(R.id.rl_photo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_photo:// 拍一拍
			startActivity(new Intent(this, TakePhotoActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name here must match the one passed to onPageEnd so both count as one visit.
		MobclickAgent.onPageStart("LittleHelperActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LittleHelperActivity");
		MobclickAgent.onPause(this);
	}
}
