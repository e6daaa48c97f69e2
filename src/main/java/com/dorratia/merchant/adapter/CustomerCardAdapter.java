/*
 * Lists a customer's cars as single-choice rows, each with a model name, plate, image and radio
 * button. The one selected index lives in isCheck, and every bind sets each row's radio button
 * from it. The owning CustomerCardActivity is told about the choice through setDefaultCarlicence:
 * with flag 0 for the row marked default, and with 1 when the user taps a row.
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
import com.dorratia.merchant.model.Membercar;
import com.dorratia.merchant.ui.customer.CustomerCardActivity;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class CustomerCardAdapter extends BaseAdapter {
	CustomerCardActivity activity;
	/**
	 * isCheck is -1 when no row is selected. first becomes 1 after the default row has been
	 * adopted, and it never goes back to 0.
	 */
	int isCheck = -1, first = 0;
	List<Membercar> list;
	ImageLoader mImageLoader;

	public CustomerCardAdapter(Activity activity, List<Membercar> list) {
		// The cast requires that the adapter be built by a CustomerCardActivity; any other
		// activity throws ClassCastException here.
		this.activity = (CustomerCardActivity) activity;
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
		final Membercar membercar = list.get(position);
        // The default row is adopted only when getView first binds it, so a default row that has
        // never been on screen is not reported until it is scrolled into view.
        if(StringUtil.isSame(membercar.isdefault,"1") && first==0){
             isCheck=position;
            first=1;
            activity.setDefaultCarlicence(membercar.id,0);
        }
		// The placeholder is set first so a recycled row never keeps the previous car's image
		// while the new one loads.
		viewholder.ivUrl.setImageResource(R.drawable.car_url);
		if (!StringUtil.isEmpty(membercar.defaultimgurl)) {
			String[] urls=membercar.defaultimgurl.split(";");
			// The length check matters because split drops trailing empty strings, so a value of
			// ";" alone gives an empty array.
			if(urls.length>0){
				mImageLoader.DisplayImage(urls[0],
						viewholder.ivUrl, false);
			}
		}
		if (isCheck == position) {
			viewholder.rbCheck.setChecked(true);
		} else {
			viewholder.rbCheck.setChecked(false);
		}
		viewholder.tvCarName.setText(membercar.carmodelname);
		viewholder.tvCarlience.setText(membercar.carlicence);
		viewholder.layoutCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isCheck = position;
				activity.setDefaultCarlicence(membercar.id,1);
				// Rebinding all rows unchecks whichever radio button was checked before, keeping a
				// single selection.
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
