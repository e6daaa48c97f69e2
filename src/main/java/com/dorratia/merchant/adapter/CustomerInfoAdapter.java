/*
 * Shows a member's account income records, one row per MemberAccIncomeItem, with type name,
 * creation time, account type and amount. getView reuses recycled rows through a ViewHolder kept
 * in the view tag and fills the four text fields from the item at that position.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.MemberAccIncomeItem;

import java.util.List;

public class CustomerInfoAdapter extends BaseAdapter {
    Activity activity;
    List<MemberAccIncomeItem> list;
    ImageLoader imageLoader;
    public CustomerInfoAdapter(Activity activity,List<MemberAccIncomeItem> list) {
        this.activity=activity;
        this.list=list;
        // The loader is built from the same activity that is used to inflate rows.
        imageLoader=new ImageLoader(activity);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // First use inflates the layout and looks up its views once; later calls read them back
        // from the tag.
        if(convertView==null){
            viewHolder=new ViewHolder();
            convertView= LayoutInflater.from(activity).inflate(R.layout.view_customer_info_item, null);
            viewHolder.ivOrder=(ImageView) convertView.findViewById(R.id.iv_order);
            viewHolder.tvOrder=(TextView) convertView.findViewById(R.id.tv_order);
            viewHolder.tvTime=(TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvOrderStatus=(TextView) convertView.findViewById(R.id.tv_order_status);
            viewHolder.tvOrderPrice=(TextView) convertView.findViewById(R.id.tv_order_price);
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder) convertView.getTag();
        }
        final MemberAccIncomeItem item=list.get(position);
        viewHolder.tvOrder.setText(item.typename);
        viewHolder.tvTime.setText(item.createtime);
        viewHolder.tvOrderStatus.setText(item.acctype);
        // The amount is shown as tlamt converts to text, with a "¥" prefix, e.g. "12.50" shows
        // "¥12.50".
        viewHolder.tvOrderPrice.setText("¥" + item.tlamt);
        return convertView;
    }

    /**
     * Holds the row views found at inflate time so recycled rows skip the lookups.
     */
    class ViewHolder{
        ImageView ivOrder;
        TextView tvOrder;
        TextView tvTime;
        TextView tvOrderStatus;
        TextView tvOrderPrice;
    }
}
