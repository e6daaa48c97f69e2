/*
 * Lists the detail lines of a receipt and payment summary: name, car licence, amount with ¥ and a
 * count followed by 笔. The mode given at construction picks which count field is shown.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.DetailReport;

import java.util.List;

/**
 * 收付汇总明细. Mode 3 (收款) shows gatcount as the count, any other mode (4, 付款) paycount.
 */
public class ReportRecordDeatilAdapt extends BaseAdapter {
	List<DetailReport> mlist;
	Activity activity;
	/**
	 * The mode number; in getView it is read as this.position because the parameter of the same
	 * name is the row index.
	 */
	int position;

	public ReportRecordDeatilAdapt(List<DetailReport> mlist, Activity activity, int position) {
		this.mlist = mlist;
		this.activity = activity;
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
		// A row is inflated only when no recycled view is given; its holder is kept as the tag for
		// reuse.
		if (conView == null) {
			viewHolder = new ViewHolder();
			conView = LayoutInflater.from(activity).inflate(
					R.layout.view_report_record_detail_item, null);
			viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
			viewHolder.tvCarlince = (TextView) conView.findViewById(R.id.tv_carlince);
			viewHolder.tvPrice = (TextView) conView.findViewById(R.id.tv_price);
			viewHolder.tvCount = (TextView) conView.findViewById(R.id.tv_count);
			conView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) conView.getTag();
		}
		DetailReport report = mlist.get(position);
		viewHolder.tvName.setText(report.name);
		viewHolder.tvCarlince.setText(report.carlicence);
		viewHolder.tvPrice.setText("¥" + report.amt);
		// Example: in mode 3 a row with gatcount 2 shows 2笔; in mode 4, or any other mode,
		// paycount is used instead.
		viewHolder.tvCount.setText((this.position == 3 ? report.gatcount : report.paycount) + "笔");
		return conView;
	}

	class ViewHolder {
		TextView tvName;
		TextView tvCarlince;
		TextView tvPrice;
		TextView tvCount;
	}
}
