/*
 * Shows each found user as a row of name, mobile and car licence with an add button, and posts
 * that user to the AddMember service for the logged-in merchant. The saved Login is read once in
 * the constructor and supplies the token, userId and companyid of every request. A click runs
 * addMember, then ApiCaller, then AddMemberHttpListener, which on success stores "1" under
 * "customCustomAdd" in AppContext and shows a toast. Failures fall to DefaultHttpCallback's
 * logging and toast.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.YanngCheMember;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 优途客户添加: the users found by key; a row's add button makes that user a customer (AddMember,
 * as the quick customer add does).
 */
public class YcbCustomtersAddAdapter extends BaseAdapter {
	Activity activity;
	List<YanngCheMember> list;
	Login userInfo;

	public YcbCustomtersAddAdapter(Activity activity, List<YanngCheMember> list) {
		this.activity = activity;
		this.list = list;
		try {
			// Reading the saved user can throw; the error is only logged and userInfo stays null,
			// which turns every later add click into a no-op.
			userInfo = (Login) new PreferencesUtils(activity).getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		Viewholder viewholder;
		// A recycled row keeps its holder in the view tag, so the four lookups run once per
		// inflated row.
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(R.layout.view_ycbcustomers_add_item, null);
			viewholder.tvName = (TextView) converView.findViewById(R.id.tv_name);
			viewholder.tvPhone = (TextView) converView.findViewById(R.id.tv_phone);
			viewholder.tvCarlince = (TextView) converView.findViewById(R.id.tv_carlince);
			viewholder.tvAdd = (TextView) converView.findViewById(R.id.tv_add);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		final YanngCheMember member = list.get(position);
		viewholder.tvName.setText(member.name);
		viewholder.tvPhone.setText(member.mobile);
		viewholder.tvCarlince.setText(member.carlicence);
		// A new listener is set on each bind, so a recycled row's button adds the member it now
		// shows, not the one it was first made for.
		viewholder.tvAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMember(member);
			}
		});
		return converView;
	}

	private void addMember(YanngCheMember member) {
		if (userInfo == null) {
			return;
		}
		// carlicence is shown in the row but is not part of the request.
		ApiCaller apiCaller = new ApiCaller(new AddMemberHttpListener(activity));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", userInfo.token);
		textFields.put("userId", userInfo.id);
		textFields.put("name", member.name);
		textFields.put("mobile", member.mobile);
		textFields.put("companyid", userInfo.companyid);
		RequestEntity entity = new RequestEntity("http://service.example:10000/CommercialService.asmx/AddMember",
				1, textFields);
		apiCaller.call(entity, activity);
	}

	class AddMemberHttpListener extends DefaultHttpCallback {
		public AddMemberHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			AppContext.getInstance().put("customCustomAdd", "1");
			ToastUtil.showmToast(activity, "添加客户成功", 100);
		}

		@Override
		public void onResponseFailed(String result) {
			// Adds nothing to the base behaviour: the failure is logged, and a text table in the
			// reply is shown as a toast.
			super.onResponseFailed(result);
		}
	}

	class Viewholder {
		TextView tvName, tvPhone, tvCarlince, tvAdd;
	}
}
