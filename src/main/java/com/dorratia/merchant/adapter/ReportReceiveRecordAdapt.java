/*
 * Lists receipt and payment records, one row per ReceivePaymentReport showing its creation time
 * and amount.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.ReceivePaymentReport;

import java.util.List;

/**
 * 收付款记录
 */
public class ReportReceiveRecordAdapt extends BaseAdapter {
	List<ReceivePaymentReport> mlist;
	Activity activity;

	public ReportReceiveRecordAdapt(List<ReceivePaymentReport> mlist, Activity activity) {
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
		// A row is inflated only when no recycled view is given; its holder is kept as the tag for
		// reuse.
		if (conView == null) {
			viewHolder = new ViewHolder();
			conView = LayoutInflater.from(activity).inflate(
					R.layout.view_report_receive_record_item, null);
			viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
			viewHolder.tvPrice = (TextView) conView.findViewById(R.id.tv_price);
			conView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) conView.getTag();
		}
		ReceivePaymentReport report = mlist.get(position);
		viewHolder.tvTime.setText(report.createtime);
		// The amount is prefixed with ¥ as plain text, with no number formatting.
		viewHolder.tvPrice.setText("¥" + report.amt);
		return conView;
	}

	class ViewHolder {
		TextView tvTime;
		TextView tvPrice;
	}
}
