/*
 * Supplies one text label per AccntMenu entry, using rows inflated from
 * view_fragment_report_head_tem. Rows are recycled the same way as in the other adapters: the
 * ViewHolder rides in the view's tag, and only the name text is rebound.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.AccntMenu;

import java.util.List;

/**
 * 账务收款-日账单-头部适配
 */
public class FragmentReportHeadAdapt extends BaseAdapter {
    Activity activity;
    List<AccntMenu> mlist;

    /**
     * Keeps the caller's list reference; getCount reads its size on every call, so additions show
     * after notifyDataSetChanged.
     */
    public FragmentReportHeadAdapt(Activity activity, List<AccntMenu> mlist) {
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
        if (conView == null) {
            viewHolder = new ViewHolder();
            conView = LayoutInflater.from(activity).inflate(R.layout.view_fragment_report_head_tem, null);
            // Only the name view is cached, because the label is the only thing this row displays.
            viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);

            conView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) conView.getTag();
        if (mlist.size() >= position) {
            AccntMenu accntMenu = mlist.get(position);
            viewHolder.tvName.setText(accntMenu.name);
        }
        return conView;
    }

    class ViewHolder {
        TextView tvName;
    }
}
