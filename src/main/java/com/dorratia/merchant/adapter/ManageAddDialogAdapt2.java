/*
 * Adapts a list of GetAccType entries to dialog rows that show each entry's name on one fixed
 * background colour. getView reuses a recycled row through the holder stored in its tag and reads
 * the entry at the same index that getItem returns.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetAccType;

import java.util.List;

/**
 * 数据适配Adapter
 *
 */
public class ManageAddDialogAdapt2 extends BaseAdapter {
	List<GetAccType> mlistBean;
	Activity activity;

	public ManageAddDialogAdapt2(List<GetAccType> list, Activity activity) {
		mlistBean = list;
		this.activity = activity;
	}

	public int getCount() {
		return mlistBean.size();
	}

	public Object getItem(int position) {
		return mlistBean.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolde holde;
		// The holder is created and tagged only when no view is recycled. Later binds fetch it
		// back with getTag, so findViewById runs once per inflated row.
		if (conView == null) {
			holde = new ViewHolde();
			conView = LayoutInflater.from(activity).inflate(R.layout.view_manage_add_dialog_item, null);
			holde.tvName = (TextView) conView.findViewById(R.id.tv_name);
			conView.setTag(holde);
		} else {
			holde = (ViewHolde) conView.getTag();
		}

		// The same colour is set on every bind, which overwrites any colour a recycled view
		// carried.
		conView.setBackgroundColor(activity.getResources().getColor(R.color.zongse_color));
		GetAccType bean = mlistBean.get(position);
		if (bean != null) {
			holde.tvName.setText(bean.name);
		}
		return conView;
	}

	class ViewHolde {
		TextView tvName;
	}

}
