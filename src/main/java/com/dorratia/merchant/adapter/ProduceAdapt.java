/*
 * Lists account income items as rows with a type name, an account type, a date, an optional image
 * and an amount. Images load through one ImageLoader created with the adapter. Empty fields are
 * replaced so a recycled row shows nothing left over: no image when imgurl is empty, and ¥0 when
 * tlamt is empty.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.MemberAccIncomeItem;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

/**
 * 数据适配Adapter
 * 
 */
public class ProduceAdapt extends BaseAdapter {
	Activity activity;
	List<MemberAccIncomeItem> list;
	ImageLoader mImageLoader;

	public ProduceAdapt(Activity activity, List<MemberAccIncomeItem> list) {
		this.activity = activity;
		this.list = list;
		// Created once per adapter and shared by every row's image request.
		mImageLoader = new ImageLoader(activity);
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
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder holder;
		if (converView == null) {
			// Views are looked up only on first inflation and then cached in the holder stored in
			// the view tag.
			holder = new ViewHolder();
			converView = LayoutInflater.from(activity).inflate(R.layout.view_produce_item, null);
			holder.ivOrder = (ImageView) converView.findViewById(R.id.iv_order);
			holder.tvOrder = (TextView) converView.findViewById(R.id.tv_order);
			holder.tvState = (TextView) converView.findViewById(R.id.tv_state);
			holder.tvDate = (TextView) converView.findViewById(R.id.tv_date);
			holder.tvMoney = (TextView) converView.findViewById(R.id.tv_money);
			converView.setTag(holder);
		} else {
			holder = (ViewHolder) converView.getTag();
		}
		MemberAccIncomeItem item = list.get(position);
		holder.tvOrder.setText(item.typename);
		holder.tvDate.setText(item.createtime);
		holder.tvState.setText(item.acctype);
		// The image is requested only for a non-empty imgurl. Otherwise ivOrder is cleared.
		if (!StringUtil.isEmpty(item.imgurl)) {
			mImageLoader.DisplayImage(item.imgurl, holder.ivOrder, false);
		} else {
			holder.ivOrder.setImageDrawable(null);
		}
		// Example: an empty tlamt gives ¥0, and a tlamt of "35.00" gives ¥35.00, appended without
		// reformatting.
		if (StringUtil.isEmpty(item.tlamt)) {
			holder.tvMoney.setText("¥0");
		} else {
			holder.tvMoney.setText("¥" + item.tlamt);
		}
		return converView;
	}

	class ViewHolder {
		TextView tvOrder;
		TextView tvState;
		TextView tvDate;
		TextView tvMoney;
		ImageView ivOrder;
	}

}
