/*
 * Shows report rows by period, each with its date name and one amount, prefixed with ¥. Which
 * amount field is shown depends on the mode number passed at construction.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.MemberReport;

import java.util.List;

/**
 * 按天、周、月、年的报表行。The mode is the fragment's position: 1 应收 and 2 应付 show leftamt,
 * 3 收款 and 4 付款 show tlamt, 5 shows gatamt and 6 payamt, the amount the row's tap passes on.
 */
public class ReportReceiveFragmentAdapt extends BaseAdapter {
	Activity activity;
	List<MemberReport> mlist;
	/**
	 * The mode number, compared in getView; the getView argument of the same name is the row
	 * index, hence this.position there.
	 */
	int position;

	public ReportReceiveFragmentAdapt(Activity activity, List<MemberReport> mlist, int position) {
		this.activity = activity;
		this.mlist = mlist;
		this.position = position;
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
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (conView == null) {
			viewHolder = new ViewHolder();
			conView = LayoutInflater.from(activity).inflate(
					R.layout.view_report_receive_detail_item, null);
			viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
			viewHolder.tvReceive = (TextView) conView.findViewById(R.id.tv_receive);
			conView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) conView.getTag();
		}
		MemberReport report = mlist.get(position);
		String amt;
		// Example: mode 2 shows leftamt, mode 5 gatamt, mode 6 payamt; modes 3 and 4, and any
		// other value, fall to tlamt.
		if (this.position == 1 || this.position == 2) {
			amt = report.leftamt;
		} else if (this.position == 5) {
			amt = report.gatamt;
		} else if (this.position == 6) {
			amt = report.payamt;
		} else {
			amt = report.tlamt;
		}
		viewHolder.tvTime.setText(report.datename);
		// The amount is joined as text with no formatting, so a null amount reads ¥null.
		viewHolder.tvReceive.setText("¥" + amt);
		return conView;
	}

	class ViewHolder {
		TextView tvTime;
		TextView tvReceive;
	}
}
