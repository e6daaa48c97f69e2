/*
 * Lists income and expense details, one row per AccntByDate showing its name, total with ¥,
 * payment method name and creation time.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.AccntByDate;

import java.util.List;

/**
 * 收支明细
 */
public class ReportRewardDeatilAdapt extends BaseAdapter {
	List<AccntByDate> mlist;
	Activity activity;

	public ReportRewardDeatilAdapt(List<AccntByDate> mlist, Activity activity) {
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
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is given; the holder kept as its tag holds
		// the four text views.
		if (conView == null) {
			viewHolder = new ViewHolder();
			conView = LayoutInflater.from(activity).inflate(R.layout.report_reward_detail_item, null);
			viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
			viewHolder.tvPrice = (TextView) conView.findViewById(R.id.tv_price);
			viewHolder.tvPay = (TextView) conView.findViewById(R.id.tv_pay);
			viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
			conView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) conView.getTag();
		}
		AccntByDate accntByDate = mlist.get(position);
		viewHolder.tvName.setText(accntByDate.name);
		// tlamt is shown as plain text after ¥, with no formatting.
		viewHolder.tvPrice.setText("¥" + accntByDate.tlamt);
		viewHolder.tvPay.setText(accntByDate.paymentsname);
		viewHolder.tvTime.setText(accntByDate.createtime);
		return conView;
	}

	class ViewHolder {
		TextView tvName;
		TextView tvPrice;
		TextView tvPay;
		TextView tvTime;
	}
}
