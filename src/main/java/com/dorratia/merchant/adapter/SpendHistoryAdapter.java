/*
 * Lists expense history records, one row per GetAccPayByKey, showing its type name, total with ¥,
 * payment method name and creation time. It reuses the income history row layout, so both lists
 * look alike.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetAccPayByKey;

import java.util.List;

/**
 * 支出历史单据, on the same row as the income history.
 */
public class SpendHistoryAdapter extends BaseAdapter {
    Activity activity;
    List<GetAccPayByKey> list;

    public SpendHistoryAdapter(Activity activity, List<GetAccPayByKey> list) {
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
        // The row id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        Viewholder viewholder;
        // A row is inflated only when no recycled view is given; the holder kept as its tag holds
        // the four text views.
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
        GetAccPayByKey mGetAccPayByKey = list.get(position);
        // The name column shows typename, the record's type, rather than a person's name.
        viewholder.tv_name.setText(mGetAccPayByKey.typename);
        // The total is prefixed with ¥ as plain text, with no number formatting.
        viewholder.tv_price.setText("¥" + mGetAccPayByKey.tlamt);
        viewholder.tv_pay.setText(mGetAccPayByKey.paymentsname);
        viewholder.tv_time.setText(mGetAccPayByKey.createtime);
        return converView;
    }

    class Viewholder {
        TextView tv_name, tv_time, tv_price, tv_pay;
    }
}
