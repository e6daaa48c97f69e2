/*
 * Lists action log entries from GetActionLog objects, one row each, with name, type, a success or
 * failure label, key and time. Rows are recycled through a ViewHolder stored in the view tag and
 * rebound from the entry at their position.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetActionLog;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

public class DynamicAdapter extends BaseAdapter {
	Activity activity;
	List<GetActionLog> list;
	public DynamicAdapter(Activity activity, List<GetActionLog> list) {
		this.activity=activity;
		this.list=list;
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
		Viewholder viewholder;
		if(convertView==null){
			viewholder=new Viewholder();
			// Inflating with a null parent means the row's root layout parameters from the XML are
			// not applied by the inflater.
			convertView = LayoutInflater.from(activity).inflate(R.layout.view_dynamic_item, null);
			viewholder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
			viewholder.tv_status=(TextView) convertView.findViewById(R.id.tv_status);
			viewholder.tv_isSuccess=(TextView) convertView.findViewById(R.id.tv_isSuccess);
			viewholder.tv_key=(TextView) convertView.findViewById(R.id.tv_key);
			viewholder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(viewholder);
		}else{
			viewholder=(Viewholder) convertView.getTag();
		}
		GetActionLog mLog = list.get(position);
		// A null entry skips binding, so a recycled view keeps the texts of the row it last
		// showed.
		if(mLog!=null){
			viewholder.tv_name.setText(mLog.actionname);
			viewholder.tv_status.setText(mLog.typename);	
			// Only a statusflag equal to "1" gives the success label; any other value gives the
			// other label.
			if(StringUtil.isSame(mLog.statusflag, "1")){
				viewholder.tv_isSuccess.setText("成功");
			}else{
				viewholder.tv_isSuccess.setText("成失败");
			}
			viewholder.tv_key.setText(mLog.actionkey);
			viewholder.tv_time.setText(mLog.createtime);
			
		}
		return convertView;
	}
	class Viewholder{
		TextView tv_name;
		TextView tv_status;
		TextView tv_isSuccess;
		TextView tv_key;
		TextView tv_time;
	}
}
