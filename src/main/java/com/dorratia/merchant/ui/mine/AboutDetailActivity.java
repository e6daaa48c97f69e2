/*
 * Shows one of three fixed text pages, chosen by the "TAG" string extra. init sets the title and
 * body text for that page. The back row closes the screen, and onResume/onPause report page start
 * and end to analytics.
 */
package com.dorratia.merchant.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutDetailActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Holds the "TAG" extra. It stays null when there is no intent, in which case init matches no
	 * branch.
	 */
	String TAG;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_about_detail);
		Intent intent = getIntent();
		if(intent!=null){
			TAG = intent.getStringExtra("TAG");
		}
	    init();
    }
    /**
     * 初始化
     */
    private void init(){
    	TextView tv_view = (TextView)findViewById(R.id.tv_view);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		// "1", "2" and "3" pick the intro, disclaimer and agreement texts. Any other value leaves
		// the title and body as the layout defines them.
		if(StringUtil.isSame(TAG, "1")){
			tvTitle.setText("优途商户版介绍");
			tv_view.setText(R.string.about_us);
		}else if(StringUtil.isSame(TAG, "2")){
			tvTitle.setText("免责声明");
			tv_view.setText(R.string.responsibility);
		}else if(StringUtil.isSame(TAG, "3")){
			tvTitle.setText("使用协议");
			tv_view.setText(R.string.user_agreement);
		}
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the time the page is visible is tracked under the
		// name "AboutDetailActivity".
		MobclickAgent.onPageStart("AboutDetailActivity");
		MobclickAgent.onResume(this);    
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AboutDetailActivity");
		MobclickAgent.onPause(this);    
	}
	
}
