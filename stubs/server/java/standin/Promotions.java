// Stand-in for the app's web service: the store's promotions.
package standin;

import static standin.ServiceStandIn.*;

import java.util.*;

/** Service methods of the promotions a store publishes (see ServiceStandIn). */
class Promotions {
	/** The company's promotion that promotionid names, or a "-2" refusal. */
	static Map<String, Object> promotion(Call c) {
		Map<String, Object> p = c.need("promotions", "id", c.s("promotionid"), "活动不存在");
		if (!p.get("companyid").equals(c.s("companyid"))) throw no("活动不存在");
		return p;
	}

	static void check(Call c) {
		if (c.s("title").isEmpty() || c.s("content").isEmpty()) throw no("请填写活动主题和内容");
	}

	/** The company's promotions, newest first, with name: the store's name. */
	static Object GetPromotion(Call c) {
		Map<String, Object> co = Suppliers.company(c);
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> p : c.where("promotions", "companyid", co.get("id"))) {
			Map<String, Object> r = new LinkedHashMap<>(p);
			r.put("name", co.get("companyname"));
			l.add(0, r);
		}
		return c.page(l);
	}

	static Object GetPromotionInfo(Call c) {
		return promotion(c);
	}

	static Object AddPromotion(Call c) {
		Suppliers.company(c);
		check(c);
		Map<String, Object> p = c.fields("companyid", "userid", "title", "content", "url");
		p.put("statusflag", "1");
		return row("id", c.add("promotions", p).get("id"));
	}

	static Object UpdatePromotion(Call c) {
		Map<String, Object> p = promotion(c);
		check(c);
		p.putAll(c.fields("title", "content", "url"));
		return row("id", p.get("id"));
	}

	static Object DelPromotion(Call c) {
		Map<String, Object> p = promotion(c);
		c.rows("promotions").remove(p);
		return row("id", p.get("id"));
	}
}
