/*
 * Inflates rows for a dialog list backed by TestBean entries, one row per entry. getView finds and
 * caches the layout's eight text views in a holder stored in the view tag, but sets none of them.
 * Each row therefore shows the content the layout itself defines, and the list only supplies the
 * row count and what getItem returns.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.TestBean;

import java.util.List;

public class ProduceDialogAdapt extends BaseAdapter {
	Activity mActivity;
	List<TestBean> mList;

	public ProduceDialogAdapt(Activity activity, List<TestBean> mList) {
		mActivity = activity;
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups run only when no view is recycled. A reused view hands back its holder through
		// getTag.
		if (null == conView) {
			holder = new ViewHolder();
			conView = LayoutInflater.from(mActivity).inflate(R.layout.view_system_dialog_item, null);
			holder.tvTime = (TextView) conView.findViewById(R.id.tv_time);
			holder.tvSystemItem = (TextView) conView.findViewById(R.id.tv_system_item);
			holder.tvOrderItem = (TextView) conView.findViewById(R.id.tv_order_item);
			holder.tvProductItem = (TextView) conView.findViewById(R.id.tv_product_item);
			holder.tvCountItem = (TextView) conView.findViewById(R.id.tv_count_item);
			holder.tvTypeItem = (TextView) conView.findViewById(R.id.tv_type_item);
			holder.tvSearch = (TextView) conView.findViewById(R.id.tv_search);
			holder.tvMyProduceOrder = (TextView) conView.findViewById(R.id.tv_my_produce_order);
			conView.setTag(holder);
		} else {
			holder = (ViewHolder) conView.getTag();
		}
		
		return conView;
	}

	class ViewHolder {
		TextView tvTime;
		TextView tvSystemItem;
		TextView tvOrderItem;
		TextView tvProductItem;
		TextView tvCountItem;
		TextView tvTypeItem;
		TextView tvSearch;
		TextView tvMyProduceOrder;
	}
}
