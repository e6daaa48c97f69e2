/*
 * Binds rows from a list of maps to the same row layout that the indexed customer list uses. Each
 * map's String values set the name, and an ArrayList value of strings sets the car count and the
 * arrow's visibility. Tapping the row's count area toggles the embedded list and swaps the arrow
 * image. This adapter makes no network calls and sets no adapter on the embedded list.
 */
package com.dorratia.merchant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.view.ScrollViewWithListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerIndexAdapter2 extends BaseAdapter {
    Activity activity;
    List<Object> list;

    /**
     * Each element of the list has to be a Map<String,Object>, because getView casts it without a
     * check.
     */
    public CustomerIndexAdapter2(FragmentActivity activity, List<Object> list) {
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
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView==null){
            viewHolder=new ViewHolder();
            convertView= LayoutInflater.from(activity).inflate(R.layout.view_custom_index_item2, null);
            viewHolder.ivPeople=(ImageView) convertView.findViewById(R.id.iv_people);
            viewHolder.tvCatalog= (TextView) convertView.findViewById(R.id.catalog);
            viewHolder.tvName= (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvCar= (TextView) convertView.findViewById(R.id.tv_car);
            viewHolder.tvCarCount= (TextView) convertView.findViewById(R.id.tv_car_count);
            viewHolder.ivPull= (ImageView) convertView.findViewById(R.id.iv_pull);
            viewHolder.ivIndicate=(ImageView) convertView.findViewById(R.id.iv_indicate);
            viewHolder.rlInvite=(RelativeLayout) convertView.findViewById(R.id.rl_invite);
            viewHolder.lvAllInfo=(ScrollViewWithListView) convertView.findViewById(R.id.lv_all_info);
            viewHolder.rlCount=(RelativeLayout) convertView.findViewById(R.id.rl_count);
            viewHolder.lastLine = convertView.findViewById(R.id.last_line);
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder) convertView.getTag();
        }

        final ImageView ivPlull=viewHolder.ivPull;
        final ScrollViewWithListView lvAllInfo2=viewHolder.lvAllInfo;
        // Iterates over all entries. Every String value overwrites the name, so with several
        // strings the last one in the map's iteration order wins. Values that are neither String
        // nor ArrayList are ignored.
        Map<String,Object>map = (Map)list.get(position);
        for(String key:map.keySet()){
            Object object =map.get(key);
            if(object instanceof String){
                viewHolder.tvName.setText(object.toString());
            }else if(object instanceof ArrayList<?>){
                // The list is cast to List<String> unchecked, and only its size is read here.
                List<String>carList = (List<String>)object;
                // More than one car shows the count and the pull arrow, e.g. a list of 3 shows a
                // count of 3. Zero or one car hides both.
                if(carList.size() > 1){
                    viewHolder.tvCarCount.setVisibility(View.VISIBLE);
                    ivPlull.setVisibility(View.VISIBLE);
                    viewHolder.tvCarCount.setText("共"+carList.size()+"俩车");
                }else{
                    viewHolder.tvCarCount.setVisibility(View.GONE);
                    ivPlull.setVisibility(View.GONE);
                }
            }
        }
        // Only the last row shows the closing line; the others hide it.
        if (position == list.size()-1){
            viewHolder.lastLine.setVisibility(View.VISIBLE);
        }else {
            viewHolder.lastLine.setVisibility(View.GONE);
        }
        // Each tap flips the embedded list between shown and hidden and sets the arrow to match:
        // down while shown, pull while hidden.
        viewHolder.rlCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lvAllInfo2.getVisibility() == View.VISIBLE){
                    lvAllInfo2.setVisibility(View.GONE);
                    ivPlull.setImageResource(R.drawable.pull);
                }else{
                    ivPlull.setImageResource(R.drawable.down);
                    lvAllInfo2.setVisibility(View.VISIBLE);
                }
            }
        });
        return convertView;
    }
    private class ViewHolder{
        ImageView ivPeople;
        TextView tvCatalog;
        TextView tvName;
        TextView tvCar;
        TextView tvCarCount;
        ImageView ivPull;
        RelativeLayout  rlInvite;
        ImageView ivIndicate;
        ScrollViewWithListView lvAllInfo;
        RelativeLayout rlCount;
        View lastLine;
    }
}
