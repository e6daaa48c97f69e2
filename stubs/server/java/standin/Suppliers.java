// Stand-in for the app's web service: suppliers, the supplier directory and the parts platform's bills.
package standin;

import static standin.ServiceStandIn.*;

import java.util.*;

/** Service methods of the company's suppliers, the supplier directory and its bills (see ServiceStandIn). */
class Suppliers {
	static Map<String, Object> company(Call c) {
		return c.need("companies", "id", c.s("companyid"), "请先登录");
	}

	static Map<String, Object> supplier(Call c) {
		Map<String, Object> s = c.need("suppliers", "id", c.s("supplierid"), "供应商不存在");
		if (!c.s("companyid").isEmpty() && !c.s("companyid").equals(s.get("companyid"))) throw no("供应商不存在");
		return s;
	}

	static Map<String, Object> addSupplier(Call c, Object name, Object linkname, Object linkmobile, Object address, Object xpartsid, Map<String, Object> at) {
		return c.add("suppliers", row("companyid", c.s("companyid"), "suppliername", name, "linkname", linkname, "linkmobile", linkmobile,
				"address", address, "remark", "", "defaultimgurl", "", "status", "1", "xpartsid", xpartsid, "xpartsshopid", "0", "shopurl", str(at.get("shopurl")),
				"promotionid", "0", "ycbid", "0", "longitude", str(at.get("longitude")), "latitude", str(at.get("latitude"))));
	}

