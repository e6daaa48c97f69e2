/*
 * Lists GetSendOrder entries one row each, showing a title and the model name, and turns a tap on
 * a row's grab area into a launch of SupplierDialogAcitivty for that order. Each row view keeps
 * its Viewholder in its tag, so inflation and view lookups happen only once per row view and later
 * binds reuse them.
 */
package com.dorratia.merchant.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetSendOrder;
import com.dorratia.merchant.ui.purchase.SupplierDialogAcitivty;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class AccountIndexAdapter extends BaseAdapter {
    Context fragment;
    List<GetSendOrder> list;

    public AccountIndexAdapter(Context fragment, List<GetSendOrder> list) {
        this.fragment = fragment;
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
        // The id is just the position, so it does not stay with an order if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder viewholder;
        // A recycled view already carries its Viewholder in its tag, so only a new view is
        // inflated and looked up.
        if (convertView == null) {
            viewholder = new Viewholder();
            convertView = LayoutInflater.from(fragment).inflate(R.layout.view_acconnt_index_item, null);
            viewholder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewholder.tvCar = (TextView) convertView.findViewById(R.id.tv_car);
            viewholder.rlGrab = (RelativeLayout) convertView.findViewById(R.id.rl_grab);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }
        final GetSendOrder getSendOrder=list.get(position);
        // An empty msgex falls back to a fixed title, so the title line is never blank.
        if(StringUtil.isEmpty(getSendOrder.msgex)){
            viewholder.tv_title.setText("语音需求包");
        }else {
            viewholder.tv_title.setText(getSendOrder.msgex);
        }
        viewholder.tvCar.setText(getSendOrder.modelname);
        // A new listener is attached on every bind, so a recycled row always opens the order it
        // currently shows and not the one it showed before.
        viewholder.rlGrab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(fragment, SupplierDialogAcitivty.class);
                intent.putExtra("grab","grab");
                // The order is passed as an intent extra, so GetSendOrder is Serializable or
                // Parcelable; the "grab" extra tells the opened screen how it was reached.
                intent.putExtra("getSendOrder",getSendOrder);
                fragment.startActivity(intent);
            }
        });
        return convertView;
    }

    class Viewholder {
        TextView tv_title, tvCar;
        RelativeLayout rlGrab;
    }
}
