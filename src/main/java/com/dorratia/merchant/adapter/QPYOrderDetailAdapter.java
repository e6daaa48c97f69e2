/*
 * Binds a list of GetSupplierBillDetail entries to rows of an Android list, one row per entry.
 * getCount and getItem read the list passed to the constructor directly, so the adapter always
 * shows that same list object, and getItemId is simply the position. getView inflates a row only
 * when no recycled view is offered, caches its eight TextViews in a Viewholder stored as the
 * view's tag, and then copies the entry's fields into those views on every call.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetSupplierBillDetail;

import java.util.List;

public class QPYOrderDetailAdapter extends BaseAdapter {
    /**
     * Backing data, read on every call; its size is the row count and its order is the row order.
     */
    List<GetSupplierBillDetail> list;

    public QPYOrderDetailAdapter(Activity activity, List<GetSupplierBillDetail> list) {
        this.activity = activity;
        this.list = list;
    }

    /**
     * Context for the LayoutInflater that builds new rows.
     */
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
            // Inflated with a null parent, so the row is not attached here; the list attaches the
            // returned view itself.
            converView = LayoutInflater.from(activity).inflate(R.layout.view_qpy_order_detail_item, null);
            viewholder.tv_name = (TextView) converView.findViewById(R.id.tv_name);
            viewholder.tv_price = (TextView) converView.findViewById(R.id.tv_price);
            viewholder.tv_car = (TextView) converView.findViewById(R.id.tv_car);
            viewholder.tv_specifications = (TextView) converView.findViewById(R.id.tv_specifications);
            viewholder.tv_origin = (TextView) converView.findViewById(R.id.tv_origin);
            viewholder.tv_code = (TextView) converView.findViewById(R.id.tv_code);
            viewholder.tv_count = (TextView) converView.findViewById(R.id.tv_count);
            viewholder.tv_total_price = (TextView) converView.findViewById(R.id.tv_total_price);
            converView.setTag(viewholder);
        } else {
            // A recycled row carries the Viewholder set as its tag when it was first inflated,
            // which saves the eight findViewById lookups on each bind.
            viewholder = (Viewholder) converView.getTag();
        }
        // position must lie in 0..getCount()-1, or list.get throws IndexOutOfBoundsException.
        GetSupplierBillDetail mBillDetail = list.get(position);
        if (mBillDetail != null) {
            viewholder.tv_car.setText(mBillDetail.fitcar);
            viewholder.tv_code.setText(mBillDetail.prodcode);
            viewholder.tv_count.setText(mBillDetail.qty);
            viewholder.tv_name.setText(mBillDetail.prodname);
            viewholder.tv_origin.setText(mBillDetail.prodarea);
            // Price and total get a ¥ prefix with the field appended as it stands and no
            // reformatting, so a price of 12.5 shows as ¥12.5.
            viewholder.tv_price.setText("¥" + mBillDetail.price);
            viewholder.tv_specifications.setText(mBillDetail.spec);
            viewholder.tv_total_price.setText("¥" + mBillDetail.tlamt);
        }
        return converView;
    }

    /**
     * Holds the row's views so they are looked up once per inflated row, not once per bind.
     */
    class Viewholder {
        TextView tv_name;
        TextView tv_price;
        TextView tv_car;
        TextView tv_specifications;
        TextView tv_origin;
        TextView tv_code;
        TextView tv_count;
        TextView tv_total_price;
    }
}
