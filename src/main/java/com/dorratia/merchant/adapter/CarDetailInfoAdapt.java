/*
 * Shows a customer's cars in a list, one row per MainMemberCar with its licence and model name.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.MainMemberCar;

import java.util.List;

/**
 * 客户的车辆列表
 */
public class CarDetailInfoAdapt extends BaseAdapter {
	/**
	 * The list is held as given, so changes made to it by the caller show after a redraw.
	 */
	List<MainMemberCar> mlist;
	Activity activity;

	public CarDetailInfoAdapt(List<MainMemberCar> mlist, Activity activity) {
		this.mlist = mlist;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; the holder stored as its tag
		// saves repeated findViewById calls.
		if (conView == null) {
			viewHolder = new ViewHolder();
			// Inflating with a null parent means the layout_ attributes of the row's root are not
			// applied.
			conView = LayoutInflater.from(activity).inflate(R.layout.view_custom_detail_item, null);
			viewHolder.tvCarlince = (TextView) conView.findViewById(R.id.tv_carlince);
			viewHolder.tvCarModel = (TextView) conView.findViewById(R.id.tv_car_model);
			conView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) conView.getTag();
		}
		MainMemberCar car = mlist.get(position);
		viewHolder.tvCarlince.setText(car.carlicence);
		viewHolder.tvCarModel.setText(car.carmodelname);
		return conView;
	}

	class ViewHolder {
		TextView tvCarlince;
		TextView tvCarModel;
	}
}
