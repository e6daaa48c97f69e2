/*
 * Shows a history of receipts, turning each GetGatheringByKey entry into a row with its name, car
 * licence, amount and creation time. The adapter reads the constructor's list on every call, so
 * changes to that list show up after the caller notifies the adapter. Rows are recycled through
 * the Viewholder tag pattern, and a row is inflated only when no convertView is given.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetGatheringByKey;

import java.util.List;

public class ReceiveHistoryAdapter extends BaseAdapter {
    List<GetGatheringByKey> list;

    public ReceiveHistoryAdapter(Activity activity, List<GetGatheringByKey> list) {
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
            // A null parent means the row is not attached here; the ListView attaches the returned
            // view.
            converView = LayoutInflater.from(activity).inflate(R.layout.view_receive_history_item, null);
            viewholder.tv_name = (TextView) converView.findViewById(R.id.tv_name);
            viewholder.tv_carlicense = (TextView) converView.findViewById(R.id.tv_carlicense);
            viewholder.tv_price = (TextView) converView.findViewById(R.id.tv_price);
            viewholder.tv_time = (TextView) converView.findViewById(R.id.tv_time);
            converView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) converView.getTag();
        }
        // Fetched by the position the list asks for, which must be below getCount(), or list.get
        // throws.
        GetGatheringByKey mGetGatheringByKey = list.get(position);
        if(mGetGatheringByKey!=null){
            viewholder.tv_name.setText(mGetGatheringByKey.name);
            viewholder.tv_carlicense.setText(mGetGatheringByKey.carlicence);
            // amt is appended after the ¥ sign as it stands, with no rounding, and createtime is
            // likewise shown exactly as received.
            viewholder.tv_price.setText("¥"+mGetGatheringByKey.amt);
            viewholder.tv_time.setText(mGetGatheringByKey.createtime);
        }
        return converView;
    }
    /**
     * Caches the four TextViews of an inflated row so a recycled row skips the lookups.
     */
    class Viewholder{
        TextView tv_name;
        TextView tv_carlicense;
        TextView tv_price;
        TextView tv_time;
    }
}
