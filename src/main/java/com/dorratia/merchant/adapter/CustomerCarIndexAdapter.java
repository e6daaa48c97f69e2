/*
 * Shows a customer list where each row has a name, plate, car model and face image, plus a section
 * header on the first row of each group. A row's group is the first character of its
 * numcarlicence, and getView compares getSectionForPosition with getPositionForSection to decide
 * whether that row opens its group. Face images load through an ImageLoader created once per
 * adapter, and rows without a URL fall back to a drawable.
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
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

/**
 * 名称：客户首页适配器
 */
public class CustomerCarIndexAdapter extends BaseAdapter {
    Activity activity;
    ImageLoader mImageLoader;
    List<Member> list;
    int tvCarwidth;
    public CustomerCarIndexAdapter(Activity activity,List<Member> list){
        this.activity=activity;
        this.list=list;
        int width= CommonUtil.getScreenWidth(activity);
        // Half the screen width, in pixels, is kept in tvCarwidth.
        tvCarwidth= (int) (width*0.5);
        mImageLoader=new ImageLoader(activity);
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
        if(convertView==null){
            viewHolder=new ViewHolder();
            convertView= LayoutInflater.from(activity).inflate(R.layout.view_custom_car_child,null);
            viewHolder.ivCar= (ImageView) convertView.findViewById(R.id.iv_car);
            viewHolder.catalog= (TextView) convertView.findViewById(R.id.catalog);
            viewHolder.tvCarlince= (TextView) convertView.findViewById(R.id.tv_carlince);
            viewHolder.tvName= (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvCarModel= (TextView) convertView.findViewById(R.id.tv_car_model);
            convertView.setTag(viewHolder);
        }else {
            viewHolder= (ViewHolder) convertView.getTag();
        }
       Member member=list.get(position);
        viewHolder.tvName.setText(member.name);
        viewHolder.tvCarlince.setText(member.carlicence);
        viewHolder.tvCarModel.setText(member.carmodelname);
        int section=getSectionForPosition(position);
       // The header is shown only when this row is the first one in list order with the same
       // section, so rows that share a first character must be adjacent for each group to get a
       // single header. For example, with values starting A, A, B, the rows at 0 and 2 show
       // headers and the row at 1 does not.
       if(position==getPositionForSection(section)){
           viewHolder.catalog.setVisibility(View.VISIBLE);
           // The marker value "!" gets a fixed label; any other value is shown as the whole
           // numcarlicence string, not just its first character.
           if(StringUtil.isSame("!",member.numcarlicence)){
               viewHolder.catalog.setText("养");
           }else {
               viewHolder.catalog.setText(member.numcarlicence);
           }
       }else {
           viewHolder.catalog.setVisibility(View.GONE);
       }
        // Without a face URL, the default drawable is set explicitly so a recycled row does not
        // keep the previous customer's image.
        if(!StringUtil.isEmpty(member.faceimgurl)){
            mImageLoader.DisplayImage(member.faceimgurl,viewHolder.ivCar,false);
        }else {
            viewHolder.ivCar.setImageResource(R.drawable.custom_people);
        }
        return convertView;
    }

    /**
     * The section is the character code of the first character, for example 'A' gives 65. A null
     * or whitespace-only value gives 0.
     */
    public int getSectionForPosition(int position) {
        String sortStr=list.get(position).numcarlicence;
        if((sortStr!=null) && (!StringUtil.isEmpty(sortStr.trim())) ){
            return (int) list.get(position).numcarlicence.charAt(0);
        }else {
            return 0;
        }
    }
    /**
     * A linear scan returns the first index whose value starts with that character, or whose value
     * is empty when the section is 0. It returns -1 if no row matches.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr=list.get(i).numcarlicence;
            if( StringUtil.isEmpty(sortStr)|| sortStr == null){
                if(section ==0){
                    return i;
                }
            }else {
               char firstChar=sortStr.charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    private class ViewHolder{
       ImageView  ivCar;
        TextView tvName,tvCarlince,catalog,tvCarModel;
    }
}
