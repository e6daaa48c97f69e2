/*
 * Gives RecordDetailActivity the spending layout, title, id extra and method, and reads the
 * GetAccPayInfo reply into the detail view.
 */
package com.dorratia.merchant.ui.mine;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetAccPayInfo;
import com.dorratia.merchant.model.GetSpendInfoList;
import com.dorratia.merchant.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 支出详细: the spending record "PayID" (GetAccPayInfo) and its products, one "name ¥amount" row each.
 */
public class SpendingDetailActivity extends RecordDetailActivity {
	public SpendingDetailActivity() {
		super(R.layout.activity_spending_detail, "支出详细", "PayID", "GetAccPayInfo");
	}

	@Override
	void show(String result) {
		GetAccPayInfo info = JsonUtil.toObject(result, GetAccPayInfo.class);
		List<String> rows = new ArrayList<String>();
		// A spending record has only products and no work rows; the supplier name fills the name
		// slot.
		for (GetSpendInfoList item : JsonUtil.toObjectList(info.productlist, GetSpendInfoList.class)) {
			rows.add(item.Name + "  ¥" + item.Amt);
		}
		show(info.supplyname, info.typename, info.tlamt, info.paidamt, info.paymentsname, info.handlername,
				info.createtime, info.remarks, info.imgurl, rows);
	}
}