	/** The platform's bills of a supplier that the merchant may see (a bill without companyxpartsid is to every merchant), newest first. */
	static List<Map<String, Object>> bills(Call c, Object xpartsid, String buyer) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> b : c.where("qpbills", "xpartsid", xpartsid))
			if (str(b.get("companyxpartsid")).isEmpty() || b.get("companyxpartsid").equals(buyer)) l.add(b);
		l.sort((a, b) -> str(b.get("createtime")).compareTo(str(a.get("createtime"))));
		return l;
	}

	/** The company's suppliers whose name, contact or phone contains the key; type 1: those on the parts platform, with billcount booked. */
	static Object GetSupplierList(Call c) {
		Map<String, Object> co = company(c);
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> s : c.match(c.where("suppliers", "companyid", co.get("id")), c.s("key"), "suppliername", "linkname", "linkmobile")) {
			String xp = str(s.get("xpartsid"));
			if (c.i("type") == 1 && (xp.isEmpty() || xp.equals("0"))) continue;
			double tl = 0, paid = 0, free = 0;
			for (Map<String, Object> p : c.where("pays", "supplyid", s.get("id"))) {
				tl += dbl(p.get("tlamt"));
				paid += dbl(p.get("paidamt"));
				free += dbl(p.get("freeamt"));
			}
			int booked = 0;
			for (Map<String, Object> b : bills(c, xp, str(co.get("xpartsid"))))
				booked += c.one("pays", "refbillcode", b.get("docno")) != null ? 1 : 0;
			Map<String, Object> r = new LinkedHashMap<>(s);
			r.putAll(row("tlamt", money(tl), "paidamt", money(paid), "freeamt", money(free), "leftamt", money(tl - paid - free),
					"billcount", String.valueOf(booked), "imgurl", s.get("defaultimgurl"), "order", "0"));
			l.add(r);
		}
		return c.page(l);
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	/**
	 * Directory suppliers within distance km of the position, nearest first (distance in metres), at most limtcount; supplierid is the
	 * company's record of it, or else its directory companyid (which GetSupplierInfo answers too).
	 */
	static Object GetSupplierForMapAndKey(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> q : c.match(c.rows("qpsuppliers"), c.s("key"), "companyname", "address")) {
			double d = km(dbl(c.s("latitude")), dbl(c.s("longitude")), dbl(q.get("latitude")), dbl(q.get("longitude")));
			if (c.i("distance") > 0 && d > c.i("distance")) continue;
			Map<String, Object> mine = null;
			for (Map<String, Object> s : c.where("suppliers", "xpartsid", q.get("companyid")))
				if (s.get("companyid").equals(c.s("companyid"))) mine = s;
			l.add(row("companyid", q.get("companyid"), "suppliername", q.get("companyname"), "linkname", q.get("companyman"), "linkmobile",
					q.get("telephone"), "address", q.get("address"), "longitude", q.get("longitude"), "latitude", q.get("latitude"), "distance",
					String.valueOf(Math.round(d * 1000)), "supplierid", mine == null ? q.get("companyid") : mine.get("id"), "timestart", str(q.get("beginworktime")), "timeend",
					str(q.get("endworktime")), "prestart", ""));
		}
		l.sort(Comparator.comparingDouble(x -> dbl(x.get("distance"))));
		return c.i("limtcount") > 0 && l.size() > c.i("limtcount") ? l.subList(0, c.i("limtcount")) : l;
	}

	/** Directory suppliers whose name, contact, phone or address contains the keyword; state "1" once the company has it. */
	static Object GetQpSupplier(Call c) {
		company(c);
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> q : c.match(c.rows("qpsuppliers"), c.s("keyword"), "companyname", "companyman", "telephone", "address")) {
			String state = "";
			for (Map<String, Object> s : c.where("suppliers", "xpartsid", q.get("companyid")))
				state = s.get("companyid").equals(c.s("companyid")) ? "1" : state;
			Map<String, Object> r = new LinkedHashMap<>(q);
			r.put("state", state);
			l.add(r);
		}
		return c.page(l);
	}

	/**
	 * A partner request: refused "-2" unless the merchant's store is on the platform (its name filled in), "-3" when the
	 * supplier gives no alliance service; else the supplier takes it at once and joins the company's suppliers.
	 */
	static Object RequestBecomePartner(Call c) {
		Map<String, Object> co = c.one("companies", "id", c.s("companyid"));
		if (co == null || str(co.get("companyname")).isEmpty()) throw no("商户未成为汽配云客户");
		Map<String, Object> q = c.need("qpsuppliers", "companyid", c.s("xpartsid"), "供应商不存在");
		if (!"1".equals(q.get("alliance"))) throw new Refused("-3", "供应商没有提供联盟服务");
		c.add("partnerrequests", c.fields("xpartsid", "companyid", "companyname", "content"));
		for (Map<String, Object> s : c.where("suppliers", "xpartsid", q.get("companyid")))
			if (s.get("companyid").equals(co.get("id"))) return row("id", s.get("id"));
		return row("id", addSupplier(c, q.get("companyname"), q.get("companyman"), q.get("telephone"), q.get("address"), q.get("companyid"), q).get("id"));
	}

	static Object AddSupplier(Call c) {
		company(c);
		if (c.s("name").isEmpty()) throw no("供应商名称不能为空");
		for (Map<String, Object> s : c.where("suppliers", "companyid", c.s("companyid")))
			if (s.get("suppliername").equals(c.s("name"))) throw no("供应商已存在");
		return row("id", addSupplier(c, c.s("name"), c.s("linkname"), c.s("linkmobile"), c.s("address"), "", row()).get("id"));
	}

	/** A company's supplier by its id, else the directory supplier whose companyid it is. */
	static Object GetSupplierInfo(Call c) {
		Map<String, Object> s = c.one("suppliers", "id", c.s("supplierid"));
		if (s == null) {
			Map<String, Object> q = c.one("qpsuppliers", "companyid", c.s("supplierid"));
			return q == null ? null : row("id", q.get("companyid"), "suppliername", q.get("companyname"), "linkname", q.get("companyman"),
					"linkmobile", q.get("telephone"), "addressdtl", q.get("address"), "defaultimgurl", "", "remark", "");
		}
		Map<String, Object> r = new LinkedHashMap<>(s);
		r.put("addressdtl", s.get("address"));
		return r;
	}

	/** Changes the fields sent; one sent empty, 0 or null keeps its value. */
	static Object UpdateSupplierBase(Call c) {
		Map<String, Object> s = supplier(c);
		c.keep(s, "suppliername", "suppliername", "address", "addressdtl", "linkname", "linkman", "linkmobile", "linkmobile", "defaultimgurl",
				"defaultimgurl", "remark", "remark");
		return row("id", s.get("id"));
	}

	/** Changes the fields sent; one sent empty or 0 keeps its value. */
	static Object UpdateSupplier(Call c) {
		Map<String, Object> s = supplier(c);
		c.keep(s, "suppliername", "name", "linkname", "linkname", "linkmobile", "linkmobile", "xpartsid", "xpartsid", "xpartsshopid", "xpartsshopid",
				"promotionid", "promotionid", "ycbid", "ycbid", "address", "address", "status", "status");
		return row("id", s.get("id"));
	}

	static Object DelSupplier(Call c) {
		Map<String, Object> s = supplier(c);
		c.rows("suppliers").remove(s);
		return row("id", s.get("id"));
	}

	/** The account with a supplier: the spendings booked to it and the payments to it (see Customers.account). */
	static Object GetSupplierAccPay(Call c) {
		Map<String, Object> s = c.one("suppliers", "id", c.s("supplierid"));
		if (s == null) return null;
		Map<String, Object> r = Customers.account(c, c.where("pays", "supplyid", s.get("id")), c.where("payments", "vendorid", s.get("id")), "付款");
		int n = (int) dbl(r.get("count")), credit = (int) dbl(r.get("credit"));
		r.putAll(row("suppliername", s.get("suppliername"), "linkmobile", s.get("linkmobile"), "paynum", r.remove("count"), "paycredit",
				r.remove("credit"), "paycash", String.valueOf(n - credit)));
		return r;
	}

	static Object GetSupplierBill(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> b : c.page(bills(c, c.s("xpartsid"), c.s("companyxpartsid")))) {
			Map<String, Object> r = new LinkedHashMap<>(b);
			r.remove("items");
			l.add(r);
		}
		return l.isEmpty() ? null : row("result", l);
	}

	static Object GetSupplierBillDetail(Call c) {
		Map<String, Object> b = c.one("qpbills", "id", c.s("billid"));
		return b == null || !b.get("xpartsid").equals(c.s("xpartsid")) ? null : b.get("items");
	}

	/** Whether a platform bill (by its docno) was booked as a spending (pays.refbillcode). */
	static Object IsExistUpload(Call c) {
		Map<String, Object> p = c.one("pays", "refbillcode", c.s("billkey"));
		return p == null || c.s("billkey").isEmpty() ? null : row("id", p.get("id"));
	}
}
