/*
 * Lists outstanding payable entries (GetLeftPay) with the supplier name, creation time and amount.
 * It uses the same row layout as ReportNewAddReceivetDetailAdapt. Rows are recycled through a
 * ViewHolder tag. Each bind sets click and check listeners, chooses the visibility of the image
 * from the row's position, and then copies the entry's fields.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetLeftPay;

import java.util.List;

public class ReportNewAddPayDetailAdapt extends BaseAdapter {
    List<GetLeftPay> mlist;
    Activity activity;

    public ReportNewAddPayDetailAdapt(List<GetLeftPay> mlist, Activity activity) {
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
            // Shared with ReportNewAddReceivetDetailAdapt; that adapter reads tv_money as an
            // EditText, and here it is read as a TextView, which an EditText also is.
            conView = LayoutInflater.from(activity).inflate(R.layout.view_new_add_receive_item, null);
            viewHolder.tvName = (TextView) conView.findViewById(R.id.tv_name);
            viewHolder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
            viewHolder.tvMoney = (TextView) conView.findViewById(R.id.tv_money);
            viewHolder.ivRceive = (ImageView) conView.findViewById(R.id.iv_rceive);
            viewHolder.cb = (CheckBox) conView.findViewById(R.id.cb);
            viewHolder.rbLeft = (RelativeLayout) conView.findViewById(R.id.rb_left);
            conView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) conView.getTag();
        }
        viewHolder.ivRceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Only the last row shows iv_rceive. With five entries, position 4 equals size()-1 and is
        // VISIBLE, while positions 0 to 3 are GONE. Both branches set visibility because a
        // recycled row may come from another position.
        if (position == mlist.size() - 1) {
            viewHolder.ivRceive.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivRceive.setVisibility(View.GONE);
        }
        // position must be within the list's current size, or get throws.
        GetLeftPay leftPay = (GetLeftPay) mlist.get(position);
       if(leftPay!=null){
           viewHolder.tvName.setText(leftPay.suppliername);
           viewHolder.tvTime.setText(leftPay.createtime);
           // tlamt is passed to setText as it stands, without the ¥ prefix or the reformatting
           // used by the summary adapters.
           viewHolder.tvMoney.setText(leftPay.tlamt);
       }
        viewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
            }
        });
        return conView;
    }

    /**
     * Caches the row's views so a recycled row skips the findViewById calls.
     */
    class ViewHolder {
        TextView tvName, tvTime, tvMoney;
        ImageView ivRceive;
        CheckBox cb;
        RelativeLayout rbLeft;
    }
}
