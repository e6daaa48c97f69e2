/*
 * Lists handler names in the handler choice dialog, one row per GetHandler showing its name.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetHandler;

import java.util.List;

/**
 * 经手人选择对话框
 */
public class HandlerDialogAdapter extends BaseAdapter {
	List<GetHandler> mListHandler;
	Activity activity;

	public HandlerDialogAdapter(List<GetHandler> mListHandler, Activity activity) {
		this.mListHandler = mListHandler;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return mListHandler.size();
	}

	@Override
	public Object getItem(int position) {
		return mListHandler.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		Viewholder viewholder;
		// A row is inflated only when no recycled view is given; the holder kept as its tag saves
		// repeated lookups.
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(
					R.layout.view_handler_dialog_item, null);
			viewholder.tvName = (TextView) converView.findViewById(R.id.tv_name);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		// The name is read from the list at draw time, so list changes show after a redraw.
		viewholder.tvName.setText(mListHandler.get(position).name);
		return converView;
	}

	class Viewholder {
		TextView tvName;
	}
}
