/*
 * Lists nearby suppliers by name and distance, and each row's add area opens
 * SupplierShopAddActivity2. The click handler copies the row's companyid and suppliername into a
 * new GetQpSupplier. That object is passed as the intent extra "getQpSupplier", so the target
 * screen gets only those two fields filled.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetCompanyForMap;
import com.dorratia.merchant.model.GetQpSupplier;
import com.dorratia.merchant.ui.purchase.SupplierShopAddActivity2;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

/**
 * 数据适配Adapter
 * 
 */
public class NearSupplyAdapt extends BaseAdapter {
	List<GetCompanyForMap> mlist;
	Activity activity;

	public NearSupplyAdapt(List<GetCompanyForMap> list, Activity activity) {
		mlist = list;
		this.activity = activity;
	}

	public int getCount() {
		return mlist.size();
	}

	public Object getItem(int position) {
		return mlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolder holder;
		if (conView == null) {
			holder = new ViewHolder();
			conView = LayoutInflater.from(activity).inflate(R.layout.view_near_supply_item, null);
			holder.tvName = (TextView) conView.findViewById(R.id.tv_name);
			holder.tvDistance = (TextView) conView.findViewById(R.id.tv_distance);
			holder.lyAdd = (LinearLayout) conView.findViewById(R.id.ly_add);
			conView.setTag(holder);
		} else {
			holder = (ViewHolder) conView.getTag();
		}
		// Declared final so the anonymous click listener can capture this bind's model. Each bind
		// installs a new listener that replaces the one a recycled view held, so a tap opens the
		// supplier of the row now shown.
		final GetCompanyForMap model = mlist.get(position);
		holder.tvName.setText(model.suppliername);
		// Distance is converted and shown only when non-empty. Otherwise the view is cleared.
		if (!StringUtil.isEmpty(model.distance)) {
			holder.tvDistance.setText(StringUtil.convertTodouble(model.distance));
		} else {
			holder.tvDistance.setText("");
		}
		holder.lyAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, SupplierShopAddActivity2.class);
				// companyname is filled from suppliername, the same value shown in tvName.
				GetQpSupplier getQpSupplier = new GetQpSupplier();
				getQpSupplier.companyid = model.companyid;
				getQpSupplier.companyname = model.suppliername;
				intent.putExtra("getQpSupplier", getQpSupplier);
				activity.startActivity(intent);
			}
		});
		return conView;
	}

	class ViewHolder {
		TextView tvName;
		LinearLayout lyAdd;
		TextView tvDistance;
	}

}
