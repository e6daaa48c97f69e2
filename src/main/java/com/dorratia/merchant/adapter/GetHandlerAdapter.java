/*
 * Shows GetHandler names in spinner_dropdown rows, using the same inflate-once, tag-cached
 * Viewholder pattern as GetAccTypeAdapter. Only the name field is read from each entry, and it is
 * rewritten on every bind.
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

public class GetHandlerAdapter extends BaseAdapter {
	List<GetHandler> mListHandler;
	Activity activity;

	/**
	 * Stores the caller's list reference; getCount and getView read it directly, so changes show
	 * once the caller notifies the adapter.
	 */
	public GetHandlerAdapter(Activity activity, List<GetHandler> mListHandler) {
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
		GetHandler mGetHandler = mListHandler.get(position);
		// Only name is shown; the selected GetHandler is reached through getItem with the
		// spinner's position.
		viewholder.tvNo.setText(mGetHandler.name);

		return converView;
	}

	class Viewholder {
		TextView tvNo;
	}
}
