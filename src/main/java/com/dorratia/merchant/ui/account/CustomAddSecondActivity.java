package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.view.AppContext;

/**
 * 客户添加第二步: step one has added the customer (AddMember), found the mobile's user
 * (IsExistUser) and hands nothing on, so this step reports the add and, as the other add
 * screens do, has the customer list reloaded.
 */
public class CustomAddSecondActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_add_second);
		AppContext.getInstance().put("customCustomAdd", "1");
		((TextView) findViewById(R.id.tv_title)).setText("客户添加");
		findViewById(R.id.rl_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
