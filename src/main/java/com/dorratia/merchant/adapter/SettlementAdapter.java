/*
 * Feeds a spinner its settlement choices, one plain string per row in the SpinnerText view.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;

import java.util.List;

/**
 * 结算方式 (现金 / 挂账) for a Spinner; the same spinner_dropdown row is used closed and open.
 */
public class SettlementAdapter extends BaseAdapter {
	Activity activity;
	List<String> mList;

	public SettlementAdapter(Activity activity, List<String> mList) {
		this.activity = activity;
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		Viewholder viewholder;
		// A row is inflated only when no recycled view is given; its holder is kept as the tag for
		// reuse.
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(
					R.layout.spinner_dropdown, null);
			viewholder.tvNo = (TextView) converView
					.findViewById(R.id.SpinnerText);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		viewholder.tvNo.setText(mList.get(position));
		return converView;
	}

	class Viewholder {
		TextView tvNo;
	}
}
