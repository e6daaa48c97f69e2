package com.dorratia.merchant.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetIncomeInfo;
import com.dorratia.merchant.model.GetIncomeInfoList;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收入详细: the income record "IncomeID" (GetIncomeInfo), its work items (工时) then its products (配件),
 * one "name ¥amount" row each.
 */
public class IncomeDetailActivity extends BaseActivity implements View.OnClickListener {
	View rl_content, rlFirstLoad, rlLoad, rlClick;
	ImageView iv_image;
	String currentID, imageUrlList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income_detail);
		currentID = getIntent().getStringExtra("IncomeID");
		findViewById(R.id.rl_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("收入详细");
		iv_image = (ImageView) findViewById(R.id.iv_image);
		iv_image.setOnClickListener(this);
		rl_content = findViewById(R.id.rl_content);
		rlFirstLoad = findViewById(R.id.rl_firstLoad);
		rlLoad = rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		getServerData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_image:
			Intent intent = new Intent(this, ShowAllImageActivity.class);
			intent.putExtra("url", imageUrlList);
			startActivity(intent);
			break;
		case R.id.rl_click:
			getServerData();
			break;
		}
	}

	private void getServerData() {
		rlClick.setVisibility(View.GONE);
		if (!ConnectivityUtil.isOnline(this)) {
			rlClick.setVisibility(View.VISIBLE);
			return;
		}
		rlLoad.setVisibility(View.VISIBLE);
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("IncomeID", currentID);
		new ApiCaller(new ServerHttpListener(this)).call(new RequestEntity(
				"http://api.merchant.example:10000/CommercialService.asmx/GetIncomeInfo", 1, textFields), this);
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	class ServerHttpListener extends DefaultHttpCallback {
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rlFirstLoad.setVisibility(View.GONE);
			rl_content.setVisibility(View.VISIBLE);
			GetIncomeInfo info = JsonUtil.toObject(result, GetIncomeInfo.class);
			setText(R.id.tv_name, info.membername);
			setText(R.id.tv_type, info.typename);
			setText(R.id.tv_price, "¥" + StringUtil.formatFloatNumber(info.tlamt));
			setText(R.id.tv_pay_price, "已付 ¥" + StringUtil.formatFloatNumber(info.paiamt));
			setText(R.id.tv_pay_type, info.paymentsname);
			setText(R.id.tv_handerName, info.handlername);
			setText(R.id.tv_time, info.createtime);
			setText(R.id.tv_remarks, info.remarks);
			imageUrlList = info.imgurl;
			if (StringUtil.isEmpty(imageUrlList)) {
				iv_image.setVisibility(View.GONE);
			} else {
				ImageLoader.getInstance().displayImage(imageUrlList.split(";")[0], iv_image);
			}
			List<String> rows = new ArrayList<String>();
			for (String items : new String[] { info.workinglist, info.productlist }) {
				for (GetIncomeInfoList item : JsonUtil.toObjectList(items, GetIncomeInfoList.class)) {
					rows.add(item.Name + "  ¥" + item.Amt);
				}
			}
			((ListView) findViewById(R.id.lv_record)).setAdapter(new ArrayAdapter<String>(
					IncomeDetailActivity.this, android.R.layout.simple_list_item_1, rows));
		}

		@Override
		public void onResponseFailed(String result) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		super.checkToken();
	}
}
