/*
 * Binds a list of AccntReport entries to rows of fragment_report_item, showing each entry's date
 * name and two amounts. Rows are recycled through a ViewHolder stored in the view's tag. Every
 * bind overwrites all three texts, so no value from a previous entry stays on a reused row.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.AccntReport;

import java.util.List;

/**账务收款 日账单 适配器
 */
public class FragmentReportAdapt extends BaseAdapter {
    Activity activity;
    List<AccntReport> mlist;

    public FragmentReportAdapt(Activity activity, List<AccntReport> mlist) {
        this.activity = activity;
        this.mlist = mlist;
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
        // Inflate and look up the three text views only for a new row; recycled rows bring their
        // holder in the tag.
        if (conView == null) {
            viewHolder = new ViewHolder();
            conView = LayoutInflater.from(activity).inflate(R.layout.fragment_report_item, null);
            viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
            viewHolder.tvReward = (TextView) conView.findViewById(R.id.tv_reward);
            viewHolder.tvPay = (TextView) conView.findViewById(R.id.tv_pay);

            conView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) conView.getTag();
        }
        AccntReport accntReport = mlist.get(position);
        viewHolder.tvTime.setText(accntReport.datename);
        // Amounts are shown as given with only "¥" prepended, with no formatting or rounding here;
        // for example, 12.5 shows as ¥12.5.
        viewHolder.tvReward.setText("¥" + accntReport.gatamt);
        viewHolder.tvPay.setText("¥" + accntReport.payamt);
        return conView;
    }

    class ViewHolder {
        TextView tvTime;
        TextView tvReward;
        TextView tvPay;
    }
}
