/*
 * Lists car models as single-choice rows showing a model name, plate, image and radio button, for
 * use inside CustomAddActivity. The selected index is held in isCheck, and every bind derives each
 * radio button's state from it. A tap stores the row's position and reports it to the activity
 * through setDefaultCarlicence(position).
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.CarModel;
import com.dorratia.merchant.ui.customer.CustomAddActivity;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class CustomerCardAdapter2 extends BaseAdapter {
	CustomAddActivity activity;
	/**
	 * isCheck starts at -1, so no row is checked until the user taps one; first is never read or
	 * changed here.
	 */
	int isCheck = -1, first = 0;
	List<CarModel> list;
	ImageLoader mImageLoader;

	public CustomerCardAdapter2(Activity activity, List<CarModel> list) {
		// The constructor needs a CustomAddActivity, since the cast throws ClassCastException for
		// any other activity.
		this.activity = (CustomAddActivity) activity;
		this.list = list;
		mImageLoader = new ImageLoader(activity);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		Viewholder viewholder;
		if (view == null) {
			viewholder = new Viewholder();
			view = LayoutInflater.from(activity).inflate(
					R.layout.view_custom_card_item, null);
			viewholder.tvCarName = (TextView) view
					.findViewById(R.id.tv_car_name);
			viewholder.tvCarlience = (TextView) view
					.findViewById(R.id.tv_carlience);
			viewholder.layoutCheck = (LinearLayout) view
					.findViewById(R.id.layout_check);
			viewholder.rbCheck = (RadioButton) view.findViewById(R.id.rb_check);
			viewholder.ivUrl = (ImageView) view.findViewById(R.id.iv_url);
			view.setTag(viewholder);
		} else { 
			viewholder = (Viewholder) view.getTag();
		}
		final CarModel membercar = list.get(position);
		// Resetting to the placeholder before loading keeps a recycled row from briefly showing
		// another model's image.
		viewholder.ivUrl.setImageResource(R.drawable.car_url);
		if (!StringUtil.isEmpty(membercar.carimgurl)) {
			mImageLoader.DisplayImage(membercar.carimgurl,
						viewholder.ivUrl, false);
		}else{
			viewholder.ivUrl.setImageResource(R.drawable.car_url);
			
		}
		// The radio button is set on every bind because recycled views keep their checked state
		// from earlier rows.
		if (isCheck == position) {
			viewholder.rbCheck.setChecked(true);
		} else {
			viewholder.rbCheck.setChecked(false);
		}
		viewholder.tvCarName.setText(membercar.modelname);
		viewholder.tvCarlience.setText(membercar.carlicence);
		viewholder.layoutCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isCheck = position;
				// The activity receives a list position, not an id, so it has to index the same
				// list this adapter holds.
				activity.setDefaultCarlicence(position);
				// A full rebind clears the previously checked row, so at most one radio button
				// stays checked.
				notifyDataSetChanged();
			}
		});
		return view;
	}

	class Viewholder {
		TextView tvCarName, tvCarlience;
		LinearLayout layoutCheck;
		RadioButton rbCheck;
		ImageView ivUrl;
	}
}
