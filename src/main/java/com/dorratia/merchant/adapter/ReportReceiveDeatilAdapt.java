/*
 * Shows either receivable or payable balances in one row layout, chosen by the mode passed as
 * position to the constructor. With mode 1 the untyped list must hold TotalIncome records, and
 * rows show the member name, car licence and leftamt under the receivable label. With any other
 * mode the list must hold TotalPayReport records, and rows show the supplier name and leftamt
 * under the payable label. Rows are recycled through the ViewHolder tag.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.TotalIncome;
import com.dorratia.merchant.model.TotalPayReport;

import java.util.List;

public class ReportReceiveDeatilAdapt extends BaseAdapter {

    /**
     * Untyped so that one adapter serves both record types. Each element is cast in getView
     * according to the mode, and a mismatch throws ClassCastException.
     */
    List<?> mlist;
    Activity activity;
    /**
     * A mode, not a row index; getView's position parameter hides it, so the mode is read there as
     * this.position.
     */
    int position;

    public ReportReceiveDeatilAdapt(List<?> mlist,
                                    Activity activity, int position) {
        super();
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
        if (conView == null) {
            viewHolder = new ViewHolder();
            conView = LayoutInflater.from(activity).inflate(
                    R.layout.view_report_receive_item, null);
            viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
            viewHolder.tvCarModel = (TextView) conView
                    .findViewById(R.id.tv_car_model);
            viewHolder.tvReceive = (TextView) conView
                    .findViewById(R.id.tv_receive);
            viewHolder.tv_xianshi = (TextView) conView
                    .findViewById(R.id.tv_xianshi);
            conView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) conView.getTag();
        }
        // Only 1 selects the income branch; any other value, including 0 or 2, takes the payable
        // branch.
        if (this.position == 1) {
            TotalIncome totalIncome = (TotalIncome) mlist.get(position);
            viewHolder.tvName.setText(totalIncome.membername);
            viewHolder.tvCarModel.setText(totalIncome.carlicence);
            // leftamt is appended after ¥ as it stands, with no parsing or rounding.
            viewHolder.tvReceive.setText("¥" + totalIncome.leftamt);
            viewHolder.tv_xianshi.setText("应收  :");

        } else {
            TotalPayReport totalPayReport = (TotalPayReport) mlist
                    .get(position);
            viewHolder.tvName.setText(totalPayReport.suppliername);
            // The payable branch sets the same amount and label views from TotalPayReport's
            // fields.
            viewHolder.tvReceive.setText("¥" + totalPayReport.leftamt);
            viewHolder.tv_xianshi.setText("应付  :");
        }

        return conView;
    }

    /**
     * Caches the row's four TextViews, including the tv_xianshi view that holds the mode's label.
     */
    class ViewHolder {

        TextView tvName;
        TextView tvCarModel;
        TextView tvReceive;
        TextView tv_xianshi;
    }

}
