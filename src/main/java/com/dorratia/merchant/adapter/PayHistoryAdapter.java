/*
 * Shows payment history rows, one GetPaymentByKey per row, with the supplier name, the amount
 * prefixed by a ¥ sign and the creation time. Rows are recycled through a holder of three text
 * views stored in the view tag.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetPaymentByKey;

import java.util.List;

public class PayHistoryAdapter extends BaseAdapter {
	Activity activity;
	List<GetPaymentByKey> list;

	public PayHistoryAdapter(Activity activity, List<GetPaymentByKey> list) {
		this.activity = activity;
		this.list = list;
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
		// Only a fresh inflation looks up the views. Recycled rows reuse the holder returned by
		// getTag.
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(R.layout.view_pay_history_item, null);
			viewholder.tv_name = (TextView) converView.findViewById(R.id.tv_name);
			viewholder.tv_price = (TextView) converView.findViewById(R.id.tv_price);
			viewholder.tv_time = (TextView) converView.findViewById(R.id.tv_time);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		GetPaymentByKey model = list.get(position);
		if (model != null) {
			viewholder.tv_name.setText(model.suppliername);
			// The amount is concatenated as is: an amt of 12.5 shows ¥12.5, and a null amt prints
			// as ¥null under Java string concatenation.
			viewholder.tv_price.setText("¥" + model.amt);
			viewholder.tv_time.setText(model.createtime);
		}
		return converView;
	}

	class Viewholder {
		TextView tv_name;
		TextView tv_price;
		TextView tv_time;
	}
}
