/*
 * Gives RecordDetailActivity the income layout, title, id extra and service method, and turns the
 * GetIncomeInfo reply into detail fields and item rows.
 */
package com.dorratia.merchant.ui.mine;

import com.dorratia.merchant.R;
import com.dorratia.merchant.model.GetIncomeInfo;
import com.dorratia.merchant.model.GetIncomeInfoList;
import com.dorratia.merchant.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收入详细: the income record "IncomeID" (GetIncomeInfo), its work items (工时) then its products (配件),
 * one "name ¥amount" row each.
 */
public class IncomeDetailActivity extends RecordDetailActivity {
	public IncomeDetailActivity() {
		super(R.layout.activity_income_detail, "收入详细", "IncomeID", "GetIncomeInfo");
	}

	@Override
	void show(String result) {
		GetIncomeInfo info = JsonUtil.toObject(result, GetIncomeInfo.class);
		List<String> rows = new ArrayList<String>();
		// Work items are listed before products; for example an item with Name 机油 and Amt 120
		// gives the row "机油  ¥120".
		for (String items : new String[] { info.workinglist, info.productlist }) {
			for (GetIncomeInfoList item : JsonUtil.toObjectList(items, GetIncomeInfoList.class)) {
				rows.add(item.Name + "  ¥" + item.Amt);
			}
		}
		// The customer name fills the name slot and paiamt the paid amount.
		show(info.membername, info.typename, info.tlamt, info.paiamt, info.paymentsname, info.handlername,
				info.createtime, info.remarks, info.imgurl, rows);
	}
}
