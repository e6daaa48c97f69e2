package com.dorratia.merchant.util;

import com.dorratia.merchant.model.SupplierList;

import java.util.Comparator;

public class NumberComparator implements Comparator<SupplierList>{

	/**
	 * Writes a rank into the items as it compares them: shop URL 0, non-zero xpartsid 1, otherwise
	 * 2. Both items are updated on every call.
	 */
	@Override
	public int compare(SupplierList o1, SupplierList o2) {
		// 有店铺地址的排在前面，其次是有xpartsid的，其余排在最后
		if(!StringUtil.isEmpty(o1.shopurl)){
			o1.setOrder(0);
		}else if ((StringUtil.isEmpty(o1.shopurl))&&(!StringUtil.isEmpty(o1.xpartsid)) &&(!StringUtil.isSame(o1.xpartsid, "0"))) {
			o1.setOrder(1);
		}else {
			o1.setOrder(2);
		}
		if(!StringUtil.isEmpty(o2.shopurl)){
			o2.setOrder(0);
		}else if ((StringUtil.isEmpty(o2.shopurl))&&(!StringUtil.isEmpty(o2.xpartsid)) &&(!StringUtil.isSame(o2.xpartsid, "0"))) {
			o2.setOrder(1);
		}else {
			o2.setOrder(2);
		}
		// Ranks are small, so the subtraction cannot overflow.
		return o1.getOrder() - o2.getOrder();
	}
	
}
