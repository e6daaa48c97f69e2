// Stand-in for the app's web service: bookkeeping (incomes, spendings, receipts, payments, types, handlers).
package standin;

import static standin.ServiceStandIn.*;

import java.util.*;

/** Service methods of the books: incomes and spendings, receipts and payments against them (see ServiceStandIn). */
class Books {
	static final String[] BILL = { "companyid", "userid", "typeid", "typename", "paymentsid", "paymentsname", "productlist", "remarks",
			"imgurl", "handlerid", "handlername" };

	/** What is left to collect or pay on an income or spending. */
	static double left(Map<String, Object> bill) {
		return dbl(bill.get("tlamt")) - dbl(bill.get("paidamt")) - dbl(bill.get("freeamt"));
	}

	static void log(Call c, Map<String, Object> r, int type, String kind, Object what, Object amt) {
		c.add("actionlogs", row("companyid", r.get("companyid"), "createrid", c.s("userId"), "type", String.valueOf(type), "typename", kind,
				"actionname", str(what) + " ¥" + amt, "actionkey", r.get("id"), "statusflag", "1"));
	}

	/** A new income or spending: the amount, what is paid of it (all, for cash, when none is given) and the type. */
	static Map<String, Object> bill(Call c, String table, String... more) {
		Suppliers.company(c);
		double tl = dbl(c.s("tlamt")), paid = c.s("paidamt").isEmpty() ? c.i("paymentsid") == 0 ? tl : 0 : dbl(c.s("paidamt"));
		if (tl <= 0) throw no("请输入金额");
		if (paid < 0 || paid > tl) throw no("实付金额有误");
		if (c.s("typeid").isEmpty()) throw no("请选择类型");
		Map<String, Object> r = c.fields(BILL);
		r.putAll(c.fields(more));
		r.putAll(row("tlamt", money(tl), "paidamt", money(paid), "freeamt", money(0)));
		return c.add(table, r);
	}

	static Object AddIncome(Call c) {
		Map<String, Object> m = c.one("members", "id", c.s("memberid")), r = bill(c, "incomes", "memberid", "membername", "workinglist");
		if (m != null) r.put("membername", m.get("name"));
		log(c, r, 1, "收入", r.get("typename"), r.get("tlamt"));
		return row("id", r.get("id"));
	}

	static Object AddAccPay(Call c) {
		Map<String, Object> s = c.one("suppliers", "id", c.s("supplyid")), r = bill(c, "pays", "supplyid", "supplyname", "refbillcode");
		if (s != null) r.put("supplyname", s.get("suppliername"));
		log(c, r, 2, "支出", r.get("typename"), r.get("tlamt"));
		return row("id", r.get("id"));
	}

	/** An income as the lists read it: the customer's name and plates now, the type as accntincomename, what is left. */
	static Map<String, Object> income(Call c, Map<String, Object> x) {
		Map<String, Object> m = c.one("members", "id", x.get("memberid")), r = new LinkedHashMap<>(x);
		r.putAll(row("custmername", m == null ? str(x.get("membername")) : m.get("name"), "carlicence",
				m == null ? "" : Customers.member(c, m).get("carlicence"), "accntincomename", x.get("typename"), "leftamt", money(left(x)),
				"paiamt", x.get("paidamt")));
		return r;
	}

	/** A spending as the lists read it: the supplier's name, the products' names, what is left. */
	static Map<String, Object> pay(Map<String, Object> x) {
		StringJoiner names = new StringJoiner("、");
		Object items = Json.parse(str(x.get("productlist")));
		if (items instanceof List) for (Object i : (List<?>) items) names.add(str(((Map<?, ?>) i).get("Name")));
		Map<String, Object> r = new LinkedHashMap<>(x);
		r.putAll(row("suppliername", str(x.get("supplyname")), "products", names.length() == 0 ? x.get("typename") : names.toString(),
				"leftamt", money(left(x))));
		return r;
	}

	static Object GetIncomeInfo(Call c) {
		Map<String, Object> x = c.one("incomes", "id", c.s("IncomeID"));
		return x == null ? null : income(c, x);
	}

