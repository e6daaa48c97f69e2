/*
 * Lists the company's account types and lets the user select entries to delete or open
 * TypeAddActivity to add one. getServerData loads the list on creation, on every resume and after
 * each successful delete. Its success callback clears mList and the adapter's selection, refills
 * the list and notifies the adapter. Deleting joins the ids of the selected items in the adapter's
 * listItemID into a comma string, confirms in a dialog, then posts it. While offline, the loading
 * area shows a retry target instead of sending a request.
 */
package com.dorratia.merchant.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.TypeManageAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetAccType;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeManageActivity extends Activity implements OnClickListener {

	/**
	 * Passed to TypeManageAdapter only when an adapter is built, so later changes reach only
	 * adapters created afterwards.
	 */
	boolean isNeedChecked;
	/**
	 * rlLoad and rlClick sit inside rlFirstLoad; only one of the two is shown at a time, loading
	 * or retry.
	 */
	RelativeLayout rl_delete,rl_cancle,rlFirstLoad,rlClick,rlLoad;
	List<GetAccType> mList;
	TypeManageAdapter mAdapter;
	ListView lv_view;
	
	boolean isCancle=false;
	Login userInfo;
	RelativeLayout rl_content;
	int typeid;
	/**
	 * Comma-joined ids of the selected rows, built in onClick and sent by DelAccTypeList.
	 */
	String idList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_manage);
		init();
	}

	private void init() {
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		rl_content=(RelativeLayout) findViewById(R.id.rl_content);
		
		rlFirstLoad=(RelativeLayout) findViewById(R.id.rl_firstLoad);
		rlLoad=(RelativeLayout)rlFirstLoad.findViewById(R.id.rl_load);
		rlClick=(RelativeLayout)rlFirstLoad.findViewById(R.id.rl_click);
		
		rlClick.setOnClickListener(this);
		
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("类型管理");
		
		rl_delete = (RelativeLayout) this.findViewById(R.id.rl_delete);
		rl_delete.setOnClickListener(this);
		
		rl_cancle = (RelativeLayout) this.findViewById(R.id.rl_cancle);
		rl_cancle.setOnClickListener(this);
		
		RelativeLayout rlEditor = (RelativeLayout) findViewById(R.id.rl_editor);
		rlEditor.setVisibility(View.VISIBLE);
		rlEditor.setOnClickListener(this);
		TextView tvEditor = (TextView) findViewById(R.id.tv_editor);
		tvEditor.setText("添加");
		
		lv_view = (ListView) this.findViewById(R.id.lv_view);
		mList = new ArrayList<GetAccType>();
		// The adapter shares this mList instance, so the callbacks change it in place and then
		// notify.
		mAdapter = new TypeManageAdapter(this, mList,isNeedChecked,isCancle);
		lv_view.setAdapter(mAdapter);
		
		getServerData();

	}
	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_cancle: // 取消操作
			// Rebuilds the adapter over the same mList with isCancle true; nothing in this class
			// sets it back to false.
			isCancle=true;
			mAdapter = new TypeManageAdapter(this, mList,isNeedChecked,isCancle);
			lv_view.setAdapter(mAdapter);
			break;

		case R.id.rl_delete:
			// listItemID holds the items the adapter reports as selected.
			if (mAdapter.listItemID.size()==0) {
				ToastUtil.showmToast(TypeManageActivity.this, "没有选中任何记录", 100);
			}else{
				
				// 选中记录的 id 以逗号拼接
				StringBuilder sb = new StringBuilder();
				// Appends a comma after every id except the last; for example, ids 3, 7 and 9
				// become "3,7,9".
				for (int i = 0; i < mAdapter.listItemID.size(); i++) {
					if (i == mAdapter.listItemID.size() - 1) {
						sb.append(mAdapter.listItemID.get(i).id);

					} else {
						sb.append(String.valueOf(mAdapter.listItemID.get(i).id)
								+ ",");
					}

				}
				idList = sb.toString();
				SureDelete();
			}
		
		break;
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_click:
			// Retry switches the panel back to loading and requests again.
			rlClick.setVisibility(View.GONE);
			rlLoad.setVisibility(View.VISIBLE);
			getServerData();
			break;
		case R.id.rl_editor:
			Intent intent=new Intent(TypeManageActivity.this,TypeAddActivity.class);
			startActivity(intent);
			break;
			
		}
	}

	private void getServerData() {
		// When offline, the retry target is shown and no request is made.
		if (!ConnectivityUtil.isOnline(this)) {
			rlLoad.setVisibility(View.GONE);
			rlClick.setVisibility(View.VISIBLE);
		}else{
			// With no saved login, nothing is sent and the loading panel stays as it is.
			if (userInfo != null) {
				ApiCaller apiCaller = new ApiCaller(new ServerHttpListener(this));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("companyid", userInfo.companyid);
				textFields.put("typeid", -1);
				RequestEntity entity = new RequestEntity(
						"http://api.service.example:10000/CommercialService.asmx/GetAccType", // 账目类型
						1, textFields);
				apiCaller.call(entity, this);
			}
		}
		
	}

	/**
	 * Posts idList with the company id; DelAccTypeList only runs after the confirm button in
	 * SureDelete.
	 */
	private void DelAccTypeList() {
		ApiCaller apiCaller = new ApiCaller(new DelAccTypeListHttpCallBack(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("id", idList);
		textFields.put("companyid", userInfo.companyid);
		RequestEntity entity = new RequestEntity(
				"http://api.service.example:10000/CommercialService.asmx/DelAccTypeList", // 账目类型删除
				1, textFields);
		apiCaller.call(entity, this);
	}
	
	
	class DelAccTypeListHttpCallBack extends DefaultHttpCallback {

		public DelAccTypeListHttpCallBack(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			ToastUtil.showmToast(TypeManageActivity.this, "删除成功", 100);
			isNeedChecked=false;
			// Reloads so the deleted types disappear and the selection is reset.
			getServerData();
		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(TypeManageActivity.this, "删除失败", 100);
		}
	}

	class ServerHttpListener extends DefaultHttpCallback {

		public ServerHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Content is revealed even when parsing yields nothing, which leaves an empty list.
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			mList.clear();
			// Clearing the selection here keeps ids of rows that are no longer listed out of the
			// next delete.
			mAdapter.listItemID.clear();
			List<GetAccType> list = JsonUtil.toObjectList(result,
					GetAccType.class);
			if (list != null && list.size() > 0) {
				mList.addAll(list);
			}
			
			mAdapter.notifyDataSetChanged();
			
		}

		@Override
		public void onResponseFailed(String result) {
			// On failure the loading panel is still hidden and the previous list stays on screen.
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
		}
	}

	/**
	 * Confirmation dialog; only the OK button goes on to DelAccTypeList, while cancel or touching
	 * outside just closes it.
	 */
	private void SureDelete() {
		// 获取布局
		LayoutInflater inflater = LayoutInflater.from(this);
		View exitDialog = inflater.inflate(R.layout.delete_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.alertView);
		Button bnCancle = (Button) exitDialog.findViewById(R.id.bn_cancle);
		Button bn_ok = (Button) exitDialog.findViewById(R.id.bn_ok);

		dialog.show();
		dialog.setContentView(exitDialog);
		dialog.setCanceledOnTouchOutside(true);


		bn_ok.setOnClickListener(new OnClickListener() { // 确定
			public void onClick(View v) {
				dialog.dismiss();
				DelAccTypeList();
			}
		});
		bnCancle.setOnClickListener(new OnClickListener() { // 取消
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads whenever the screen returns to the foreground, for example after TypeAddActivity
		// finishes.
		getServerData();
		MobclickAgent.onPageStart("TypeManageActivity");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TypeManageActivity");
		MobclickAgent.onPause(this);
	}
}
