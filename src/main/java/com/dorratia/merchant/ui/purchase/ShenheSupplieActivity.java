/*
 * Lists directory suppliers whose request is still under review. onCreate sets an empty adapter,
 * then requests the first page of up to 500 suppliers with an empty keyword. The reply keeps only
 * entries whose state is "0" and redraws the list. Suppliers beyond the first 500 are never
 * checked, and the screen loads once with no retry.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.model.GetQpSupplier;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审核中的供应商: the directory suppliers (GetQpSupplier) whose partner request awaits review,
 * i.e. whose state is "0" (正在审核中, as SupplierShopAddActivity3 shows it).
 */
public class ShenheSupplieActivity extends Activity implements View.OnClickListener {
	/**
	 * Only the reply appends to this list, and ShenheAdapter reads it directly.
	 */
	List<GetQpSupplier> mList = new ArrayList<GetQpSupplier>();
	BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_supply);
		findViewById(R.id.rl_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("审核中的供应商");
		mAdapter = new ShenheAdapter();
		((ListView) findViewById(R.id.lv_view)).setAdapter(mAdapter);
		// Any exception while reading the saved login or sending the request is logged and leaves
		// the list empty.
		try {
			Login userInfo = (Login) new PreferencesUtils(this).getObjectFromSp(Login.class);
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("keyword", "");
			textFields.put("companyid", userInfo.companyid);
			textFields.put("pageSize", 500);
			textFields.put("pageIndex", 1);
			new ApiCaller(new GetQpSupplierHttpListener(this)).call(new RequestEntity(
					"http://www.merchant-api.example:10000/CommercialService.asmx/GetQpSupplier", 1, textFields), this);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
	}

	@Override
	public void onClick(View v) {
		// rl_back is the only view given this listener, so any click closes the screen.
		finish();
	}

	class GetQpSupplierHttpListener extends DefaultHttpCallback {
		public GetQpSupplierHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			for (GetQpSupplier supplier : JsonUtil.toObjectList(result, GetQpSupplier.class)) {
				// Filtering happens on the reply; entries with any other state are dropped.
				if (StringUtil.isSame(supplier.state, "0")) {
					mList.add(supplier);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	class ShenheAdapter extends BaseAdapter {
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
			return position;
		}

		@Override
		public View getView(int position, View converView, ViewGroup parent) {
			// Rows are reused when the list hands back an old view; each field is rewritten so no
			// earlier supplier's text remains.
			if (converView == null) {
				converView = getLayoutInflater().inflate(R.layout.view_produce_shenhe_item, null);
			}
			GetQpSupplier supplier = mList.get(position);
			((TextView) converView.findViewById(R.id.tv_shop_name)).setText(supplier.companyname);
			((TextView) converView.findViewById(R.id.tv_tel)).setText(supplier.telephone);
			((TextView) converView.findViewById(R.id.tv_address)).setText(supplier.address);
			return converView;
		}
	}
}
