/*
 * Supplies rows for a two-choice dialog list in which one row is highlighted as selected. The host
 * calls selectPosition with the chosen index and then has to refresh the list, because the adapter
 * never triggers a redraw itself. Row labels come from the position alone. The backing list only
 * sets the row count and what getItem returns.
 */
package com.dorratia.merchant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.TestBean;

import java.util.List;

/**
 * 数据适配Adapter
 *
 */
public class ManageAddDialogAdapt1 extends BaseAdapter {
	Activity activity;
	List<TestBean> mlistBean;
	/**
	 * Index of the highlighted row. It starts at 0, so the first row is shown as selected before
	 * any call to selectPosition.
	 */
	int selectPosition = 0;

	public ManageAddDialogAdapt1(List<TestBean> list, Activity activity) {
		this.activity = activity;
		mlistBean = list;
	}

	public int getCount() {
		return mlistBean.size();
	}

	public Object getItem(int position) {
		return mlistBean.get(position);
	}

	public void selectPosition(int position) {
		selectPosition = position;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolde holde;
		if (conView == null) {
			holde = new ViewHolde();
			conView = LayoutInflater.from(activity).inflate(R.layout.view_manage_add_dialog_item, null);
			holde.tvName = (TextView) conView.findViewById(R.id.tv_name);
			conView.setTag(holde);
		} else {
			holde = (ViewHolde) conView.getTag();
		}
		// Both branches set a background on every bind, so a recycled view does not keep the
		// selected colour of the row it last showed.
		if (position == selectPosition) {
			conView.setBackgroundColor(activity.getResources().getColor(R.color.zongse_color));
		} else {
			conView.setBackgroundColor(activity.getResources().getColor(R.color.huise_color));
		}

		if (position == 0) {
			holde.tvName.setText("收入");
		} else if (position == 1) {
			holde.tvName.setText("支出");
		}

		return conView;
	}

	class ViewHolde {
		TextView tvName;
	}

}
