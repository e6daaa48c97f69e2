/*
 * Binds GetIncomeByKey records to history rows, showing the type name, amount, payment name and
 * creation time. The Viewholder caches four text views in the row tag, so a recycled row only has
 * its texts replaced. Every field is written on each bind, so nothing carries over from another
 * record.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetIncomeByKey;

import java.util.List;

/**
 * 历史单据
 */
public class IncomeHistoryAdapter extends BaseAdapter {
    Activity activity;
    List<GetIncomeByKey> list;

    /**
     * Stores the caller's list reference; getCount and getView read it directly, so later changes
     * show once the caller notifies the adapter.
     */
    public IncomeHistoryAdapter(Activity activity, List<GetIncomeByKey> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        Viewholder viewholder;
        // The four text views are looked up only when a row is first inflated; reused rows get
        // them back from the tag.
        if (converView == null) {
            viewholder = new Viewholder();
            converView = LayoutInflater.from(activity).inflate(
                    R.layout.view_income_history_item, null);
            viewholder.tv_name = (TextView) converView.findViewById(R.id.tv_name);
            viewholder.tv_price = (TextView) converView.findViewById(R.id.tv_price);
            viewholder.tv_pay = (TextView) converView.findViewById(R.id.tv_pay);
            viewholder.tv_time = (TextView) converView.findViewById(R.id.tv_time);
            converView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) converView.getTag();
        }
        GetIncomeByKey mGetIncomeByKey = list.get(position);
        viewholder.tv_name.setText(mGetIncomeByKey.typename);
        // Only the yuan sign is prepended; tlamt is shown exactly as the record holds it, with no
        // formatting.
        viewholder.tv_price.setText("¥"+mGetIncomeByKey.tlamt);
        viewholder.tv_pay.setText(mGetIncomeByKey.paymentsname);
        // createtime is shown as stored, with no parsing or date formatting done here.
        viewholder.tv_time.setText(mGetIncomeByKey.createtime);
        return converView;
    }

    class Viewholder {
        TextView tv_name, tv_time, tv_price, tv_pay;
    }
}
