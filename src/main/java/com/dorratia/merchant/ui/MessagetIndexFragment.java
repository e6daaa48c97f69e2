/*
 * Lists the signed-in user's chat records fetched from the service and marks a record read when it
 * is opened. init loads the saved Login and probes the chat SDK; if the probe throws, it logs out,
 * then registers and logs in the chat account on a background thread. The list view is bound to an
 * adapter over mCharrecords, and GetCharrecordHttpListener refills that same list, dropping
 * records with an empty name. Tapping a record opens SupplierDialogAcitivty and sends
 * SetRecordRead, whose success sets an AppContext flag and fetches the list again.
 */
package com.dorratia.merchant.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.MessageAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.ConnectivityUtil;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Charrecord;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.purchase.SupplierDialogAcitivty;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.view.AppContext;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessagetIndexFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private Activity activity;
	ListView lv_message;
	RelativeLayout rl_content, rlFirstLoad;
	TextView tvNodate;
	private Login userInfo;
	MessageAdapter mAdapter;
	/**
	 * The adapter holds this exact list, so responses must change it in place with clear and
	 * addAll; reassigning the field would leave the adapter showing the old list.
	 */
	List<Charrecord> mCharrecords;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Kept for contexts in requests and for runOnUiThread from the registration thread.
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_index, null);
		init(view);
		return view;
	}

	private void init(View view) {
		RelativeLayout rl_back = (RelativeLayout) view
				.findViewById(R.id.rl_back);
		rl_back.setVisibility(View.GONE);
		// A failed preference read is logged and leaves userInfo null, which the recovery branch
		// below checks before using it.
		try {
			PreferencesUtils preferencesUtils = new PreferencesUtils(activity);
			userInfo = (Login) preferencesUtils
					.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		// 聊天服务不可用时重新注册并登录
		try {
			// getConversation serves only as a probe; any exception from it triggers logout
			// followed by registration and login with the stored uid.
			EMChatManager.getInstance().getConversation("demo_user");
		
		} catch (Exception e) {
			if (userInfo != null)
			{
				EMChatManager.getInstance().logout();
				regesitHuanxinHandler(userInfo.uid);// 注册环信
			}
		}
		rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
		rlFirstLoad = (RelativeLayout) view.findViewById(R.id.first_load);
		tvNodate = (TextView) view.findViewById(R.id.tv_no_date);
		TextView tvTitile = (TextView) view.findViewById(R.id.tv_title);
		tvTitile.setText("消息");
		lv_message = (ListView) view.findViewById(R.id.lv_message);
		// The list exists before the adapter and the request, because the response listener clears
		// and fills it.
		mCharrecords = new ArrayList<>();
		
		mAdapter = new MessageAdapter(activity, mCharrecords);
		lv_message.setAdapter(mAdapter);
		lv_message.setOnItemClickListener(this);
		getServerData();
	}

	public void regesitHuanxinHandler(final String uid) {

		// Account creation is a blocking network call, so it runs on a new thread and hands each
		// outcome back to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					EMChatManager.getInstance().createAccountOnServer(uid,
							"CHAT_PASSWORD");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							loginHuanxin(uid);
						}
					});
				} catch (final EaseMobException e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Error codes are traced as: -1001 shows a network toast, -1015 goes
							// on to login as on success, -1021 only logs the code, any other code
							// logs the message.
							if (!StringUtil.isEmpty(e)) {
								int errorCode = e.getErrorCode();
								if (errorCode == -1001) {
									Toast.makeText(activity,
											"网络异常，请检查网络！",
											Toast.LENGTH_SHORT).show();
								} else if (errorCode == -1015) {
									loginHuanxin(uid);
								} else if (errorCode == -1021) {
									LogFactory.createLog().e(
											errorCode);
								} else {
									LogFactory.createLog().e(
											e.getMessage());
								}
							}
						}
					});
				}
			}
		}).start();

	}

	/**
	 * 登录环信
	 */
	private void loginHuanxin(final String uid) {
		// On success all conversations are loaded into the chat manager; progress is ignored and
		// errors are only logged.
		EMChatManager.getInstance().login(uid, "CHAT_PASSWORD", new EMCallBack() {

			@Override
			public void onSuccess() {
				LogFactory.createLog().i("登录成功"+uid);
				
				EMChatManager.getInstance().loadAllConversations();
				EMChatManager.getInstance().getAllConversations();
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				LogFactory.createLog().e(message);
			}

		});

	}

	/**
	 * 获取服务器数据
	 */
	private void getServerData() {
		// Nothing is requested when offline, so the first-load view stays visible because only the
		// response listener hides it.
		if (ConnectivityUtil.isOnline(activity)) {

			// 创建请求对象
			ApiCaller apiCaller = new ApiCaller(
					new GetCharrecordHttpListener(activity));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("useruid", userInfo.uid);

			LogFactory.createLog().i(textFields);

			RequestEntity entity = new RequestEntity("http://www.dorratia.example:10000/CommercialService.asmx/GetCharrecord",
					1, textFields);
			apiCaller.call(entity, activity);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mCharrecords directly because the adapter is built on that same
		// list.
		Charrecord charrecord = mCharrecords.get(position);
		Intent intent =new Intent(activity, SupplierDialogAcitivty.class);
		intent.putExtra("charrecord", charrecord);
		startActivity(intent);
		// 标记消息已读

		setRecordRead(charrecord.uid);
	}

	class GetCharrecordHttpListener extends DefaultHttpCallback {

		public GetCharrecordHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			// Success shows the content, hides the first-load view and clears any earlier no-data
			// text.
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			tvNodate.setVisibility(View.GONE);

			// Cleared first so each response replaces the list instead of appending; for example
			// three returned records with one empty name leave two rows.
			mCharrecords.clear();
			List<Charrecord> list = JsonUtil.toObjectList(result,
					Charrecord.class);
			for (Iterator<Charrecord> iterator = list.iterator(); iterator
					.hasNext();) {
				Charrecord charrecord = iterator.next();
				if (StringUtil.isEmpty(charrecord.name)) {

					// Removing through the iterator allows filtering while iterating without a
					// concurrent modification error.
					iterator.remove();
				}
			}
			mCharrecords.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			rl_content.setVisibility(View.VISIBLE);
			rlFirstLoad.setVisibility(View.GONE);
			// Only a state of "-1" shows the no-data text; other failures just hide the loading
			// view and keep the current rows.
			String state = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(state, "-1")) {
				tvNodate.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 标记已读
	 */
	private void setRecordRead(String uid) {
		if (ConnectivityUtil.isOnline(activity)) {

			// 创建请求对象
			ApiCaller apiCaller = new ApiCaller(
					new SetRecordReadHttpListener(activity));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("userid", userInfo.id);
			textFields.put("useruid", userInfo.uid);
			textFields.put("fromuid", uid);
			LogFactory.createLog().i(textFields);
			// The token is added after the log line, so the logged map does not include it.
			textFields.put("token", userInfo.token);

			RequestEntity entity = new RequestEntity("http://www.dorratia.example:10000/CommercialService.asmx/SetRecordRead",
					1, textFields);
			apiCaller.call(entity, activity);
		}

	}

	class SetRecordReadHttpListener extends DefaultHttpCallback {

		public SetRecordReadHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
	
			// The "alreadyReday" entry is set to "1" for other screens, then the list is fetched
			// again.
			AppContext.getInstance().put("alreadyReday", "1");

			getServerData();
		}

		@Override
		public void onResponseFailed(String result) {
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MessagetIndexFragment"); // 统计页面
		// Refreshing on resume redraws rows from the current list when returning from the record
		// screen; mAdapter is already set because onCreateView runs before onResume.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MessagetIndexFragment");
	}
}
