package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetMemberCarLicence;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

/**
 * 名称：添加客户时弹出的dialog
 */
public class CustomerAddDiaologAdapter extends BaseAdapter {
    /**
     * Lists GetMemberCarLicence entries in a dialog, showing each one's name and licence plate. A
     * badge image is shown or hidden depending on the entry's userid. Row views are recycled
     * through a Viewholder stored in the view tag, so each bind only sets text and visibility.
     */
    Activity activity;
    List<GetMemberCarLicence> list;

    public CustomerAddDiaologAdapter(List<GetMemberCarLicence> list, Activity activity) {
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
        // The id is the position itself, so it is not stable if the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder viewholder;
        // A fresh view is inflated and its children are looked up once; a recycled view gets its
        // holder back from the tag.
        if (convertView == null) {
            viewholder = new Viewholder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.view_dialog_customer_item, null);
            viewholder.tv_carlince = (TextView) convertView.findViewById(R.id.tv_carlince);
            viewholder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewholder.iv_isSpecial = (ImageView) convertView.findViewById(R.id.iv_isSpecial);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }
        GetMemberCarLicence memberCarLicence = list.get(position);
        // A null entry is skipped and its row keeps whatever the view already showed.
        if (memberCarLicence != null) {
            viewholder.tv_name.setText(memberCarLicence.name);
            viewholder.tv_carlince.setText(memberCarLicence.carlicence);
            String userid=memberCarLicence.userid;//userId是否存在，若存在是购买特惠的用户
            // The badge needs a userid that is both non-empty and not "0". For example, "0" and ""
            // hide it, and "57" shows it.
            if(!StringUtil.isEmpty(userid) && !StringUtil.isSame(userid,"0")){
                viewholder.iv_isSpecial.setVisibility(View.VISIBLE);
            }else {
                // GONE rather than INVISIBLE, so a recycled row that showed the badge drops it
                // completely.
                viewholder.iv_isSpecial.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class Viewholder {
        TextView tv_carlince, tv_name;
        ImageView iv_isSpecial;
    }
}
