/*
 * Lists income and expense types with a checkbox for picking some of them. The picked types are
 * collected in the public list listItemID, which the caller reads. Each drawn row reattaches its
 * own checkbox listener, so a row's check state follows listItemID and toggling it adds or removes
 * that row's type. When isNeedChecked is false, drawing a row unchecks it and so removes its type
 * from the picks.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetAccType;
import com.dorratia.merchant.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收支类型管理, built like HandlersMangeAdapter. Only the user's own types (flagid "0", 非内置)
 * get a checkbox.
 */
public class TypeManageAdapter extends BaseAdapter {
   Activity activity;
   /**
    * When false, every drawn row is unchecked and its type dropped from listItemID.
    */
   boolean isNeedChecked;
   List<GetAccType> list;
   /**
    * The types whose checkbox is currently checked.
    */
   public List<GetAccType> listItemID=new ArrayList<GetAccType>();

    public TypeManageAdapter(Activity activity, List<GetAccType> list, boolean isNeedChecked, boolean isCancle) {
        this.activity = activity;
        this.list = list;
        this.isNeedChecked = isNeedChecked;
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
        // The row id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        Viewholder viewholder;
        // A row is inflated only when no recycled view is given; its holder is kept as the tag for
        // reuse.
        if(converView==null){
            viewholder=new Viewholder();
            converView= LayoutInflater.from(activity).inflate(R.layout.view_type_manage,null);
            viewholder.cb= (CheckBox) converView.findViewById(R.id.cb);
            viewholder.tv_name= (TextView) converView.findViewById(R.id.tv_name);
            converView.setTag(viewholder);
        }else {
            viewholder= (Viewholder) converView.getTag();
        }
        final GetAccType mGetAccType=list.get(position);
        viewholder.tv_name.setText(mGetAccType.name);
        // Built-in types keep no visible checkbox, though the hidden box still gets a listener
        // below.
        viewholder.cb.setVisibility(StringUtil.isSame(mGetAccType.flagid,"0") ? View.VISIBLE : View.GONE);
        // The old listener is removed first; otherwise setting the checked state on a recycled row
        // would fire the previous row's listener and add or remove that row's type.
        viewholder.cb.setOnCheckedChangeListener(null);
        // The state comes from listItemID through contains, which relies on the type's equals.
        viewholder.cb.setChecked(listItemID.contains(mGetAccType));
        viewholder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if(isCheck){
                    listItemID.add(mGetAccType);
                }else {
                    listItemID.remove(mGetAccType);
                }
            }
        });
        if (!isNeedChecked)
        {
            // This runs after the new listener is attached, so a checked box fires
            // onCheckedChanged(false) and its type is removed from listItemID.
            viewholder.cb.setChecked(false);
        }
        return converView;
    }
    class Viewholder
    {
        CheckBox cb;
        TextView tv_name;
    }
}
