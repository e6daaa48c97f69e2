/*
 * Lists, per supplier, the number of payable entries and the outstanding amount, taken from
 * GetTotalPay records in the constructor's list. It inflates the same row layout as
 * ReportNewAddReceivetAdapt and hides that layout's car field, which this adapter never fills.
 * getView recycles rows through the ViewHolder tag and rebinds the text on each call.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetTotalPay;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class ReportNewAddPayAdapter extends BaseAdapter {
    List<GetTotalPay> mlist;
    Activity activity;

    public ReportNewAddPayAdapter(List<GetTotalPay> mlist, Activity activity) {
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
        return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (conView == null) {
            viewHolder = new ViewHolder();
            // Same layout as the receivable summary adapter; its tv_car view is hidden below.
            conView = LayoutInflater.from(activity).inflate(R.layout.view_report_new_add_receive_item, null);
            viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
            viewHolder.tvCar = (TextView) conView.findViewById(R.id.tv_car);
            viewHolder.tvCount = (TextView) conView.findViewById(R.id.tv_count);
            viewHolder.tvReceive = (TextView) conView.findViewById(R.id.tv_receive);
            conView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) conView.getTag();
        }
        // Hidden on every bind rather than only when the row is inflated, so the car field stays
        // GONE for recycled rows as well.
        viewHolder.tvCar.setVisibility(View.GONE);
        GetTotalPay totalPay = (GetTotalPay) mlist.get(position);
        if(totalPay!=null){
            viewHolder.tvName.setText(totalPay.suppliername);
            // paycount is followed by a fixed suffix label.
            viewHolder.tvCount.setText(totalPay.paycount + "笔挂账");
            // leftamt is parsed with StringUtil.parseDouble and then formatted by
            // StringUtil.formatFloatNumber before the ¥ prefix is added, so the row shows the
            // formatted number rather than the raw string.
            String money= StringUtil.formatFloatNumber(StringUtil.parseDouble(totalPay.leftamt));
            viewHolder.tvReceive.setText("¥" + money);
        }
        return conView;
    }

    /**
     * Caches the row's four TextViews, including the car view that this adapter only hides.
     */
    class ViewHolder {
        TextView tvName, tvCar, tvCount, tvReceive;
    }
}
