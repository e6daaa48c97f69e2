// Stand-in for the app's web service: customers, their cars, the car catalogue and invitations.
package standin;

import static standin.ServiceStandIn.*;

import java.time.LocalDateTime;
import java.util.*;
import net.sourceforge.pinyin4j.PinyinHelper;

/** Service methods of customers (members) and their cars (see ServiceStandIn). */
class Customers {
	static final String[] CAR = { "carlicence", "modelid", "modelname", "rangtype", "imageurl", "carimgurl", "mileage", "aboardtime",
			"carframe", "engineno", "parameterid", "parameter", "parametervalueid", "parametervalue" };

	/** Notes that the company's customer data changed (GetActionLogTime type 5); each change is a second after the last. */
	static void touch(Call c, Object companyid) {
		Map<String, Object> co = c.one("companies", "id", companyid);
		if (co == null) return;
		LocalDateTime last = time(co.get("updatetime5")), now = LocalDateTime.now().withNano(0);
		co.put("updatetime5", (last != null && !now.isAfter(last) ? last.plusSeconds(1) : now).format(TIME));
	}

	static Object GetActionLogTime(Call c) {
		Map<String, Object> co = c.one("companies", "id", c.s("companyID"));
		String t = co == null ? "" : str(co.get("updatetime" + c.s("type")));
		return t.isEmpty() ? null : row("updatetime", t);
	}

	static List<Map<String, Object>> cars(Call c, Object memberid) {
		return c.where("membercars", "memberid", memberid);
	}

	/** A customer as the lists read it: plates joined (default car first), the default car's model, the pinyin letter. */
	static Map<String, Object> member(Call c, Map<String, Object> m) {
		List<Map<String, Object>> cars = new ArrayList<>(cars(c, m.get("id")));
		cars.sort(Comparator.comparing(x -> !x.get("id").equals(m.get("defaultcarid"))));
		StringJoiner plates = new StringJoiner(",");
		cars.forEach(x -> plates.add(str(x.get("carlicence"))));
		String first = cars.isEmpty() ? "" : str(cars.get(0).get("carlicence")), name = str(m.get("name"));
		String[] py = name.isEmpty() ? null : PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
		String letter = (py != null && py.length > 0 ? py[0] : name).toUpperCase(Locale.ROOT);
		Map<String, Object> r = new LinkedHashMap<>(m);
		r.putAll(row("carlicence", plates.toString(), "numcarlicence", first.isEmpty() ? "" : first.substring(1),
				"carmodelname", cars.isEmpty() ? "" : str(cars.get(0).get("modelname")), "carid", cars.isEmpty() ? "" : cars.get(0).get("id"),
				"pyname", letter.matches("[A-Z].*") ? letter.substring(0, 1) : "#"));
		r.put("sortLetters", r.get("pyname"));
		return r;
	}

