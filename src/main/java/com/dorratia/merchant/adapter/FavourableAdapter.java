/*
 * Lists promotions from GetPromotion objects, showing a title, a name and a picture for each. The
 * picture is loaded through the Universal Image Loader singleton, which has to be initialized
 * before getView runs. Rows are recycled through a ViewHolder stored in the view tag.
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
import com.dorratia.merchant.model.GetPromotion;
import com.dorratia.merchant.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FavourableAdapter extends BaseAdapter {
	Activity activity;
	List<GetPromotion> list;
	public FavourableAdapter(Activity activity, List<GetPromotion> list) {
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
		convertView = LayoutInflater.from(activity).inflate(R.layout.view_preferential_item, null);
		viewholder.iv_photo=(ImageView) convertView.findViewById(R.id.iv_pic);
		viewholder.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
		viewholder.tv_supplies=(TextView) convertView.findViewById(R.id.tv_supplies);
		convertView.setTag(viewholder);
		}else{
			viewholder=(Viewholder) convertView.getTag();
		}
		GetPromotion mGetPromotion = list.get(position);
		// A null promotion leaves the recycled row's views as they were.
		if(mGetPromotion!=null){
			viewholder.tv_title.setText(mGetPromotion.title);
			viewholder.tv_supplies.setText(mGetPromotion.name);
			// An empty url skips loading and clears the image left from a recycled row.
			if(!StringUtil.isEmpty(mGetPromotion.url)){
				// displayImage ties the load to this ImageView, so a recycled row's earlier load
				// for another url is replaced by this one.
				ImageLoader.getInstance().displayImage(mGetPromotion.url, viewholder.iv_photo);
			}else{
				ImageLoader.getInstance().cancelDisplayTask(viewholder.iv_photo);
				viewholder.iv_photo.setImageDrawable(null);
			}
		}
		return convertView;
	}
/**
 * Holds the picture and two text views found once when the row is inflated.
 */
class Viewholder{
	ImageView iv_photo;
	TextView tv_title;
	TextView tv_supplies;
	
}
}
