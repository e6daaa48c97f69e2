// Stand-in for the app's web service: accounts, store profile, home and messages.
package standin;

import static standin.ServiceStandIn.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.*;

/** Service methods of accounts, the store profile, the home screen and messages (see ServiceStandIn). */
class Accounts {
	static final String[] COMPANY = { "companyname", "companyman", "servicestel", "address", "coordinate", "addressurl",
			"beginworktime", "endworktime", "businessstart", "businessend", "business", "productdesc", "companyimageurl" };

	static Object SendMobileVerifyCode(Call c) {
		String phone = c.s("phone");
		if (phone.isEmpty()) throw no("请输入手机号");
		String code = String.format("%04d", new Random().nextInt(10000));
		c.add("verifycodes", row("phone", phone, "code", code));
		c.s.sms(phone, "您的验证码是" + code + "，10分钟内有效");
		return row("phone", phone);
	}

	/** Whether the code is the last one sent to the phone, within the minutes given (10 if none). */
	static boolean codeOk(Call c, String phone, String code, int minutes) {
		List<Map<String, Object>> l = c.where("verifycodes", "phone", phone);
		Map<String, Object> v = l.isEmpty() ? null : l.get(l.size() - 1);
		return v != null && v.get("code").equals(code)
				&& time(v.get("createtime")).plusMinutes(minutes > 0 ? minutes : 10).isAfter(java.time.LocalDateTime.now());
	}

	static Object CheckMobileVerifyCode(Call c) {
		if (!codeOk(c, c.s("phone"), c.s("code"), c.i("timeout"))) throw no("验证码有误");
		return row("phone", c.s("phone"));
	}

	static Object RegistAppUser(Call c) {
		String mobile = c.s("mobile");
		if (mobile.isEmpty() || c.s("password").isEmpty()) throw no("手机号和密码不能为空");
		if (c.one("users", "mobile", mobile) != null) throw no("该手机号已注册");
		Map<String, Object> co = c.add("companies", row("rangtype", "1"));
		co.put("xpartsid", String.valueOf(100000 + (int) dbl(co.get("id"))));
		for (String f : COMPANY)
			co.put(f, "");
		// Users are numbered from 100001, handlers from 1: both are booked as handlerid, so no handler may have a user's id.
		Map<String, Object> u = c.add("users", row("id", String.valueOf(100001 + c.rows("users").size()), "mobile", mobile,
				"password", c.s("password"), "token", "", "companyid", co.get("id")));
		u.put("uid", "u" + u.get("id"));
		return row("id", u.get("id"));
	}

	static Object Login(Call c) {
		Map<String, Object> u = c.one("users", "mobile", c.s("code"));
		if (u == null || !u.get("password").equals(c.s("password"))) throw no("用户名或密码错误");
		u.put("token", UUID.randomUUID().toString().replace("-", ""));
		Map<String, Object> co = c.one("companies", "id", u.get("companyid"));
		String name = str(co.get("companyname"));
		return row("id", u.get("id"), "uid", u.get("uid"), "token", u.get("token"), "companyid", co.get("id"),
				"xpartsid", co.get("xpartsid"), "name", name.isEmpty() ? u.get("mobile") : name, "mobile", u.get("mobile"),
				"faceimgurl", co.get("companyimageurl"), "rangtype", co.get("rangtype"));
	}

	static Object IsExistUserByMobile(Call c) {
		Map<String, Object> u = c.one("users", "mobile", c.s("mobile"));
		return u == null || c.s("mobile").isEmpty() ? null : row("id", u.get("id"), "mobile", u.get("mobile"));
	}

	static Object UpdatePassword(Call c) {
		Map<String, Object> u = c.need("users", "mobile", c.s("mobile"), "账号不存在");
		if (!codeOk(c, c.s("mobile"), c.s("vcode"), 30)) throw no("验证码有误");
		if (c.s("newPassword").isEmpty()) throw no("新密码不能为空");
		u.put("password", c.s("newPassword"));
		return row("id", u.get("id"));
	}