	/** The company's customers whose name, mobile or a plate contains the key, by pinyin letter. */
	static Object GetMemberByKey(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> m : c.where("members", "companyid", c.s("companyID")))
			l.add(member(c, m));
		l = c.match(l, c.s("key"), "name", "mobile", "carlicence");
		l.sort(Comparator.comparing((Map<String, Object> m) -> str(m.get("pyname"))).thenComparing(m -> str(m.get("name"))));
		return c.page(l);
	}

	/** One row per car of the company's customers, read as Member: that car's plate and model. */
	static Object GetMemberCarLicence(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : c.where("membercars", "companyid", c.s("companyID"))) {
			Map<String, Object> m = member(c, c.one("members", "id", x.get("memberid")));
			String p = str(x.get("carlicence"));
			m.putAll(row("carlicence", p, "numcarlicence", p.isEmpty() ? "" : p.substring(1), "carmodelname", x.get("modelname"), "carid", x.get("id")));
			l.add(m);
		}
		l.sort(Comparator.comparing(m -> str(m.get("numcarlicence"))));
		return c.page(l);
	}

	static Object GetMemberCarList(Call c) {
		Map<String, Object> m = c.one("members", "id", c.s("memeberID"));
		if (m == null || !m.get("companyid").equals(c.s("companyID"))) return null;
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> x : cars(c, m.get("id"))) {
			String p = str(x.get("carlicence"));
			l.add(row("id", x.get("id"), "carid", x.get("id"), "membername", m.get("name"), "carmodelname", x.get("modelname"), "carlicence", p,
					"numcarlicence", p.isEmpty() ? "" : p.substring(1), "paymentsname", m.get("paymentsname"), "paymentsid", m.get("paymentsid"),
					"userid", m.get("userid")));
		}
		return l;
	}

	/** A car owner of the consumer app, by mobile or else by a plate: CarModel2 and its cars in carinforlist. */
	static Object IsExistUser(Call c) {
		Map<String, Object> y = c.s("mobile").isEmpty() ? null : c.one("ycbusers", "mobile", c.s("mobile"));
		for (Map<String, Object> u : c.rows("ycbusers"))
			for (Object car : (List<?>) u.get("cars"))
				if (y == null && !c.s("carlicence").isEmpty() && c.s("carlicence").equals(((Map<?, ?>) car).get("carlicence"))) y = u;
		if (y == null) return null;
		List<?> cars = (List<?>) y.get("cars");
		Map<?, ?> car = cars.isEmpty() ? row() : (Map<?, ?>) cars.get(0);
		return row("id", y.get("id"), "ycbusername", y.get("name"), "mobile", y.get("mobile"), "modelname", str(car.get("modelname")),
				"carlicence", str(car.get("carlicence")), "carmodelid", str(car.get("modelid")), "rangtype", "1", "carinforlist", cars);
	}

	/** Car owners whose mobile, name or a plate is the key (contains it when likeflag is 1). */
	static Object GetUserByKey(Call c) {
		String key = c.s("key");
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> y : c.rows("ycbusers")) {
			StringJoiner plates = new StringJoiner(","), models = new StringJoiner(",");
			boolean hit = false;
			for (Object o : (List<?>) y.get("cars")) {
				Map<?, ?> car = (Map<?, ?>) o;
				plates.add(str(car.get("carlicence")));
				models.add(str(car.get("modelname")));
				hit |= key.equals(car.get("carlicence"));
			}
			for (String f : new String[] { "mobile", "name" })
				hit |= key.equals(y.get(f)) || c.s("likeflag").equals("1") && str(y.get(f)).contains(key);
			if (hit && !key.isEmpty())
				l.add(row("id", y.get("id"), "name", y.get("name"), "mobile", y.get("mobile"), "carlicence", plates.toString(), "modelname", models.toString()));
		}
		return l;
	}

	/** A new customer of the company; refused when the company has one with that mobile. Linked to the car owner with that id or mobile. */
	static Map<String, Object> newMember(Call c, String ycbuserid) {
		String mobile = c.s("mobile"), company = c.s("companyid");
		if (c.s("name").isEmpty() || c.one("companies", "id", company) == null) throw no("客户名不能为空");
		for (Map<String, Object> m : c.where("members", "companyid", company))
			if (!mobile.isEmpty() && mobile.equals(m.get("mobile"))) throw no("手机已存在");
		Map<String, Object> y = Objects.requireNonNullElse(c.one("ycbusers", dbl(ycbuserid) > 0 ? "id" : "mobile", dbl(ycbuserid) > 0 ? ycbuserid : mobile), row());
		Map<String, Object> m = c.add("members", row("companyid", company, "name", c.s("name"), "mobile", mobile, "address", "", "idnumber", "",
				"remark", "", "faceimgurl", str(y.get("faceimgurl")), "userid", y.isEmpty() ? "0" : y.get("id"), "uid", str(y.get("uid")),
				"paymentsid", c.s("paymentsid").isEmpty() ? "1" : c.s("paymentsid"), "paymentsname", c.s("paymentsname").isEmpty() ? "挂账" : c.s("paymentsname"),
				"defaultcarid", ""));
		touch(c, company);
		return m;
	}

	/** Adds a car (fields named as in CAR) to a customer; the first car becomes the default. */
	static Map<String, Object> addCar(Call c, Map<String, Object> m, Map<?, ?> src) {
		Map<String, Object> x = row("memberid", m.get("id"), "companyid", m.get("companyid"));
		for (String f : CAR)
			x.put(f, str(src.get(f)));
		x.put("defaultimgurl", x.get("carimgurl"));
		x = c.add("membercars", x);
		if (str(m.get("defaultcarid")).isEmpty()) m.put("defaultcarid", x.get("id"));
		touch(c, m.get("companyid"));
		return x;
	}

	static Object AddMember(Call c) {
		return row("id", newMember(c, "0").get("id"));
	}

	/** A customer with the cars in carinfo (or the one car the parameters give); the chosen plate is the default. */
	static Object AddMemberAndCar(Call c) {
		Map<String, Object> m = newMember(c, c.s("ycbuserid"));
		Object cars = Json.parse(c.s("carinfo"));
		List<?> l = cars instanceof List ? (List<?>) cars
				: c.s("carlicence").isEmpty() ? List.of() : List.of(row("carlicence", c.s("carlicence"), "modelid", c.s("carmodelid"), "modelname", c.s("carmodel")));
		for (Object car : l) {
			Map<String, Object> x = addCar(c, m, (Map<?, ?>) car);
			if (x.get("carlicence").equals(c.s("carlicence"))) m.put("defaultcarid", x.get("id"));
		}
		return row("id", m.get("id"));
	}

	static Object AddMemberCarInfo(Call c) {
		Map<String, Object> m = c.need("members", "id", c.s("memberid"), "客户不存在");
		return row("id", addCar(c, m, c.p).get("id"));
	}

	/** Changes the fields sent; one sent empty, 0 or null keeps its value. */
	static Object UpdateMemberCarInfo(Call c) {
		Map<String, Object> x = c.need("membercars", "id", c.s("membercarid"), "车辆不存在");
		c.keep(x, "modelid", "modelId", "engineno", "engineNo", "aboardtime", "aboardTime", "modelname", "modelName", "mileage", "mileage",
				"carframe", "carFrame", "carlicence", "carLicence", "defaultimgurl", "defaultimgurl");
		touch(c, x.get("companyid"));
		return row("id", x.get("id"));
	}

	static Object UpdateMemberDefaultCar(Call c) {
		Map<String, Object> m = c.need("members", "id", c.s("memberid"), "客户不存在");
		Map<String, Object> x = c.need("membercars", "id", c.s("carid"), "车辆不存在");
		if (!x.get("memberid").equals(m.get("id"))) throw no("车辆不属于该客户");
		m.put("defaultcarid", x.get("id"));
		touch(c, m.get("companyid"));
		return row("id", m.get("id"));
	}

	static Object UpdateMember(Call c) {
		Map<String, Object> m = c.need("members", "id", c.s("memberid"), "客户不存在");
		m.putAll(c.fields("name", "mobile", "address", "idnumber", "remark"));
		m.put("faceimgurl", c.s("defaultimgurl"));
		touch(c, m.get("companyid"));
		return row("id", m.get("id"));
	}

	/** Sets the customer's mobile (the name sent is the operator's, so it is not stored). */
	static Object UpdateMemberInfo(Call c) {
		Map<String, Object> m = c.need("members", "id", c.s("memberid"), "客户不存在");
		if (c.s("mobile").isEmpty()) throw no("电话号码不能为空");
		m.put("mobile", c.s("mobile"));
		touch(c, m.get("companyid"));
		return row("id", m.get("id"));
	}

	static Object DelMember(Call c) {
		Map<String, Object> m = c.need("members", "id", c.s("memberid"), "客户不存在");
		if (!m.get("companyid").equals(c.s("companyid"))) throw no("客户不存在");
		c.rows("members").remove(m);
		c.rows("membercars").removeAll(cars(c, m.get("id")));
		touch(c, m.get("companyid"));
		return row("id", m.get("id"));
	}

	static Object DelMemberCar(Call c) {
		Map<String, Object> x = c.need("membercars", "id", c.s("membercarid"), "车辆不存在");
		Map<String, Object> m = c.one("members", "id", x.get("memberid"));
		if (!x.get("memberid").equals(c.s("memberid"))) throw no("车辆不属于该客户");
		c.rows("membercars").remove(x);
		List<Map<String, Object>> left = cars(c, m.get("id"));
		if (x.get("id").equals(m.get("defaultcarid"))) m.put("defaultcarid", left.isEmpty() ? "" : left.get(0).get("id"));
		touch(c, m.get("companyid"));
		return row("id", x.get("id"));
	}

	/** The customer's card: profile, questions (the requests of the car owner linked) and cars. */
	static Object GetMemberInfo(Call c) {
		Map<String, Object> m = c.one("members", "id", c.s("memberid"));
		if (m == null) return null;
		List<Map<String, Object>> cars = new ArrayList<>(), questions = new ArrayList<>();
		for (Map<String, Object> x : cars(c, m.get("id"))) {
			Map<String, Object> r = new LinkedHashMap<>(x);
			r.putAll(row("carmodelname", x.get("modelname"), "carmodelid", x.get("modelid"), "isdefault", x.get("id").equals(m.get("defaultcarid")) ? "1" : "0"));
			cars.add(r);
		}
		for (Map<String, Object> o : c.where("sendorders", "ycbuserid", m.get("userid")))
			questions.add(row("id", o.get("id"), "content", o.get("msgex")));
		return row("id", m.get("id"), "name", m.get("name"), "mobile", m.get("mobile"), "defaultimgurl", m.get("faceimgurl"), "gradename",
				m.get("paymentsname"), "idnumber", m.get("idnumber"), "address", m.get("address"), "remark", m.get("remark"), "question", questions,
				"membercar", cars);
	}

	/** The customer's account: the incomes recorded for them, and the receipts from them (see account). */
	static Object GetMemberAccIncome(Call c) {
		Map<String, Object> m = c.one("members", "id", c.s("memberid"));
		if (m == null) return null;
		Map<String, Object> r = account(c, c.where("incomes", "memberid", m.get("id")), c.where("gatherings", "customerid", m.get("id")), "收款");
		r.putAll(row("name", m.get("name"), "mobile", m.get("mobile"), "incomequantity", r.remove("count"), "consumequantity", r.remove("credit")));
		return r;
	}

	/**
	 * Totals of bills (tlamt, paidamt; paymentsid 1 on credit) with their count and credit count, and a page of
	 * accntlist: gettype 1 all, 2 the bills, 3 the money paid against them (amt), newest first, filtered by key.
	 */
	static Map<String, Object> account(Call c, List<Map<String, Object>> bills, List<Map<String, Object>> paid, String paidName) {
		double tl = 0, pd = 0;
		int credit = 0, gettype = Math.max(c.i("gettype"), 1);
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> x : bills) {
			tl += dbl(x.get("tlamt"));
			pd += dbl(x.get("paidamt"));
			credit += "1".equals(x.get("paymentsid")) ? 1 : 0;
			if (gettype != 3) items.add(row("accntname", x.get("typename"), "typename", x.get("typename"), "acctype", x.get("paymentsname"),
					"tlamt", x.get("tlamt"), "imgurl", str(x.get("imgurl")), "createtime", x.get("createtime")));
		}
		for (Map<String, Object> x : paid)
			if (gettype != 2) items.add(row("accntname", paidName, "typename", paidName, "acctype", paidName, "tlamt", x.get("amt"), "imgurl",
					str(x.get("imgurl")), "createtime", x.get("createtime")));
		items = c.match(items, c.s("key"), "typename", "acctype", "tlamt", "createtime");
		items.sort((a, b) -> str(b.get("createtime")).compareTo(str(a.get("createtime"))));
		return row("tlamt", money(tl), "paidamt", money(pd), "count", String.valueOf(bills.size()), "credit", String.valueOf(credit),
				"accntlist", c.page(items));
	}

	/** One level of the car catalogue: the groups under parentid, each with its entries in children (JSON text). */
	static Object GetCarModels(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> g : c.where("carmodels", "parnetid", c.s("parentid"))) {
			if (!g.get("rangtype").equals(c.s("rangType"))) continue;
			List<Map<String, Object>> children = new ArrayList<>();
			for (Map<String, Object> x : c.where("carmodels", "parnetid", g.get("id")))
				children.add(model(x, ""));
			l.add(model(g, Json.write(children)));
		}
		return l;
	}

	static Map<String, Object> model(Map<String, Object> x, String children) {
		return row("id", x.get("id"), "parnetid", x.get("parnetid"), "name", x.get("name"), "code", str(x.get("code")), "imgurl",
				str(x.get("imgurl")), "tempaleid", x.getOrDefault("tempaleid", "0"), "children", children);
	}

	static Object GetCarParameter(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> p : c.where("carparameters", "tempaleid", c.s("tempaleid")))
			l.add(row("id", p.get("id"), "parametername", p.get("parametername"), "parametertype", p.get("parametertype"),
					"Parameterselecttype", "1", "children", Json.write(p.get("values"))));
		return l;
	}

	static Object SendMobileMessage(Call c) {
		if (c.s("phone").isEmpty() || c.s("message").isEmpty()) throw no("手机号和短信内容不能为空");
		c.s.sms(c.s("phone"), c.s("message"));
		return row("phone", c.s("phone"));
	}
}
