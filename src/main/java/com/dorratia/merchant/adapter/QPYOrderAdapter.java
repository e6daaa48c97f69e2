/*
 * Lists supplier bills, one GetSupplierBilValues per row, showing the document number, the bill
 * name as state, the creation time and a total with a ¥ prefix. Rows reuse a holder stored in the
 * view tag, so the four text views are looked up once per inflated row.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetSupplierBilValues;

import java.util.List;

/**
 * 订单适配器
 * 
 */
public class QPYOrderAdapter extends BaseAdapter {
	Activity activity;
	List<GetSupplierBilValues> list;

	public QPYOrderAdapter(Activity activity, List<GetSupplierBilValues> list) {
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
		// The position serves as the id, so an id stays with a bill only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		Viewholder viewholder;
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(R.layout.view_qpy_order_item, null);
			viewholder.tv_no = (TextView) converView.findViewById(R.id.tv_no);
			viewholder.tv_tlamt = (TextView) converView.findViewById(R.id.tv_tlamt);
			viewholder.tv_state = (TextView) converView.findViewById(R.id.tv_state);
			viewholder.tv_time = (TextView) converView.findViewById(R.id.tv_time);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		GetSupplierBilValues model = list.get(position);
		if (model != null) {
			viewholder.tv_no.setText(model.docno);
			viewholder.tv_state.setText(model.billname);
			viewholder.tv_time.setText(model.createtime);
			// tlamt is appended as is: "120.5" shows ¥120.5, with no rounding or padding.
			viewholder.tv_tlamt.setText("¥" + model.tlamt);
		}
		return converView;
	}

	class Viewholder {
		TextView tv_no;
		TextView tv_tlamt;
		TextView tv_state;
		TextView tv_time;
	}
}
