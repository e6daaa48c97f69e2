/*
 * Summarises receivables per customer: each GetTotalIncome row shows the name, car licence, number
 * of credit entries and the balance still to collect. The balance is computed at bind time from
 * two string amounts rather than read from the record. Rows use the same layout as
 * ReportNewAddPayAdapter and are recycled through a ViewHolder kept in the view's tag.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetTotalIncome;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class ReportNewAddReceivetAdapt extends BaseAdapter {
    List<GetTotalIncome> mlist;
    Activity activity;

    public ReportNewAddReceivetAdapt(List<GetTotalIncome> mlist, Activity activity) {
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
            // Unlike ReportNewAddPayAdapter, this adapter keeps tv_car visible and fills it with
            // the licence.
            conView = LayoutInflater.from(activity).inflate(R.layout.view_report_new_add_receive_item, null);
            viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
            viewHolder.tvCar = (TextView) conView.findViewById(R.id.tv_car);
            viewHolder.tvCount = (TextView) conView.findViewById(R.id.tv_count);
            viewHolder.tvReceive = (TextView) conView.findViewById(R.id.tv_receive);
            conView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) conView.getTag();
        }

        GetTotalIncome totalIncome = (GetTotalIncome) mlist.get(position);
        if(totalIncome!=null){
            viewHolder.tvName.setText(totalIncome.name);
            viewHolder.tvCar.setText(totalIncome.carlicence);
            // incount is followed by the same fixed suffix label that the payable summary uses.
            viewHolder.tvCount.setText(totalIncome.incount + "笔挂账");
            // Outstanding = tlamt - paidamt, each parsed with StringUtil.parseDouble, and the
            // difference is then formatted by StringUtil.formatFloatNumber. For example, tlamt 800
            // and paidamt 350 give 450 before formatting.
            double amt1=StringUtil.parseDouble(totalIncome.tlamt);
            double amt2=StringUtil.parseDouble(totalIncome.paidamt);
            String money=StringUtil.formatFloatNumber(amt1-amt2);
            viewHolder.tvReceive.setText("¥" +money);
        }
        return conView;
    }

    /**
     * Caches the four TextViews of an inflated row.
     */
    class ViewHolder {
        TextView tvName, tvCar, tvCount, tvReceive;

    }
}
