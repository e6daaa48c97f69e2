/*
 * Screen listing a company's handlers with multi-select deletion. The list is fetched in init,
 * again in every onResume and after each successful delete; ServerHttpListener replaces mList's
 * contents in place, clears the adapter's selection and refreshes the view. Deleting joins the
 * selected items' ids into a comma-separated idList, asks for confirmation in a dialog, and only
 * then posts them with the login's company id, user id and token. The add button opens
 * HandlersAddActivity, and while offline a retry layout replaces the loading view.
 */
package com.dorratia.merchant.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.HandlersMangeAdapter;
import com.dorratia.merchant.base.BaseActivity;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 经手人管理 
 */
public class HandlersManageActivity extends BaseActivity implements View.OnClickListener {
	ListView lv_view;//列表控件
	HandlersMangeAdapter mAdapter;//列表适配器
	List<GetHandler> mList = new ArrayList<GetHandler>();//列表数据对象
	/**
	 * Passed to the adapter's constructor; this class only ever sets it to false.
	 */
	boolean isNeedChecked ;//是否需要选择
	/**
	 * Set to true by the cancel button and not reset to false in this class.
	 */
	boolean isCancle = false;
	RelativeLayout rl_delete;//完成按钮
	Login userInfo;//用户登录信息
	/**
	 * Comma-separated ids built in onClick for the delete request, for example selected ids 3, 7
	 * and 9 give "3,7,9".
	 */
	String idList;//删除的经手人ID
	RelativeLayout rl_cancle;//取消按钮
	RelativeLayout rlFirstLoad;//网络弹出框
	RelativeLayout rlLoad;//加载布局
	RelativeLayout rlClick;//重新加载布局
	RelativeLayout rl_content;//内容全部布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handlers_manage);
		init();
	}

	/**
	 * 初始化控件和相应的类
	 */
	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) findViewById(R.id.rl_firstLoad);
		// The loading and retry views are children of the rlFirstLoad overlay.
		rlLoad = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_load);
		rlClick = (RelativeLayout) rlFirstLoad.findViewById(R.id.rl_click);
		rlClick.setOnClickListener(this);
		rl_delete = (RelativeLayout) this.findViewById(R.id.rl_delete);
		rl_delete.setOnClickListener(this);
		rl_cancle = (RelativeLayout) this.findViewById(R.id.rl_cancle);
		rl_cancle.setOnClickListener(HandlersManageActivity.this);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("经手人管理");
		RelativeLayout rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setVisibility(View.VISIBLE);
		rlEditor.setOnClickListener(this);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("添加");
		lv_view = (ListView) findViewById(R.id.lv_view);
		// mList is passed to the adapter here and is never reassigned after this point; later
		// loads only clear and refill it.
		mList = new ArrayList<GetHandler>();
		mAdapter = new HandlersMangeAdapter(this, mList, isNeedChecked,isCancle);
		lv_view.setAdapter(mAdapter);
		getServerData();//数据接口请求
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_cancle://点击后，复选框消失
			// Cancelling builds a new adapter over the same mList with isCancle true instead of
			// changing the existing one.
			isCancle = true;
			mAdapter = new HandlersMangeAdapter(this, mList, isNeedChecked,isCancle);
			lv_view.setAdapter(mAdapter);
			break;
		case R.id.rl_delete:
			// listItemID holds the selected entries; with none selected nothing is sent.
			if (mAdapter.listItemID.size() == 0) {
				ToastUtil.showmToast(HandlersManageActivity.this, "没有选中任何记录", 100);
			} else {
				StringBuilder sb = new StringBuilder();
				for (int index = 0; index < mAdapter.listItemID.size(); index++) {
					// The last id gets no trailing comma.
					if (index == mAdapter.listItemID.size() - 1) {
						sb.append(mAdapter.listItemID.get(index).id);
					} else {
						sb.append(mAdapter.listItemID.get(index).id + ",");
					}
				}
				idList = sb.toString();
				// The delete request itself is sent only from the dialog's OK button.
				SureDelete();
			}
			break;
		case R.id.rl_editor://经手人添加
			Intent intent = new Intent(HandlersManageActivity.this, HandlersAddActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_click://数据加载
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			getServerData();
			break;
		}
	}

	// 获取经手人名称
	private void getServerData() {
		// Offline, the spinner is hidden and the retry layout shown; tapping it (rl_click) calls
		// this method again.
		if(!ConnectivityUtil.isOnline(this)){
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
		}else{
			if(!StringUtil.isSame(userInfo.id, "")){

				ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
				// 文本参数
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("companyId", userInfo.companyid);
				RequestEntity entity = new RequestEntity("http://service.example:10000/CommercialService.asmx/GetHandler",
						1, textFields);
				apiCaller.call(entity, this);
			}
		}

	}
	
	// 删除经手人
	private void DelHandlerList() {
		// idList must already hold the ids joined in onClick; they go out as one comma-separated
		// id parameter.
		ApiCaller apiCaller = new ApiCaller(new DelHandlerListHttpCallBack(this));
		// 文本参数
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("id", idList);
		textFields.put("companyid", userInfo.companyid);
		textFields.put("userId", userInfo.id);
		textFields.put("token", userInfo.token);		
		RequestEntity entity = new RequestEntity("http://service.example:10000/CommercialService.asmx/DelHandlerList",
				1, textFields);
		apiCaller.call(entity, this);		
	}

	/**
	 * 删除经手人接口回调
	 */
	class DelHandlerListHttpCallBack extends DefaultHttpCallback {

		public DelHandlerListHttpCallBack(Context context) {
			super(context);

		}
		
		@Override
		public void onResponseSuccess(String result) {
			// After a delete the list is fetched again; a failure keeps the current list and
			// selection.
			isNeedChecked = false;
            ToastUtil.showmToast(HandlersManageActivity.this, "删除成功", 100);
            getServerData();
		}
		
		@Override
		public void onResponseFailed(String result) {
            ToastUtil.showmToast(HandlersManageActivity.this, "删除失败", 100);
		}
	}
	
	class ServerHttpListener extends DefaultHttpCallback {
		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Both outcomes reveal the content and hide the loading overlay, so after a failed
			// load the previous or empty list is shown.
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			mList.clear();
			// The selection is cleared together with the data, so ids from the old list cannot go
			// into a later delete.
			mAdapter.listItemID.clear();
			List<GetHandler> list = JsonUtil.toObjectList(result, GetHandler.class);
			if (list != null && list.size() > 0) {
				mList.addAll(list);
			}
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * 弹出框出现
	 */
	private void SureDelete() {
		LayoutInflater inflater_v = LayoutInflater.from(this);
		final View dialog_v = inflater_v.inflate(R.layout.delete_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Button bn_cancle = (Button) dialog_v.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) dialog_v.findViewById(R.id.bn_ok);
		// The dialog is shown before its content view is set; cancel, OK and a touch outside all
		// close it, and only OK goes on to DelHandlerList.
		dialog.show();
		dialog.setContentView(dialog_v);
		dialog.setCanceledOnTouchOutside(true);
		bn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				DelHandlerList();
			}
		});
		bn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume, including the first one right after onCreate, is what shows
		// a handler added in HandlersAddActivity on return.
		getServerData();
		super.checkToken();
		MobclickAgent.onPageStart("HandlersManageActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HandlersManageActivity");
		MobclickAgent.onPause(this);
	}
}
