/*
 * Lists member income detail records, each row showing its creation time and the amount still
 * outstanding. A mode number given to the constructor, stored in the position field, picks the
 * indicator image for every row: 1 and 2 choose different drawables, and any other value leaves
 * the layout's own image. getView recycles rows through the ViewHolder tag and parses three
 * amounts on each bind.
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
import com.dorratia.merchant.model.MemberIncomeDetailReport;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class ReportReceiveAdapt extends BaseAdapter {

	List<MemberIncomeDetailReport> mlist;
	Activity activity;
	/**
	 * A mode, not a row index. getView's own position parameter hides this field, which is why
	 * getView reads it as this.position. The initial -1 is always replaced by the constructor's
	 * argument.
	 */
	int position=-1;
	
	
	public ReportReceiveAdapt(List<MemberIncomeDetailReport> mlist,
			Activity activity    ,int position) {
		super();
		this.mlist = mlist;
		this.activity = activity;
		this.position=position;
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
					R.layout.view_report_receive_detail_item3, null);
			// The tv_name holder is bound to this layout's tv_time view and receives createtime
			// below.
			viewHolder.tv_name = (TextView) conView.findViewById(R.id.tv_time);
			viewHolder.tv_receive = (TextView) conView.findViewById(R.id.tv_receive);
			viewHolder.ivIndicate = (ImageView) conView.findViewById(R.id.iv_indicate);

			conView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) conView.getTag();
		}
		// The image is set on every bind; because all rows share one mode, they all get the same
		// drawable.
		if (this.position == 1) {
			viewHolder.ivIndicate.setImageResource(R.drawable.addreceive);
		}else {
			if(this.position ==2){
				viewHolder.ivIndicate.setImageResource(R.drawable.depositpay);
			}
		}

		MemberIncomeDetailReport memberIncomeDetailReport=mlist.get(position);
		// Each of the three amounts is parsed with the two-argument StringUtil.parseDouble, which
		// receives 0.0 as its second argument.
		double  tlam= StringUtil.parseDouble(memberIncomeDetailReport.tlamt,0.0);
		double  paidamt=StringUtil.parseDouble(memberIncomeDetailReport.paidamt,0.0);
		double  freeamt=StringUtil.parseDouble(memberIncomeDetailReport.freeamt,0.0);


		viewHolder.tv_name.setText(memberIncomeDetailReport.createtime);
		// Remaining = tlamt - paidamt - freeamt, to two decimals: 500 - 200 - 50 shows "¥300.00".
		viewHolder.tv_receive.setText("¥" + StringUtil.formatFloatNumber(tlam - paidamt - freeamt));
		return conView;
	}

	/**
	 * Caches the row's two TextViews and its indicator image.
	 */
	class ViewHolder {

		TextView tv_name;
		TextView tv_receive;
		ImageView ivIndicate;
	}

}