	static Object AlterPassword(Call c) {
		Map<String, Object> u = c.one("users", "mobile", c.s("mobile"));
		if (u == null || !u.get("password").equals(c.s("oldPassword"))) throw no("原始密码有误");
		if (c.s("newPassword").isEmpty()) throw no("新密码不能为空");
		u.put("password", c.s("newPassword"));
		return row("id", u.get("id"));
	}

	static Object GetUserToken(Call c) {
		Map<String, Object> u = c.need("users", "id", c.s("userId"), "账号不存在");
		if (!u.get("password").equals(c.s("ePassword"))) throw no("密码有误");
		u.put("token", UUID.randomUUID().toString().replace("-", ""));
		return row("token", u.get("token"));
	}

	/** The store of the user, else the one whose xpartsid the companyid parameter gives; its companyid is the xpartsid. */
	static Object GetUserInfo(Call c) {
		Map<String, Object> u = c.one("users", "id", c.s("userId"));
		Map<String, Object> co = u != null ? c.one("companies", "id", u.get("companyid")) : c.one("companies", "xpartsid", c.s("companyid"));
		if (co == null) return null;
		Map<String, Object> r = new LinkedHashMap<>(co);
		r.put("companyid", co.get("xpartsid"));
		return r;
	}

	static Object UpdateCompany(Call c) {
		Map<String, Object> co = c.need("companies", "xpartsid", c.s("companyid"), "商户不存在");
		String[] hours = c.s("officehours").split("-");
		co.putAll(row("companyname", c.s("companyname"), "companyimageurl", c.s("imgurl"), "address", c.s("address"),
				"companyman", c.s("linkname"), "servicestel", c.s("linkmobile"), "business", c.s("business"), "productdesc", c.s("description")));
		if (hours.length == 2) co.putAll(row("businessstart", hours[0], "beginworktime", hours[0], "businessend", hours[1], "endworktime", hours[1]));
		return row("xpartsId", co.get("xpartsid"));
	}

	static Object UpdateCompanyAddress(Call c) {
		Map<String, Object> co = c.need("companies", "xpartsid", c.s("companyid"), "商户不存在");
		co.put("coordinate", c.s("longitude") + "," + c.s("latitude"));
		co.put("addressurl", c.s("addressurl"));
		c.keep(co, "address", "address");
		return row("xpartsId", co.get("xpartsid"));
	}

	static Object AddUserOpinion(Call c) {
		if (c.s("message").isEmpty()) throw no("意见不能为空");
		return row("id", c.add("opinions", c.fields("userId", "message")).get("id"));
	}

	/** Sums of the incomes and pays recorded for the company: left to collect or pay, today, this week, month, year. */
	static Object GetIndexTotal(Call c) {
		Map<String, Object> r = row();
		LocalDate today = LocalDate.now();
		for (String side : new String[] { "in", "out" }) {
			double[] sum = new double[5];
			for (Map<String, Object> x : c.where(side.equals("in") ? "incomes" : "pays", "companyid", c.s("companyid"))) {
				double amt = dbl(x.get("tlamt"));
				LocalDate d = time(x.get("createtime")).toLocalDate();
				sum[0] += amt - dbl(x.get("paidamt")) - dbl(x.get("freeamt"));
				sum[1] += d.equals(today) ? amt : 0;
				sum[2] += !d.isBefore(today.with(DayOfWeek.MONDAY)) && !d.isAfter(today) ? amt : 0;
				sum[3] += d.withDayOfMonth(1).equals(today.withDayOfMonth(1)) ? amt : 0;
				sum[4] += d.getYear() == today.getYear() ? amt : 0;
			}
			String[] names = { "leftamt", "todayamt", "weekamt", "monthamt", "yearamt" };
			for (int i = 0; i < 5; i++)
				r.put(side + names[i], money(sum[i]));
		}
		int unread = 0;
		for (Map<String, Object> x : c.where("charrecords", "touid", c.s("uid")))
			unread += "0".equals(x.get("readflag")) ? 1 : 0;
		r.put("unreadcount", String.valueOf(unread));
		return r;
	}