	static Object GetAccPayInfo(Call c) {
		Map<String, Object> x = c.one("pays", "id", c.s("PayID"));
		return x == null ? null : pay(x);
	}

	/**
	 * The company's rows of a table, newest first, with the key in one of the fields; with senior, also within
	 * dtStart..dtEnd and of the paymentsID, handler and typeid given.
	 */
	static List<Map<String, Object>> find(Call c, List<Map<String, Object>> rows, boolean senior, String... fields) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> r : c.match(rows, c.s("key"), fields))
			if (!senior || c.within(r.get("createtime"), "dtStart", "dtEnd") && is(c, r, "paymentsid", "paymentsID")
					&& is(c, r, "handlerid", "handlerid") && is(c, r, "handlername", "handlerName") && is(c, r, "typeid", "typeid"))
				l.add(0, r);
		return c.page(l);
	}

	/** Whether the row's field is the parameter, or the parameter is not given (a table without the field has it "0"). */
	static boolean is(Call c, Map<String, Object> r, String field, String param) {
		return c.s(param).isEmpty() || c.s(param).equals(r.getOrDefault(field, "0"));
	}

	static List<Map<String, Object>> incomes(Call c, boolean senior) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : c.where("incomes", "companyid", c.s("companyID")))
			l.add(income(c, x));
		return find(c, l, senior, "typename", "custmername", "carlicence", "paymentsname", "handlername", "remarks", "tlamt");
	}

	static Object GetIncomeByKey(Call c) {
		return incomes(c, false);
	}

	static Object GetIncomeBySenior(Call c) {
		return incomes(c, true);
	}

	static List<Map<String, Object>> pays(Call c, boolean senior) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : c.where("pays", "companyid", c.s("companyID")))
			l.add(pay(x));
		return find(c, l, senior, "typename", "suppliername", "products", "paymentsname", "handlername", "remarks", "tlamt");
	}

	static Object GetAccPayByKey(Call c) {
		return pays(c, false);
	}

	static Object GetAccPayBySenior(Call c) {
		return pays(c, true);
	}

	/** The company's incomes (receipts) or spendings (payments): which table, the party's field and table. */
	static final String[][] SIDES = { { "incomes", "memberid", "gatherings", "customerid", "members", "name" },
			{ "pays", "supplyid", "payments", "vendorid", "suppliers", "suppliername" } };

	/**
	 * Records a receipt or payment; each line of detail ({RefBillID, Amt, FreeFlagID}) pays Amt on that open bill
	 * of the party, and FreeFlagID "1" writes off the rest of it.
	 */
	static Object settle(Call c, String[] side, int type, String kind) {
		Suppliers.company(c);
		Map<String, Object> party = c.need(side[4], "id", c.s(side[3]), "客户或供应商不存在");
		double amt = dbl(c.s("amt"));
		if (amt <= 0) throw no("请输入金额");
		List<Map<String, Object>> lines = new ArrayList<>();
		Object detail = Json.parse(c.s("detail"));
		for (Object o : detail instanceof List ? (List<?>) detail : List.of()) {
			Map<?, ?> d = (Map<?, ?>) o;
			Map<String, Object> bill = c.need(side[0], "id", str(d.get("RefBillID")), "单据不存在");
			double before = left(bill), paid = dbl(d.get("Amt"));
			if (!party.get("id").equals(bill.get(side[1])) || paid < 0 || paid > before + 0.005) throw no("金额超过未结金额");
			lines.add(row("RefBillID", bill.get("id"), "Amt", money(paid), "LeftAmtAgo", money(before), "FreeFlagID", str(d.get("FreeFlagID")),
					"FreeAmt", money("1".equals(d.get("FreeFlagID")) ? before - paid : 0)));
		}
		for (Map<String, Object> l : lines)
			apply(c, side, l, 1);
		Map<String, Object> r = c.add(side[2], c.fields("companyid", "userid", side[3], "imgurl", "handlerid", "handlername"));
		r.putAll(row("amt", money(amt), "detail", lines));
		log(c, r, type, kind, party.get(side[5]), r.get("amt"));
		return row("id", r.get("id"));
	}

	/** Adds (sign 1) or takes back (-1) what a line paid and wrote off on its bill. */
	static void apply(Call c, String[] side, Map<String, Object> line, int sign) {
		Map<String, Object> bill = c.one(side[0], "id", line.get("RefBillID"));
		bill.put("paidamt", money(dbl(bill.get("paidamt")) + sign * dbl(line.get("Amt"))));
		bill.put("freeamt", money(dbl(bill.get("freeamt")) + sign * dbl(line.get("FreeAmt"))));
	}

	static Object AddGathering(Call c) {
		return settle(c, SIDES[0], 3, "收款");
	}

	static Object AddPayment(Call c) {
		return settle(c, SIDES[1], 4, "付款");
	}

	/** The lines of a receipt or payment (none when it was stored without). */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> lines(Map<String, Object> g) {
		return (List<Map<String, Object>>) g.getOrDefault("detail", List.of());
	}

	/** Whether a receipt or payment after g names the bill. */
	static boolean later(Call c, String[] side, Map<String, Object> g, Object bill) {
		for (Map<String, Object> x : c.rows(side[2]))
			for (Map<String, Object> l : lines(x))
				if (dbl(x.get("id")) > dbl(g.get("id")) && l.get("RefBillID").equals(bill)) return true;
		return false;
	}

	/** A receipt or payment with its party and its lines (Detaillist); a line is editable while no later one names its bill. */
	static Map<String, Object> settlement(Call c, String[] side, Map<String, Object> g) {
		Map<String, Object> party = Objects.requireNonNullElse(c.one(side[4], "id", g.get(side[3])), row()), r = new LinkedHashMap<>(g);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> l : lines(g)) {
			Map<String, Object> bill = c.one(side[0], "id", l.get("RefBillID"));
			out.add(row("ID", String.valueOf(out.size() + 1), "Mid", g.get("id"), "Name", bill.get("typename") + " " + bill.get("createtime"),
					"EditFlag", later(c, side, g, l.get("RefBillID")) ? "0" : "1", "LeftAmtAgo", l.get("LeftAmtAgo"), "RefBillID",
					l.get("RefBillID"), "FreeFlagID", l.get("FreeFlagID"), "RefBillAmt", bill.get("tlamt"), "RefBillFreeAmt", bill.get("freeamt"),
					"Amt", l.get("Amt"), "RefBillLeftAmt", money(left(bill))));
		}
		r.remove("detail");
		String name = str(party.get(side[5]));
		r.putAll(row("name", name, "customername", name, "suppliername", name, "carlicence",
				side == SIDES[0] && !party.isEmpty() ? Customers.member(c, party).get("carlicence") : "", "detaillist", Json.write(out),
				"dates", str(g.get("createtime")).substring(0, 10)));
		return r;
	}

	static List<Map<String, Object>> settlements(Call c, String[] side, boolean senior) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> g : c.where(side[2], "companyid", c.s("companyID")))
			l.add(settlement(c, side, g));
		return find(c, l, senior, "name", "carlicence", "amt", "handlername");
	}

	static Object GetGatheringByKey(Call c) {
		return settlements(c, SIDES[0], false);
	}

	static Object GetGatheringBySenior(Call c) {
		return settlements(c, SIDES[0], true);
	}

	static Object GetPaymentByKey(Call c) {
		return settlements(c, SIDES[1], false);
	}

	static Object GetPaymentBySenior(Call c) {
		return settlements(c, SIDES[1], true);
	}

	static Object GetGatheringInfo(Call c) {
		Map<String, Object> g = c.one("gatherings", "id", c.s("GatheringID"));
		return g == null ? null : settlement(c, SIDES[0], g);
	}

	/** The payment; the app asks with GatheringID. */
	static Object GetPaymentInfo(Call c) {
		Map<String, Object> g = c.one("payments", "id", c.s("GatheringID"));
		return g == null ? null : settlement(c, SIDES[1], g);
	}

	/** Sets the handler and the amount; each editable line named in detail pays its new Amt (at most what was left before). */
	static Object update(Call c, String[] side, String idParam) {
		Map<String, Object> g = c.need(side[2], "id", c.s(idParam), "单据不存在");
		Object detail = Json.parse(c.s("detail"));
		for (Object o : detail instanceof List ? (List<?>) detail : List.of())
			for (Map<String, Object> l : lines(g)) {
				Map<?, ?> d = (Map<?, ?>) o;
				if (!str(d.get("RefBillID")).equals(l.get("RefBillID")) || later(c, side, g, l.get("RefBillID"))) continue;
				apply(c, side, l, -1);
				double before = dbl(l.get("LeftAmtAgo")), paid = Math.min(Math.max(dbl(d.get("Amt")), 0), before);
				l.putAll(row("Amt", money(paid), "FreeAmt", money("1".equals(l.get("FreeFlagID")) ? before - paid : 0)));
				apply(c, side, l, 1);
			}
		if (!c.s("amt").isEmpty()) g.put("amt", money(dbl(c.s("amt"))));
		g.putAll(c.fields("handlerid", "handlername"));
		return row("id", g.get("id"));
	}

	static Object UpdateGatheringHandler(Call c) {
		return update(c, SIDES[0], "gatheringid");
	}

	static Object UpdatePaymentHandler(Call c) {
		return update(c, SIDES[1], "paymentid");
	}

	/**
	 * Per customer (or supplier) with bills left open: their count, sums and what is left; the key in the name
	 * (or plates). paymentsID 1, "on account", is what an open bill is.
	 */
	static List<Map<String, Object>> totals(Call c, String[] side) {
		Map<Object, Map<String, Object>> by = new LinkedHashMap<>();
		for (Map<String, Object> x : c.where(side[0], "companyid", c.s("companyid"))) {
			Map<String, Object> p = c.one(side[4], "id", x.get(side[1]));
			if (left(x) < 0.005 || p == null) continue;
			Map<String, Object> t = by.computeIfAbsent(p.get("id"), k -> row("id", k, side[1], k, "name", p.get(side[5]), "suppliername",
					p.get(side[5]), "carlicence", side == SIDES[0] ? Customers.member(c, p).get("carlicence") : "", "n", 0.0, "tlamt", 0.0,
					"paidamt", 0.0, "freeamt", 0.0, "productamt", 0.0, "workingamt", 0.0));
			t.put("n", (double) t.get("n") + 1);
			for (String f : new String[] { "tlamt", "paidamt", "freeamt" })
				t.put(f, (double) t.get(f) + dbl(x.get(f)));
			t.put("productamt", (double) t.get("productamt") + sum(x.get("productlist")));
			t.put("workingamt", (double) t.get("workingamt") + sum(x.get("workinglist")));
		}
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> t : by.values()) {
			int n = (int) (double) t.remove("n");
			for (Map.Entry<String, Object> e : t.entrySet())
				if (e.getValue() instanceof Double) e.setValue(money((double) e.getValue()));
			t.putAll(row("leftamt", money(dbl(t.get("tlamt")) - dbl(t.get("paidamt")) - dbl(t.get("freeamt"))), "incount",
					String.valueOf(n), "paycount", String.valueOf(n)));
			l.add(t);
		}
		return c.page(c.match(l, c.s("key"), "name", "carlicence"));
	}

	/** The sum of Amt over a JSON list of items. */
	static double sum(Object items) {
		double s = 0;
		Object l = Json.parse(str(items));
		if (l instanceof List) for (Object i : (List<?>) l) s += dbl(((Map<?, ?>) i).get("Amt"));
		return s;
	}

	static Object GetTotalIncome(Call c) {
		return totals(c, SIDES[0]);
	}

	static Object GetTotalPay(Call c) {
		return totals(c, SIDES[1]);
	}

	/** The party's bills left open, oldest first: a receipt pays them in that order. */
	static List<Map<String, Object>> open(Call c, String[] side, String party) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : c.where(side[0], side[1], c.s(party)))
			if (c.s("companyid").equals(x.get("companyid")) && left(x) >= 0.005) l.add(side == SIDES[0] ? income(c, x) : pay(x));
		return c.page(l);
	}

	static Object GetLeftIncme(Call c) {
		return open(c, SIDES[0], "memberid");
	}

	static Object GetLeftPay(Call c) {
		return open(c, SIDES[1], "supplyid");
	}

	/** The built-in types and the company's, of typeid (-1: both kinds). */
	static Object GetAccType(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> t : c.rows("acctypes"))
			if ((str(t.get("companyid")).isEmpty() || t.get("companyid").equals(c.s("companyid")))
					&& (c.i("typeid") < 0 || t.get("typeid").equals(c.s("typeid")))) {
				Map<String, Object> r = new LinkedHashMap<>(t);
				r.put("systemflag", t.get("flagid"));
				l.add(r);
			}
		return l;
	}

	static Object AddAccType(Call c) {
		Suppliers.company(c);
		String name = c.s("name"), kind = c.i("typeid") == 1 ? "1" : "0";
		if (name.isEmpty()) throw no("请输入类型名称");
		for (Map<String, Object> t : c.where("acctypes", "name", name))
			if (t.get("typeid").equals(kind) && (str(t.get("companyid")).isEmpty() || t.get("companyid").equals(c.s("companyid"))))
				throw no("类型已存在");
		return row("id", c.add("acctypes", row("companyid", c.s("companyid"), "name", name, "typeid", kind, "flagid", "0")).get("id"));
	}

	/** Deletes the company's own types (or handlers) whose ids the comma-separated id lists. */
	static Object delete(Call c, String table) {
		List<String> ids = Arrays.asList(c.s("id").split(","));
		int n = c.rows(table).size();
		c.rows(table).removeIf(t -> ids.contains(str(t.get("id"))) && t.get("companyid").equals(c.s("companyid")));
		if (n == c.rows(table).size()) throw no("删除失败");
		return row("count", String.valueOf(n - c.rows(table).size()));
	}

	static Object DelAccTypeList(Call c) {
		return delete(c, "acctypes");
	}

	/** The company's users (as they log in, not deletable), then the handlers added. */
	static Object GetHandler(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		Map<String, Object> co = c.one("companies", "id", c.s("companyId"));
		if (co == null) return null;
		for (Map<String, Object> u : c.where("users", "companyid", c.s("companyId"))) {
			String name = str(co.get("companyname"));
			l.add(row("id", u.get("id"), "name", name.isEmpty() ? u.get("mobile") : name, "delflag", "1"));
		}
		for (Map<String, Object> h : c.where("handlers", "companyid", c.s("companyId")))
			l.add(row("id", h.get("id"), "name", h.get("name"), "delflag", "0"));
		return l;
	}

	static Object AddHandler(Call c) {
		Suppliers.company(c);
		if (c.s("name").isEmpty()) throw no("请输入经手人");
		for (Map<String, Object> h : c.where("handlers", "companyid", c.s("companyid")))
			if (h.get("name").equals(c.s("name"))) throw no("经手人已存在");
		return row("id", c.add("handlers", c.fields("companyid", "name")).get("id"));
	}

	static Object DelHandlerList(Call c) {
		return delete(c, "handlers");
	}

	/** The company's log, newest first; userid other than 0 keeps that user's entries. */
	static Object GetActionLog(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> a : c.where("actionlogs", "companyid", c.s("companyid")))
			if (c.i("userid") == 0 || a.get("createrid").equals(c.s("userid"))) l.add(0, a);
		return c.page(l);
	}

	/** The company's photo bills, newest first: address is the photo; once booked, id is the spending's. */
	static Object GetPaiPaiImage(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> u : c.where("uploads", "companyid", c.s("companyid")))
			if ("6".equals(u.get("type")))
				l.add(0, row("id", u.getOrDefault("payid", u.get("id")), "companyid", u.get("companyid"), "createtime", u.get("createtime"),
						"dates", str(u.get("createtime")).substring(0, 10), "address", u.get("url"), "statusflag", u.getOrDefault("statusflag", "1"),
						"backreason", str(u.get("backreason"))));
		return c.page(l);
	}
}
