// Stand-in for the app's web service: the reports, summed from the incomes, pays, gatherings and payments recorded.
package standin;

import static standin.ServiceStandIn.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.*;

/**
 * Report methods (see ServiceStandIn). A period is type (1 day, 2 week from Monday, 3 month, 4 year; 0 all
 * time) and now, any date in it; a report row names its period by datett (the first day, yyyy-MM-dd) and
 * datename. What is left of a bill is tlamt - paidamt - freeamt; receivables and payables count only bills
 * with something left. Lists are newest first and paged; an empty page answers "-1".
 */
class Reports {
	/** Per side: bills, their party field, receipts or payments, their party field, count name, party table and name field. */
	static final String[] IN = { "incomes", "memberid", "gatherings", "customerid", "gatcount", "members", "name" },
			OUT = { "pays", "supplyid", "payments", "vendorid", "paycount", "suppliers", "suppliername" };

	static LocalDate start(int type, LocalDate d) {
		return type == 2 ? d.with(DayOfWeek.MONDAY) : type == 3 ? d.withDayOfMonth(1) : type == 4 ? d.withDayOfYear(1) : d;
	}

	static String name(int type, LocalDate d) {
		return type == 2 ? d + "至" + d.plusDays(6) : type == 3 ? d.toString().substring(0, 7) : type == 4 ? "" + d.getYear() : d.toString();
	}

	static LocalDate day(Map<String, Object> x) {
		return time(x.get("createtime")).toLocalDate();
	}

