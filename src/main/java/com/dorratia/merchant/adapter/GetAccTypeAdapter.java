/*
 * Feeds a spinner with GetAccType entries, showing each entry's name in the SpinnerText view of
 * the spinner_dropdown layout. getView inflates a row once, caches the text view in a Viewholder
 * tag, and rebinds only the name when the row is reused.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetAccType;

import java.util.List;

public class GetAccTypeAdapter extends BaseAdapter{
	List<GetAccType> mListType;
	Activity activity;
	public GetAccTypeAdapter(Activity activity, List<GetAccType> mListType) {
		this.mListType=mListType;
		this.activity=activity;
	}

	@Override
	public int getCount() {
		return mListType.size();
	}

	@Override
	public Object getItem(int position) {
		return mListType.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift if the backing list changes order or size.
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		Viewholder viewholder;
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(
					R.layout.spinner_dropdown, null);
			viewholder.tvNo=(TextView) converView.findViewById(R.id.SpinnerText);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		// Every bind rewrites the text, so a recycled row never shows a previous entry's name.
		GetAccType mType = mListType.get(position);
			viewholder.tvNo.setText(mType.name);	

		return converView;
	}
	class Viewholder {
		TextView tvNo;
	}
}
