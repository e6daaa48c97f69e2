/*
 * Searches for customers by keyword and lists the matches. Tapping the search icon reads the
 * keyword and, if it is non-empty, posts it with likeflag "0" to the user-by-key lookup. A
 * successful reply is parsed into YanngCheMember objects that replace the shown results. A failure
 * whose "state" is "-1" empties the list and shows a no-data hint, and any other failure shows the
 * response text as a toast.
 */
package com.dorratia.merchant.ui.customer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.YcbCustomtersAddAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.YanngCheMember;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类说明：客户添加
 */
public class YcbCustomerAddActivity extends Activity implements View.OnClickListener {
	ListView lv_view;
	/**
	 * Created once in init and handed to the adapter. Later changes are made in place and followed
	 * by notifyDataSetChanged, because assigning a new list would leave the adapter showing the
	 * old one.
	 */
	List<YanngCheMember> mList;
	YcbCustomtersAddAdapter mAdapter;
	EditText etKeyStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ycb_customer_add);
		init();
	}

	private void init() {
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		ImageView ivSearch = (ImageView) findViewById(R.id.iv_search);
		ivSearch.setOnClickListener(this);
		tvTitle.setText("优途客户添加");
		etKeyStr = (EditText) findViewById(R.id.et_key);
		lv_view = (ListView) findViewById(R.id.lv_view);
		mList = new ArrayList<YanngCheMember>();
		mAdapter = new YcbCustomtersAddAdapter(this, mList);
		lv_view.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_search:
			getServerData();
			break;
		default:
			break;
		}
	}

	private void getServerData() {
		String keyStr = etKeyStr.getText().toString();
		// An empty keyword only shows a toast, and no request is sent.
		if (StringUtil.isEmpty(keyStr)) {
			ToastUtil.showmToast(getApplicationContext(), "关键字不能为空", 1);
		} else {
			ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("key", keyStr);
			textFields.put("likeflag", "0");
			RequestEntity entity = new RequestEntity("http://api.merchant-service.example:10000/CommercialService.asmx/GetUserByKey",
					1, textFields);
			apiCaller.call(entity, this);
		}
	}

	class ServerHttpListener extends DefaultHttpCallback {
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// The response body is parsed as a JSON array of members.
			List<YanngCheMember> list = (List<YanngCheMember>) JsonUtil
					.toObjectList(result, YanngCheMember.class);

			// each search replaces the previous results
			mList.clear();
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			String state = JsonUtil.getJsonValueByKey(result, "state");
			// A state of "-1" is treated as "no matches". For example, a keyword that finds
			// nothing clears the old results instead of leaving them on screen.
			if (StringUtil.isSame(state, "-1")) {
				mList.clear();
				mAdapter.notifyDataSetChanged();
				// mList was just cleared, so this check passes and the no-data hint is shown every
				// time this branch runs.
				if (mList != null && mList.size() == 0) {
					ToastUtil.showmToast(getApplicationContext(),
							getString(R.string.xlistview_footer_hint_no_data),
							1);
				}
			} else {
				// Any other failure state shows the raw response text.
				ToastUtil.showmToast(getApplicationContext(), result, 1);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("YcbCustomerAddActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("YcbCustomerAddActivity");
		MobclickAgent.onPause(this);
	}

}
