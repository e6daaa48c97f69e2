/*
 * Fetches one record and shows it, while each subclass decides what to fetch and how to read it.
 * The constructor fixes the layout, title, id extra and method. onCreate reads the id and calls
 * getServerData, which posts the id under the same name. On success ServerHttpListener swaps the
 * loading panel for the content and calls the subclass's show(String), which parses the reply and
 * passes the fields to show(...) to fill the views. An offline or failed request leaves a retry
 * row that calls getServerData again.
 */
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
import com.dorratia.merchant.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bookkeeping record's detail (收入详细, 支出详细): the record whose id the intent holds, read from the
 * service method, its fields, its first picture and a "name ¥amount" row for each of its items.
 */
public abstract class RecordDetailActivity extends BaseActivity implements View.OnClickListener {
	View rl_content, rlFirstLoad, rlLoad, rlClick;
	ImageView iv_image;
	/**
	 * imageUrlList keeps the whole ;-separated picture list for ShowAllImageActivity, while only
	 * its first entry is displayed.
	 */
	String currentID, imageUrlList;
	/** idName: the intent extra holding the record's id, also the service's parameter name; method: the service method. */
	final String idName, method, title;
	final int layout;

	/**
	 * Package-private; each subclass passes its own values from a public no-argument constructor,
	 * which the platform needs in order to create the activity.
	 */
	RecordDetailActivity(int layout, String title, String idName, String method) {
		this.layout = layout;
		this.title = title;
		this.idName = idName;
		this.method = method;
	}

	/** Reads the record from the service's reply and hands its fields and item rows to the show below. */
	abstract void show(String result);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		currentID = getIntent().getStringExtra(idName);
		findViewById(R.id.rl_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(title);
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

	/**
	 * Hides the retry row first; when offline it shows the row again at once without sending a
	 * request, and otherwise the spinner shows until the reply.
	 */
	private void getServerData() {
		rlClick.setVisibility(View.GONE);
		if (!ConnectivityUtil.isOnline(this)) {
			rlClick.setVisibility(View.VISIBLE);
			return;
		}
		rlLoad.setVisibility(View.VISIBLE);
		Map<String, Object> textFields = new HashMap<String, Object>();
		// The id goes out under idName, for example IncomeID for an income record.
		textFields.put(idName, currentID);
		new ApiCaller(new ServerHttpListener(this)).call(new RequestEntity(
				"http://api.merchant.example:10000/CommercialService.asmx/" + method, 1, textFields), this);
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * Fills the views the two record kinds share, with amounts shown after ¥ through
	 * formatFloatNumber. For example, imgurl "a.jpg;b.jpg" displays a.jpg and gives both to the
	 * viewer, and an empty imgurl hides the image.
	 */
	void show(String name, String type, double tlamt, double paidamt, String payments, String handler, String time,
			String remarks, String imgurl, List<String> rows) {
		setText(R.id.tv_name, name);
		setText(R.id.tv_type, type);
		setText(R.id.tv_price, "¥" + StringUtil.formatFloatNumber(tlamt));
		setText(R.id.tv_pay_price, "已付 ¥" + StringUtil.formatFloatNumber(paidamt));
		setText(R.id.tv_pay_type, payments);
		setText(R.id.tv_handerName, handler);
		setText(R.id.tv_time, time);
		setText(R.id.tv_remarks, remarks);
		imageUrlList = imgurl;
		if (StringUtil.isEmpty(imageUrlList)) {
			iv_image.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().displayImage(imageUrlList.split(";")[0], iv_image);
		}
		((ListView) findViewById(R.id.lv_record)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rows));
	}

	class ServerHttpListener extends DefaultHttpCallback {
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rlFirstLoad.setVisibility(View.GONE);
			rl_content.setVisibility(View.VISIBLE);
			show(result);
		}

		@Override
		public void onResponseFailed(String result) {
			// Only the spinner is hidden, so the first-load panel stays up with its retry row.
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
