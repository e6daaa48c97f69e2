/*
 * Shows an editable list built by joining two lists, times first and then products; the combined
 * copy in list is what getCount and getView read. Rows before times.size() are labelled 工时 and the
 * rest 配件, and the add control is visible only on the last row of each part. Tapping it appends a
 * blank TestBean to that part, rebuilds list from both parts in the same order, and calls
 * notifyDataSetChanged so the new row appears.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.TestBean;

import java.util.ArrayList;
import java.util.List;

public class IncomeDetailAdapter extends BaseAdapter {
    Activity activity;
    private int index = -1;
    List<TestBean> list;
    List<TestBean> times;
    List<TestBean> products;
    private RelativeLayout.LayoutParams fillParentLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

    public IncomeDetailAdapter(Activity activity, List<TestBean> times, List<TestBean> products) {
        this.activity = activity;
        this.times = times;
        this.products = products;
        // list is a separate copy, so it must be rebuilt whenever times or products change; the
        // add handlers below do that before notifying.
        list = new ArrayList<TestBean>();
        this.list.addAll(times);
        this.list.addAll(products);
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
    public View getView(final int position, View converView, ViewGroup parent) {
        Viewholder viewholder;
        if (converView == null) {
            viewholder = new Viewholder();
            converView = LayoutInflater.from(activity).inflate(
                    R.layout.view_income_detail_item2, null);
            viewholder.et_name = (EditText) converView
                    .findViewById(R.id.et_name);
            viewholder.rlAdd = (RelativeLayout) converView.findViewById(R.id.rl_add);
            converView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) converView.getTag();
        }
        // Worked example: 2 times and 3 products give 5 rows, and the add control is visible at
        // positions 1 and 4 only. If times is empty, times.size() - 1 is -1, so only the final row
        // shows it.
        if (position == times.size() - 1 || position == list.size() - 1)
            viewholder.rlAdd.setVisibility(View.VISIBLE);
        else
            viewholder.rlAdd.setVisibility(View.INVISIBLE);
        // Each bind replaces the listener, so a recycled row adds to whichever part its current
        // position belongs to.
        if (position < times.size()) {
            viewholder.et_name.setText("工时");
            viewholder.rlAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TestBean testBean = new TestBean();
                    times.add(testBean);
                    // Clearing and then re-adding both parts keeps times ahead of products. The
                    // new blank entry therefore lands at the end of the time rows, at position 2
                    // in the 2+3 case, and the product rows shift down by one.
                    list.clear();
                    list.addAll(times);
                    list.addAll(products);
                    notifyDataSetChanged();
                }
            });
        } else {
            viewholder.et_name.setText("配件");
            viewholder.rlAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TestBean testBean = new TestBean();
                    // Mirrors the time handler; here the new entry lands at the very end of list,
                    // because products come last.
                    products.add(testBean);
                    list.clear();
                    list.addAll(times);
                    list.addAll(products);
                    notifyDataSetChanged();
                }
            });
        }
        return converView;
    }

    class Viewholder {
        EditText et_name;
        RelativeLayout rlAdd;
        ImageView ivAdd;
    }
}
