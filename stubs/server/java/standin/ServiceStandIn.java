// Stand-in for the app's web service (CommercialService.asmx, entranceservice.asmx, UploadUserImage.ashx).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the app's web service, on 127.0.0.1 only, data in memory. A request is a form POST
 * (or a query string) to /CommercialService.asmx/&lt;Method&gt; or /entranceservice.asmx/&lt;Method&gt;;
 * parameter names are read case-insensitively. The reply is {"state","table"}: "1" success, "-1" no
 * rows (table null), "-2" refused with its message in table (failures also carry "status"). Uploads
 * go to /UploadUserImage.ashx (multipart) and are served back by GET at the url answered. Methods
 * are static {@code Object Name(Call)} in the classes of AREAS; they return the table, and null or
 * an empty list means "-1". Text messages the service would send go to {@link #log()} and stdout.
 *
 * Tables ({@link #rows(String)} gives the live list; all values are Strings, lists or maps):
 * users (id, uid, mobile, password, token, companyid), companies (id, xpartsid, companyname,
 * companyman, servicestel, address, coordinate, addressurl, beginworktime, endworktime, businessstart,
 * businessend, business, productdesc, companyimageurl, rangtype, updatetime5: the last change of its
 * customers), verifycodes (phone, code),
 * opinions (userid, message), sendorders (ycbuserid, questiontype, modelname, msgex, billid, imgurl,
 * voiceurl, address, companyid: offered to that company only when set, grabcompanyid), charrecords
 * (fromuid, fromid, fromname, touid, toid, toname, type, billtype, billid, msgex, imageurl, voiceurl,
 * readflag), uploads (userid, companyid, type, filename, url), members (companyid, name, mobile,
 * address, idnumber, remark, faceimgurl, userid and uid: the car owner linked, paymentsid,
 * paymentsname, defaultcarid), membercars (memberid, companyid, carlicence, modelid, modelname,
 * rangtype, imageurl, carimgurl, defaultimgurl, mileage, aboardtime, carframe, engineno, parameterid,
 * parameter, parametervalueid, parametervalue), suppliers (companyid, suppliername, linkname,
 * linkmobile, address, remark, defaultimgurl, status, xpartsid: its directory companyid, xpartsshopid,
 * shopurl, promotionid, ycbid, longitude, latitude), partnerrequests (xpartsid, companyid, companyname,
 * content). Bookkeeping (Books): incomes (companyid, userid, memberid, membername, typeid, typename,
 * tlamt, paidamt, freeamt: written off, so tlamt - paidamt - freeamt is left to collect, paymentsid:
 * 0 cash, 1 on credit, paymentsname, productlist and workinglist: JSON text of [{Name, Amt, Mid, ID}],
 * remarks, imgurl: urls joined by ";", handlerid, handlername), pays (the same without member and
 * workinglist, with supplyid, supplyname and refbillcode: the docno of a platform bill booked),
 * gatherings (companyid, userid, customerid, amt, imgurl, handlerid, handlername, detail: a list of
 * {RefBillID: the incomes row, Amt paid on it, LeftAmtAgo: left on it before, FreeFlagID: "1" the rest
 * written off, FreeAmt: that rest}; each line has raised the bill's paidamt and freeamt), payments
 * (vendorid: the supplier, the same over pays), acctypes (companyid: none for the built-in ones of the
 * data file, name, typeid: 1 income, 0 spending, flagid: 1 built in, 0 added), handlers (companyid,
 * name; the company's users are handlers too), actionlogs (companyid, createrid, type: 1 income,
 * 2 spending, 3 receipt, 4 payment, typename, actionname, actionkey: the row's id, statusflag). Uploads
 * of type 6 are photo bills for the back office to book: it sets on them statusflag (2 booked, 3
 * refused; none: waiting), backreason, payid: the pays row booked.
 * promotions (companyid, userid, title, content, url, statusflag).
 * Every row has id and createtime ("yyyy-MM-dd HH:mm:ss").
 * From the data file standin-catalogue.json: carmodels (id, parnetid, rangtype, name, code, imgurl,
 * tempaleid), carparameters (id, tempaleid, parametername, parametertype, values), ycbusers (car
 * owners of the consumer app: id, uid, name, mobile, faceimgurl, cars), qpsuppliers (the supplier
 * directory: companyid, companyname, companyman, telephone, address, longitude, latitude, alliance,
 * shopurl: its web shop, if any),
 * qpbills (the parts platform's bills: xpartsid of the supplier, companyxpartsid of the buyer or none
 * for any, billtype, billname, docno, tlamt, dates, items), acctypes and sendorders (a row without createtime
 * gets the load time).
 */
public class ServiceStandIn {
	static final Class<?>[] AREAS = { Accounts.class, Customers.class, Suppliers.class, Promotions.class, Reports.class, Books.class };
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	final Map<String, List<Map<String, Object>>> db = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final List<String> log = Collections.synchronizedList(new ArrayList<>());
	final Map<String, Method> methods = new HashMap<>();
	HttpServer http;

	public static ServiceStandIn start(int port) {
		ServiceStandIn s = new ServiceStandIn();
		for (Class<?> a : AREAS)
			for (Method m : a.getDeclaredMethods())
				if (Arrays.equals(m.getParameterTypes(), new Class<?>[] { Call.class }))
					s.methods.put(m.getName().toLowerCase(Locale.ROOT), m);
		try (InputStream in = ServiceStandIn.class.getResourceAsStream("/standin-catalogue.json")) {
			Map<?, ?> data = (Map<?, ?>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (Map.Entry<?, ?> e : data.entrySet())
				for (Object r : (List<?>) e.getValue()) {
					@SuppressWarnings("unchecked") Map<String, Object> row = (Map<String, Object>) r;
					row.putIfAbsent("createtime", now());
					s.rows((String) e.getKey()).add(row);
				}
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The text messages sent: "&lt;phone&gt; &lt;text&gt;" per line. */
	public List<String> log() {
		return log;
	}

	/** The live rows of a table (created empty when new). */
	public synchronized List<Map<String, Object>> rows(String table) {
		return db.computeIfAbsent(table, k -> new ArrayList<>());
	}

	public static void main(String[] args) {
		ServiceStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("service stand-in at " + s.url());
	}

	void sms(String phone, String text) {
		log.add(phone + " " + text);
		System.out.println("SMS " + phone + " " + text);
	}

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		Object reply;
		int code = 200;
		synchronized (this) {
			if (path.startsWith("/files/") && files.containsKey(path)) {
				send(x, 200, files.get(path), "application/octet-stream");
				return;
			}
			Map<String, String> p = new HashMap<>();
			form(x.getRequestURI().getRawQuery(), p);
			String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			Matcher m = Pattern.compile("(?i)/(?:CommercialService|entranceservice)\\.asmx/(\\w+)").matcher(path);
			try {
				if (path.equalsIgnoreCase("/UploadUserImage.ashx")) {
					reply = envelope("1", upload(p, body, type));
				} else if (m.matches() && methods.containsKey(m.group(1).toLowerCase(Locale.ROOT))) {
					if (type.startsWith("application/x-www-form-urlencoded"))
						form(new String(body, StandardCharsets.UTF_8), p);
					Object t = methods.get(m.group(1).toLowerCase(Locale.ROOT)).invoke(null, new Call(this, p));
					reply = t == null || t instanceof List && ((List<?>) t).isEmpty() ? envelope("-1", null) : envelope("1", t);
				} else {
					code = 404;
					reply = envelope("-4", "no such method: " + path);
				}
			} catch (Exception e) {
				Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
				if (!(t instanceof Refused)) {
					t.printStackTrace();
					code = 500;
				}
				reply = envelope(t instanceof Refused ? ((Refused) t).state : "-5", t.getMessage());
			}
		}
		send(x, code, Json.write(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	static Map<String, Object> envelope(String state, Object table) {
		Map<String, Object> r = row("state", state, "table", table);
		if (!state.equals("1")) r.put("status", state);
		return r;
	}

	static void send(HttpExchange x, int code, byte[] b, String type) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			p.put(k.toLowerCase(Locale.ROOT), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** Stores the file part of a multipart body; answers its url. */
	Map<String, Object> upload(Map<String, String> p, byte[] body, String type) {
		byte[] file = null;
		String name = "file";
		byte[] sep = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		for (int at = find(body, sep, 0); at >= 0;) {
			int next = find(body, sep, at + sep.length), head = find(body, "\r\n\r\n".getBytes(), at);
			if (next < 0 || head < 0) break;
			String h = new String(body, at, head - at, StandardCharsets.UTF_8);
			byte[] v = Arrays.copyOfRange(body, head + 4, next - 2);
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
			if (f.find()) {
				file = v;
				name = f.group(1).replaceAll("[^\\w.-]", "_");
			} else if (n.find()) p.put(n.group(1).toLowerCase(Locale.ROOT), new String(v, StandardCharsets.UTF_8));
			at = next;
		}
		if (file == null) throw no("没有文件");
		Call c = new Call(this, p);
		String key = "/files/" + (rows("uploads").size() + 1) + "_" + name;
		files.put(key, file);
		Map<String, Object> r = c.add("uploads", c.fields("userId", "companyid", "type"));
		r.put("filename", name);
		r.put("url", url() + key);
		return row("url", url() + key);
	}

	static int find(byte[] b, byte[] s, int from) {
		outer: for (int i = from; i <= b.length - s.length; i++) {
			for (int j = 0; j < s.length; j++)
				if (b[i + j] != s[j]) continue outer;
			return i;
		}
		return -1;
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** A time written y-M-d or y/M/d, with an optional H:m[:s]; null when there is none. */
	static LocalDateTime time(Object s) {
		Matcher m = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?").matcher(str(s));
		if (!m.find()) return null;
		return LocalDateTime.of(num(m.group(1)), num(m.group(2)), num(m.group(3)), num(m.group(4)), num(m.group(5)), num(m.group(6)));
	}

	static int num(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static double dbl(Object o) {
		try {
			return Double.parseDouble(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static Refused no(String message) {
		return new Refused("-2", message);
	}

	/** A refusal: the state and the message the caller shows. */
	static class Refused extends RuntimeException {
		final String state;

		Refused(String state, String message) {
			super(message);
			this.state = state;
		}
	}

	/** One call: its parameters and the store. */
	static class Call {
		final ServiceStandIn s;
		final Map<String, String> p;

		Call(ServiceStandIn s, Map<String, String> p) {
			this.s = s;
			this.p = p;
		}

		/** A parameter, "" when absent or null. */
		String s(String k) {
			String v = p.get(k.toLowerCase(Locale.ROOT));
			return v == null || v.equals("null") ? "" : v.trim();
		}

		int i(String k) {
			return (int) dbl(s(k));
		}

		List<Map<String, Object>> rows(String t) {
			return s.rows(t);
		}

		/** Adds a row with a new id and the time, then the given fields. */
		Map<String, Object> add(String t, Map<String, Object> fields) {
			int id = 0;
			for (Map<String, Object> r : rows(t))
				id = Math.max(id, (int) dbl(r.get("id")));
			Map<String, Object> r = row("id", String.valueOf(id + 1), "createtime", now());
			r.putAll(fields);
			rows(t).add(r);
			return r;
		}

		/** The named parameters as fields (names lower-cased). */
		Map<String, Object> fields(String... names) {
			Map<String, Object> r = row();
			for (String n : names)
				r.put(n.toLowerCase(Locale.ROOT), s(n));
			return r;
		}

		/** Whether a time lies within the dates that two parameters give (a bare date counts whole). */
		boolean within(Object when, String fromKey, String toKey) {
			LocalDateTime t = time(when), a = time(s(fromKey)), b = time(s(toKey));
			if (b != null && !s(toKey).contains(":")) b = b.plusDays(1).minusNanos(1);
			return t == null || (a == null || !t.isBefore(a)) && (b == null || !t.isAfter(b));
		}

		List<Map<String, Object>> where(String t, String k, Object v) {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> r : rows(t))
				if (str(r.get(k)).equals(str(v))) l.add(r);
			return l;
		}

		Map<String, Object> one(String t, String k, Object v) {
			List<Map<String, Object>> l = where(t, k, v);
			return l.isEmpty() ? null : l.get(0);
		}

		/** The row, or a "-2" refusal with the message. */
		Map<String, Object> need(String t, String k, Object v, String msg) {
			Map<String, Object> r = one(t, k, v);
			if (r == null || str(v).isEmpty()) throw no(msg);
			return r;
		}

		/** Sets each named field whose parameter is not empty, null or 0 ("keep" otherwise). */
		void keep(Map<String, Object> r, String... fieldParam) {
			for (int i = 0; i < fieldParam.length; i += 2) {
				String v = s(fieldParam[i + 1]);
				if (!v.isEmpty() && !v.equals("0")) r.put(fieldParam[i], v);
			}
		}

		/** The page that pageSize and pageIndex select (all when pageSize is absent). */
		<T> List<T> page(List<T> l) {
			int size = i("pageSize"), from = (Math.max(i("pageIndex"), 1) - 1) * size;
			return size <= 0 ? l : l.subList(Math.min(from, l.size()), Math.min(from + size, l.size()));
		}

		/** Rows whose named fields contain the key parameter (all when it is empty). */
		List<Map<String, Object>> match(List<Map<String, Object>> l, String key, String... fields) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> r : l)
				for (String f : fields)
					if (str(r.get(f)).contains(key)) {
						out.add(r);
						break;
					}
			return out;
		}
	}

	/** JSON read with org.json into maps, lists and text (numbers as their text, null as null), and written back. */
	static class Json {
		static Object parse(String s) {
			try {
				return s.isEmpty() ? null : plain(new JSONTokener(s).nextValue());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		static Object plain(Object o) {
			if (o instanceof JSONObject) {
				Map<String, Object> m = new LinkedHashMap<>();
				for (Iterator<String> k = ((JSONObject) o).keys(); k.hasNext();) {
					String n = k.next();
					m.put(n, plain(((JSONObject) o).opt(n)));
				}
				return m;
			}
			if (o instanceof JSONArray) {
				List<Object> l = new ArrayList<>();
				for (int i = 0; i < ((JSONArray) o).length(); i++)
					l.add(plain(((JSONArray) o).opt(i)));
				return l;
			}
			return o == JSONObject.NULL ? null : o.toString();
		}

		static String write(Object o) {
			return JSONObject.wrap(o).toString();
		}
	}
}