	/** The company's rows of the table in the period that type and now give (all when either is missing), newest first. */
	static List<Map<String, Object>> mine(Call c, String table) {
		LocalDate now = time(c.s("now")) == null ? null : time(c.s("now")).toLocalDate();
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : c.where(table, "companyid", c.s("companyid")))
			if (now == null || c.i("type") == 0 || start(c.i("type"), day(x)).equals(start(c.i("type"), now))) l.add(x);
		l.sort((a, b) -> str(b.get("createtime")).compareTo(str(a.get("createtime"))));
		return l;
	}

	/** mine, of the payment (paymentsid), type (billtype) and handler (handlerid) asked; -1 or none is any. */
	static List<Map<String, Object>> books(Call c, String table) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : mine(c, table))
			if (is(c, "paymentsid", x.get("paymentsid")) && is(c, "billtype", x.get("typeid")) && is(c, "handlerid", x.get("handlerid"))) l.add(x);
		return l;
	}

	static boolean is(Call c, String k, Object v) {
		return c.s(k).isEmpty() || c.s(k).equals("-1") || c.s(k).equals(str(v));
	}

	/** The bills of the side with something left, of the party asked (its id in the side's party parameter) if any. */
	static List<Map<String, Object>> open(Call c, String[] side) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : mine(c, side[0]))
			if (Books.left(x) > 0.005 && !str(x.get(side[1])).isEmpty() && (c.s(side[1]).isEmpty() || c.s(side[1]).equals(x.get(side[1])))) l.add(x);
		return l;
	}

	/** Per period of type (newest first, paged): datett, datename and the sums of the entries' keys. */
	static List<Map<String, Object>> periods(Call c, List<Map<String, Object>> entries, String... keys) {
		int type = Math.max(c.i("type"), 1);
		Map<LocalDate, Map<String, Object>> m = new TreeMap<>(Comparator.reverseOrder());
		for (Map<String, Object> e : entries) {
			Map<String, Object> p = m.computeIfAbsent(start(type, day(e)), d -> row("datett", d.toString(), "datename", name(type, d)));
			for (String k : keys)
				add(p, k, e.get(k));
		}
		return page(c, m.values());
	}

	static void add(Map<String, Object> p, String k, Object v) {
		p.merge(k, dbl(v), (a, b) -> (double) a + (double) b);
	}

	/** The page of the rows, their sums written as money and counts as text. */
	static List<Map<String, Object>> page(Call c, Collection<Map<String, Object>> rows) {
		List<Map<String, Object>> l = c.page(new ArrayList<>(rows));
		l.forEach(p -> p.replaceAll((k, v) -> v instanceof Double ? money((Double) v) : str(v)));
		return l;
	}

	/** A bill as a period entry: its time, tlamt, paidamt, freeamt and leftamt. */
	static Map<String, Object> bill(Map<String, Object> x) {
		return row("createtime", x.get("createtime"), "tlamt", x.get("tlamt"), "paidamt", x.get("paidamt"), "freeamt", x.get("freeamt"),
				"leftamt", Books.left(x));
	}

	/** The name and plates of a customer, or the name of a supplier. */
	static Map<String, Object> party(Call c, String[] side, Object id) {
		Map<String, Object> p = c.one(side[5], "id", id);
		return row("name", p == null ? "" : p.get(side[6]), "carlicence", p != null && side == IN ? Customers.member(c, p).get("carlicence") : "");
	}

	static Object GetAccntReport(Call c) {
		List<Map<String, Object>> e = new ArrayList<>();
		double[] now = new double[2];
		LocalDate at = start(c.i("type"), LocalDate.now());
		for (int i = 0; i < 2; i++)
			for (Map<String, Object> x : mine(c, i == 0 ? "incomes" : "pays")) {
				e.add(row("createtime", x.get("createtime"), i == 0 ? "gatamt" : "payamt", x.get("tlamt")));
				now[i] += start(c.i("type"), day(x)).equals(at) ? Books.left(x) : 0;
			}
		List<Map<String, Object>> l = periods(c, e, "gatamt", "payamt");
		return l.isEmpty() ? null : row("report", l, "leftinamt", money(now[0]), "leftoutamt", money(now[1]));
	}

	/** The incomes (intype 1) or pays (2) of the period and filters asked. */
	static Object GetAccntByDate(Call c) {
		String[] side = c.i("intype") == 2 ? OUT : IN;
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : books(c, side[0])) {
			String who = str(x.get(side == IN ? "membername" : "supplyname"));
			l.add(row("id", x.get("id"), "name", who.isEmpty() ? x.get("typename") : who, "tlamt", x.get("tlamt"), "paidamt", x.get("paidamt"),
					"paymentsname", x.get("paymentsname"), "createtime", x.get("createtime")));
		}
		return c.page(l);
	}

	static Object GetAccntBySenior(Call c) {
		return GetAccntByDate(c);
	}

	/** The income (typeid 1) or spending (0) types, the handlers, and the payments 现金 (0) and 挂账 (1). */
	static Object GetAccntMenu(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object t : (List<?>) Books.GetAccType(c))
			l.add(row("type", "accnttype", "typeid", ((Map<?, ?>) t).get("id"), "name", ((Map<?, ?>) t).get("name")));
		for (Object h : (List<?>) Books.GetHandler(c))
			l.add(row("type", "handler", "typeid", ((Map<?, ?>) h).get("id"), "name", ((Map<?, ?>) h).get("name")));
		l.add(row("type", "payments", "typeid", "0", "name", "现金"));
		l.add(row("type", "payments", "typeid", "1", "name", "挂账"));
		return l;
	}

	static Object GetAccntIncomeReport(Call c) {
		return accnt(c, "incomes", "gatamt");
	}

	static Object GetAccntPayReport(Call c) {
		return accnt(c, "pays", "payamt");
	}

	static List<Map<String, Object>> accnt(Call c, String table, String key) {
		List<Map<String, Object>> e = new ArrayList<>();
		for (Map<String, Object> x : books(c, table))
			e.add(row("createtime", x.get("createtime"), key, x.get("tlamt")));
		return periods(c, e, key);
	}

	static Object GetTotalIncomeReport(Call c) {
		return owed(c, IN);
	}

	static Object GetTotalPayReport(Call c) {
		return owed(c, OUT);
	}

	/** Per customer or supplier with something left (largest first, paged) its sums; leftamt: the total left. */
	static Object owed(Call c, String[] side) {
		Map<Object, Map<String, Object>> m = new LinkedHashMap<>();
		double total = 0;
		for (Map<String, Object> x : open(c, side)) {
			total += Books.left(x);
			Map<String, Object> p = m.computeIfAbsent(x.get(side[1]), k -> {
				Map<String, Object> who = party(c, side, k);
				return row(side[1], k, side == IN ? "membername" : "suppliername", who.get("name"), "carlicence", who.get("carlicence"));
			});
			for (String k : new String[] { "tlamt", "paidamt", "freeamt", "leftamt" })
				add(p, k, bill(x).get(k));
		}
		List<Map<String, Object>> l = new ArrayList<>(m.values());
		l.sort(Comparator.comparingDouble(p -> -(double) p.get("leftamt")));
		l = page(c, l);
		return l.isEmpty() ? null : row("leftamt", money(total), "report", l);
	}

	static Object GetIncomeByMemberReport(Call c) {
		return byParty(c, IN);
	}

	static Object GetAccPayByMemberReport(Call c) {
		return byParty(c, OUT);
	}

	static Object byParty(Call c, String[] side) {
		List<Map<String, Object>> e = new ArrayList<>();
		for (Map<String, Object> x : open(c, side))
			e.add(bill(x));
		List<Map<String, Object>> l = periods(c, e, "tlamt", "paidamt", "freeamt", "leftamt");
		return l.isEmpty() ? null : row("report", l);
	}

	static Object GetIncomeDetailReport(Call c) {
		return detail(c, IN);
	}

	static Object GetAccPayDetailReport(Call c) {
		return detail(c, OUT);
	}

	static Object detail(Call c, String[] side) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : open(c, side)) {
			Map<String, Object> r = bill(x);
			r.put(side[1], x.get(side[1]));
			r.remove("leftamt");
			l.add(r);
		}
		return c.page(l);
	}

	static Object GetTotalGatheringReport(Call c) {
		return paid(c, IN);
	}

	static Object GetTotalPaymentReport(Call c) {
		return paid(c, OUT);
	}

	/** Per period, tlamt: the sum of the receipts or payments. */
	static Object paid(Call c, String[] side) {
		List<Map<String, Object>> e = new ArrayList<>();
		for (Map<String, Object> x : mine(c, side[2]))
			e.add(row("createtime", x.get("createtime"), "tlamt", x.get("amt")));
		return periods(c, e, "tlamt");
	}

	static Object GetGatheringDetailReport(Call c) {
		return paidBy(c, IN);
	}

	static Object GetPaymentDetailReport(Call c) {
		return paidBy(c, OUT);
	}

	/** Per customer or supplier paid in the period: id, name, plates, the count (gatcount or paycount) and sum (amt), and what is left. */
	static Object paidBy(Call c, String[] side) {
		Map<Object, Map<String, Object>> m = new LinkedHashMap<>();
		for (Map<String, Object> x : mine(c, side[2])) {
			Map<String, Object> p = m.computeIfAbsent(x.get(side[3]), k -> {
				Map<String, Object> r = party(c, side, k);
				r.putAll(row("id", k, side[4], 0, "leftamt", 0.0));
				for (Map<String, Object> b : c.where(side[0], side[1], k))
					add(r, "leftamt", Books.left(b));
				return r;
			});
			p.merge(side[4], 1, (a, b) -> (int) a + (int) b);
			add(p, "amt", x.get("amt"));
		}
		return page(c, m.values());
	}

	static Object GetGatheringReport(Call c) {
		return paidTo(c, IN);
	}

	static Object GetPaymentReport(Call c) {
		return paidTo(c, OUT);
	}

	/** The receipts from one customer (memberid) or payments to one supplier (vendorid) in the period; table_2: their count, sum and what is left. */
	static Object paidTo(Call c, String[] side) {
		List<Map<String, Object>> l = new ArrayList<>();
		double sum = 0, rest = 0;
		String id = c.s(side == IN ? "memberid" : "vendorid");
		for (Map<String, Object> x : mine(c, side[2]))
			if (str(x.get(side[3])).equals(id)) {
				l.add(row("createtime", x.get("createtime"), "amt", money(dbl(x.get("amt")))));
				sum += dbl(x.get("amt"));
			}
		for (Map<String, Object> b : c.where(side[0], side[1], id))
			rest += Books.left(b);
		List<Map<String, Object>> page = c.page(l);
		return page.isEmpty() ? null : row("table_1", page, "table_2", row("tlcount", "" + l.size(), "tlamt", money(sum), "leftamt", money(rest)));
	}
}
