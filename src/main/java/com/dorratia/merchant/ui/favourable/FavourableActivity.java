/*
 * Shows the company's promotions as a paged pull-to-refresh list, opening a detail screen on item
 * tap and a release screen from two buttons. onRefresh and onLoadMore each post a runnable delayed
 * by 2000 ms that sets pageIndex (reset to 1 or incremented), calls getServerData and stops the
 * refresh indicator. getServerData posts companyid, pageSize and pageIndex, or shows a retry panel
 * when offline. The callbacks read the shared pageIndex to decide whether to replace or append
 * results. They also switch between the first-load panel, the list layout and the empty layout.
 * Refresh is scheduled from init and again in every onResume, so the first opening requests page 1
 * twice.
 */
package com.dorratia.merchant.ui.favourable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.FavourableAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetPromotion;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.XListView;
import com.dorratia.merchant.view.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavourableActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	XListView lv_view;
	FavourableAdapter mAdapter;
	List<GetPromotion> mList;
	/**
	 * llayout1 is shown when there are no promotions and llayout2 when the list has items; the
	 * callbacks always toggle them as a pair.
	 */
	LinearLayout llayout1, llayout2;
	/**
	 * Sent with every request; each page asks for 10 items.
	 */
	int pageSize = 10;
	/**
	 * A 1-based page number that refresh resets and load-more increments. The callbacks compare it
	 * with 1 to choose between replacing and appending.
	 */
	int pageIndex = 1;
	/**
	 * rlFirstLoad covers the content until the first reply. It holds rlLoad, the progress view,
	 * and rlClick, the retry view shown when offline.
	 */
	RelativeLayout rlFirstLoad, rlLoad, rlClick, rl_content;
	Login userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity3(this);
		setContentView(R.layout.activity_favourable);
		init();

	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) findViewById(R.id.rl_firstLoad);
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		// The content stays hidden until either callback reveals it.
		rl_content.setVisibility(View.GONE);
		rlFirstLoad.setVisibility(View.VISIBLE);
		llayout2 = (LinearLayout) findViewById(R.id.llayout2);
		llayout1 = (LinearLayout) findViewById(R.id.llayout1);
		ImageView iv_fabu = (ImageView) findViewById(R.id.iv_fabu);
		iv_fabu.setOnClickListener(this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("优惠活动");
		RelativeLayout rl_editor = (RelativeLayout) findViewById(R.id.rl_editor);
		rl_editor.setVisibility(View.VISIBLE);
		rl_editor.setOnClickListener(this);
		TextView tv_editor = (TextView) findViewById(R.id.tv_editor);
		tv_editor.setText("发布");
		lv_view = (XListView) findViewById(R.id.lv_view);
		mList = new ArrayList<GetPromotion>();
		mAdapter = new FavourableAdapter(this, mList);
		lv_view.setAdapter(mAdapter);
		lv_view.setPullRefreshEnable(true);
		lv_view.setPullLoadEnable(true);
		lv_view.setXListViewListener(this);
		// onResume also calls onRefresh, so opening the screen schedules two page-1 loads.
		onRefresh();
		lv_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// One is subtracted from the clicked position to index mList, so row 1 maps to
				// mList index 0.
				String itemId = mList.get(position - 1).id;// 点击ID
				Intent intent = new Intent(FavourableActivity.this,
						FavourableDetailActivity.class);
				intent.putExtra("itemId", itemId);
				startActivity(intent);
			}

		});
	}

	/**
	 * When offline, the progress view is swapped for the retry view and no request is made. When
	 * online, the request is sent only if the stored user id is non-empty.
	 */
	private void getServerData() {
		if (!ConnectivityUtil.isOnline(this)) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
		} else {
			if (!StringUtil.isSame(userInfo.id, "")) {
				ApiCaller apiCaller = new ApiCaller(
						new ServerHttpListener(this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("companyid", userInfo.companyid);
				textFields.put("pageSize", pageSize);
				textFields.put("pageIndex", pageIndex);
				RequestEntity entity = new RequestEntity("http://api.merchant-service.example:10000/CommercialService.asmx/GetPromotion",
						1, textFields);
				apiCaller.call(entity, this);
			}
		}
	}

	class ServerHttpListener extends DefaultHttpCallback {
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);// 加载进度条
			llayout1.setVisibility(View.GONE);
			llayout2.setVisibility(View.VISIBLE);

			List<GetPromotion> list = (List<GetPromotion>) JsonUtil
					.toObjectList(result, GetPromotion.class);

			// The list footer gets the item count and load-more is stopped only for a non-empty
			// page.
			if (list.size() > 0) {
				lv_view.setResult(list.size());
				lv_view.stopLoadMore();
			}
			// Page 1 replaces the list, and later pages append. For example, a refresh that
			// returns 10 items followed by a load-more for page 2 that returns 10 more leaves 20
			// items.
			if (pageIndex == 1) {
				mList.clear();
			}
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			String state = JsonUtil.getJsonValueByKey(result, "state");// 获取值
			// A state of "-1" means the requested page has no data.
			if (StringUtil.isSame(state, "-1")) {
				if (pageIndex == 1) {
					mList.clear();
				}

				// If earlier pages are still listed (for example, page 3 comes back empty after 20
				// items), the footer gets -2 and the list stays visible. Otherwise the footer gets
				// -1 and the empty layout is shown.
				if (mList != null && mList.size() > 0) {
					lv_view.setResult(-2);
					llayout1.setVisibility(View.GONE);
					llayout2.setVisibility(View.VISIBLE);

				} else {
					mAdapter.notifyDataSetChanged();
					lv_view.setResult(-1);
					llayout1.setVisibility(View.VISIBLE);
					llayout2.setVisibility(View.GONE);
				}
			}
			// Load-more is stopped on every failure, whatever the state.
			lv_view.stopLoadMore();
		}

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl_back:
			finish();
			break;
		// This icon and the editor button both open the release screen.
		case R.id.iv_fabu:
			Intent intent2 = new Intent(this,
					FavourableReleaseActivity.class);
			startActivity(intent2);
			break;
		// Retry swaps back to the progress view and starts a refresh from page 1.
		case R.id.rl_click:
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			onRefresh();
			break;
		case R.id.rl_editor:
			Intent intent = new Intent(this,
					FavourableReleaseActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Called straight after getServerData returns inside the delayed runnables, not from the
	 * response callbacks.
	 */
	private void onLoad() {
		lv_view.stopRefresh();
	}

	@Override
	public void onRefresh() {
		lv_view.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex = 1;
				getServerData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lv_view.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex++;
				getServerData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FavourableActivity");
		MobclickAgent.onResume(this);
		// Returning to this screen, for example after the release screen, reloads page 1.
		onRefresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FavourableActivity");
		MobclickAgent.onPause(this);
	}
}
