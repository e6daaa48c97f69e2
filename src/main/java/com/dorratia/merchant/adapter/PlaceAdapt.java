/*
 * Backs a simple list of place names taken straight from a String array. The count, the item and
 * the row text all index the same array, and getCount reads its length on every call.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;

/**
 * 数据适配Adapter
 * 
 */
public class PlaceAdapt extends BaseAdapter {
	Activity activity;
	String[] places;

	public PlaceAdapt(Activity activity, String[] places) {
		this.activity = activity;
		this.places = places;
	}

	@Override
	public int getCount() {
		return places.length;
	}

	@Override
	public Object getItem(int position) {
		return places[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolder holder;
		if (conView == null) {
			holder = new ViewHolder();
			conView = LayoutInflater.from(activity).inflate(R.layout.view_place_add, null);
			holder.tvName = (TextView) conView.findViewById(R.id.tv_name);
			conView.setTag(holder);
		} else {
			holder = (ViewHolder) conView.getTag();
		}
		// Text is set on every bind, so a recycled row shows its own place name, not the one it
		// was inflated for.
		holder.tvName.setText(places[position]);
		return conView;
	}

	class ViewHolder {
		TextView tvName;
	}
}