	/** The open service requests of car owners (not grabbed; offered to all, or to this company), newest first. */
	static Object GetSendorder(Call c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> o : c.rows("sendorders")) {
			String to = str(o.get("companyid"));
			if (!str(o.get("grabcompanyid")).isEmpty() || !to.isEmpty() && !to.equals(c.s("companyid"))
					|| !c.within(o.get("createtime"), "starttime", "endtime")
					|| c.i("ycbuserid") > 0 && !str(o.get("ycbuserid")).equals(c.s("ycbuserid")))
				continue;
			Map<String, Object> u = Objects.requireNonNullElse(c.one("ycbusers", "id", o.get("ycbuserid")), row());
			Map<String, Object> r = new LinkedHashMap<>(o);
			r.putAll(row("ycbusername", str(u.get("name")), "uid", str(u.get("uid")), "faceimgurl", str(u.get("faceimgurl"))));
			l.add(r);
		}
		l.sort((a, b) -> str(b.get("createtime")).compareTo(str(a.get("createtime"))));
		return c.page(l);
	}

	static Object SetGrabOrder(Call c) {
		Map<String, Object> o = c.need("sendorders", "id", c.s("graborderid"), "订单不存在");
		if (!str(o.get("grabcompanyid")).isEmpty()) throw no("该单已被抢");
		Map<String, Object> co = c.need("companies", "id", c.s("companyid"), "商户不存在");
		o.putAll(row("grabcompanyid", co.get("id"), "companyname", co.get("companyname"), "updatetime", now()));
		return row("id", o.get("id"));
	}

	static Object AddCharrecord(Call c) {
		Map<String, Object> r = c.add("charrecords", c.fields("fromuid", "fromid", "fromname", "touid", "toid", "toname", "type",
				"billtype", "billid", "msgex", "imageurl", "voiceurl", "carmodellicense"));
		r.put("readflag", "0");
		return row("id", r.get("id"));
	}

	/** One row per person the user talked with: the latest record, and how many of theirs are unread; newest first. */
	static Object GetCharrecord(Call c) {
		String me = c.s("useruid");
		Map<String, Map<String, Object>> talks = new LinkedHashMap<>();
		for (Map<String, Object> x : c.rows("charrecords")) {
			boolean out = me.equals(x.get("fromuid"));
			if (me.isEmpty() || !out && !me.equals(x.get("touid"))) continue;
			String other = str(x.get(out ? "touid" : "fromuid"));
			Map<String, Object> t = talks.computeIfAbsent(other, k -> row("unreadcount", "0"));
			t.putAll(row("id", x.get(out ? "toid" : "fromid"), "uid", other, "name", x.get(out ? "toname" : "fromname"),
					"faceimgurl", face(c, other), "billid", x.get("billid"), "type", x.get("type"), "billtype", x.get("billtype"),
					"createtime", x.get("createtime")));
			if (!out && "0".equals(x.get("readflag"))) t.put("unreadcount", String.valueOf((int) dbl(t.get("unreadcount")) + 1));
		}
		List<Map<String, Object>> l = new ArrayList<>(talks.values());
		l.sort((a, b) -> str(b.get("createtime")).compareTo(str(a.get("createtime"))));
		return l;
	}

	/** The picture of a chat account: a car owner's face, or a store's logo. */
	static String face(Call c, String uid) {
		Map<String, Object> y = c.one("ycbusers", "uid", uid), u = c.one("users", "uid", uid);
		if (y != null) return str(y.get("faceimgurl"));
		return u == null ? "" : str(c.one("companies", "id", u.get("companyid")).get("companyimageurl"));
	}

	static Object SetRecordRead(Call c) {
		int n = 0;
		for (Map<String, Object> x : c.where("charrecords", "touid", c.s("useruid")))
			if (str(x.get("fromuid")).equals(c.s("fromuid")) && "0".equals(x.put("readflag", "1"))) n++;
		return row("count", String.valueOf(n));
	}
}
