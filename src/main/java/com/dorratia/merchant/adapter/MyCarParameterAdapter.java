/*
 * Lists car parameters, one row per MyCarParameter, showing the parameter's id field as the row
 * text.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.MyCarParameter;

import java.util.List;

/**
 * 车辆参数
 */
public class MyCarParameterAdapter extends BaseAdapter {
	Activity activity;
	List<MyCarParameter> list;

	public MyCarParameterAdapter(Activity activity, List<MyCarParameter> list) {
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
			converView = LayoutInflater.from(activity).inflate(R.layout.view_car_parameter_item, null);
			viewholder.tvParameterName = (TextView) converView.findViewById(R.id.tv_parameter_name);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		// The displayed text is the parameter's id field, not a separate name field.
		viewholder.tvParameterName.setText(list.get(position).id);
		return converView;
	}

	class Viewholder {
		TextView tvParameterName;
	}
}
