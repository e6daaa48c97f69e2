/*
 * Lists photo submissions, one row per PaiPaiHistory. Each row shows the photo loaded from its
 * address, the creation time and a status label taken from the status flag.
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
import com.dorratia.merchant.model.PaiPaiHistory;
import com.dorratia.merchant.util.StringUtil;

import java.util.List;

/**
 * 拍拍记录: the photo (address holds its URL), the time and the status flag (1 waiting, 2 booked,
 * 3 refused), as TakePhotoDetailActivity reads them.
 */
public class TakePhotoHistoryAdapter extends BaseAdapter {
	Activity activity;
	List<PaiPaiHistory> list;
	ImageLoader mImageLoader;

	public TakePhotoHistoryAdapter(Activity activity, List<PaiPaiHistory> list) {
		this.activity = activity;
		this.list = list;
		// One loader serves all rows of this adapter.
		mImageLoader = new ImageLoader(activity);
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
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(R.layout.view_photo_history, null);
			viewholder.ivPhoto = (ImageView) converView.findViewById(R.id.iv_photo);
			viewholder.tvTime = (TextView) converView.findViewById(R.id.tv_time);
			viewholder.tvStatus = (TextView) converView.findViewById(R.id.tv_status);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		PaiPaiHistory paiHistory = list.get(position);
		// The image is cleared first, so a recycled row neither keeps the previous photo while the
		// new one loads nor shows it when this row's address is empty.
		viewholder.ivPhoto.setImageDrawable(null);
		if (!StringUtil.isEmpty(paiHistory.address)) {
			mImageLoader.DisplayImage(paiHistory.address, viewholder.ivPhoto, false);
		}
		viewholder.tvTime.setText(paiHistory.createtime);
		// Only flags 2 and 3 have their own labels; 1 and every other value show 等待处理.
		if (StringUtil.isSame(paiHistory.statusflag, "2")) {
			viewholder.tvStatus.setText("已记账");
		} else if (StringUtil.isSame(paiHistory.statusflag, "3")) {
			viewholder.tvStatus.setText("未通过");
		} else {
			viewholder.tvStatus.setText("等待处理");
		}
		return converView;
	}

	class Viewholder {
		ImageView ivPhoto;
		TextView tvTime, tvStatus;
	}
}
