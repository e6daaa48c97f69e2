/*
 * Shows a customer's questions in a list, one row per MemberQuestion displaying its content text.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.MemberQuestion;

import java.util.List;

/**
 * 客户的问题
 */
public class MemberQuestionAdapter extends BaseAdapter {
	Activity activity;
	List<MemberQuestion> list;

	public MemberQuestionAdapter(Activity activity, List<MemberQuestion> list) {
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
			converView = LayoutInflater.from(activity).inflate(R.layout.view_member_question, null);
			viewholder.tvContent = (TextView) converView.findViewById(R.id.tv_content);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		// The content is read from the list at draw time, so edits to the list show on the next
		// redraw.
		viewholder.tvContent.setText(list.get(position).content);
		return converView;
	}

	class Viewholder {
		TextView tvContent;
	}
}
