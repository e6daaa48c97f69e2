/*
 * Lists suppliers with the number of synced bills for each, as rows of an Android list backed by
 * the List passed to the constructor. getView reuses a recycled row through the Viewholder kept in
 * its tag and inflates a new row only when none is offered. Each bind sets the supplier name and a
 * count label built from billcount.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class QPYSpendAdapter extends BaseAdapter {
   List<SupplierList> list;

    public QPYSpendAdapter(Activity activity, List<SupplierList> list) {
        this.activity = activity;
        this.list = list;
    }

    Activity activity;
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
        if (converView == null) {
            viewholder = new Viewholder();
            // Inflated with a null parent; the list attaches the returned row.
            converView = LayoutInflater.from(activity).inflate(R.layout.view_remember_spend_item, null);
            viewholder.tv_name = (TextView) converView.findViewById(R.id.tv_name);
            viewholder.tv_number = (TextView) converView.findViewById(R.id.tv_number);
            converView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) converView.getTag();
        }
        SupplierList mSupplierList = list.get(position);
        if (mSupplierList != null) {
            viewholder.tv_name.setText(mSupplierList.suppliername);
            String count =  mSupplierList.billcount;
            // A billcount that StringUtil.isEmpty reports as empty is shown as 0 rather than as
            // blank text. Otherwise the raw string goes between the same prefix and suffix, so "7"
            // shows the prefix, then 7, then the suffix.
            if(StringUtil.isEmpty(count)){
                viewholder.tv_number.setText("已同步:0笔");
            }else {
                viewholder.tv_number.setText("已同步:" + mSupplierList.billcount + "笔");
            }
        }
        return converView;
    }

    /**
     * Caches the two views of an inflated row for reuse through its tag.
     */
    class Viewholder {
        TextView tv_name;
        TextView tv_number;
    }
}
