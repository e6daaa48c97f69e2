/*
 * Lists GetHandler entries with a name and a checkbox, and collects checked entries in the public
 * listItemID list. The checkbox is shown for delflag "0" and hidden for "1". Each bind detaches
 * the old listener, restores the check state from listItemID, and then attaches a listener tied to
 * the current entry. This keeps recycled rows from losing or misplacing checks.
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
import com.dorratia.merchant.model.GetHandler;
import com.dorratia.merchant.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 经手人管理
 */
public class HandlersMangeAdapter extends BaseAdapter {
   Activity activity;
   boolean isNeedChecked,isCancle;
   List<GetHandler> list;
   /**
    * Selected handlers, in the order they were checked; contains and remove compare entries with
    * GetHandler.equals.
    */
   public List<GetHandler> listItemID=new ArrayList<GetHandler>();

    public HandlersMangeAdapter(Activity activity, List<GetHandler> list, boolean isNeedChecked, boolean isCancle) {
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
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        Viewholder viewholder;
        if(converView==null){
            viewholder=new Viewholder();
            converView= LayoutInflater.from(activity).inflate(R.layout.view_handlers_manage,null);
            viewholder.cb= (CheckBox) converView.findViewById(R.id.cb);
            viewholder.tv_name= (TextView) converView.findViewById(R.id.tv_name);
            converView.setTag(viewholder);
        }else {
            viewholder= (Viewholder) converView.getTag();
        }
        final GetHandler mGetHandler=list.get(position);
        if (mGetHandler!=null)
        {
            viewholder.tv_name.setText(mGetHandler.name);
        }

        // Any other delflag value leaves the checkbox visibility as the recycled row last had it.
        if (StringUtil.isSame(mGetHandler.delflag,"0")){
            viewholder.cb.setVisibility(View.VISIBLE);
        }else if (StringUtil.isSame(mGetHandler.delflag,"1")){
            viewholder.cb.setVisibility(View.GONE);
        }
        isCancle=true;
        // The selection keeps checks made while scrolling; the screen empties it when it reloads
        // the list or cancels.
        viewholder.cb.setOnCheckedChangeListener(null);
        // The check state is restored before the new listener is attached, because with the
        // previous listener still set, setChecked would fire it for the previous row's handler and
        // change the selection.
        viewholder.cb.setChecked(listItemID.contains(mGetHandler));
        viewholder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if(isCheck){
                    listItemID.add(mGetHandler);
                }else {//否则集合移除该项
                    listItemID.remove(mGetHandler);
                }
            }
        });
        // When isNeedChecked is false, the box is cleared after the listener is attached. If the
        // row was checked, the listener therefore fires and removes this entry from listItemID, so
        // the selection empties row by row as rows are bound.
        if (!isNeedChecked)
        {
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
