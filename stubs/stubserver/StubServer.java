/*
 * Stand-in for the app's backend server (which can't be had): a small working server on the JDK's
 * com.sun.net.httpserver. It serves every call that UrlContainer builds (under /api/), the pictures,
 * pages and apk in stubs/stubserver/files (under /files/, with uploaded comment photos beside them),
 * the goods' detail and notice pages (/page/item) and the website's home page (/, files/index.html).
 * Its store is loaded fresh from data.json on every start() and lives in memory only. SMS codes are
 * printed to the console (no SMS service).
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServer   (port 8300, or args[0])
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	/** 未登录或token无效 */
	static final int NEED_LOGIN = 10000;
	static final int NO_ORDER = 10004;
	static final int CANNOT_DELETE = 10005;
	static final int NO_GOODS = 20001;
	static final int CANNOT_BUY = 20002;
	static final int NOT_PAID = 60001;
	static final int PAID_ALREADY = 60002;
	static final int CANNOT_REFUND = 60003;
	static final int REFUNDED = 60005;
	static final int PHONE_BOUND = 100001;
	static final int WRONG_PHONE = 100002;
	static final int WRONG_CODE = 122222;

	interface Api {
		Object call(Req r) throws Exception;
	}

	/** 一次请求的参数：query、form、multipart 的文本参数在 p 中，上传的文件在 files 中 */
	static class Req {
		String base;
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		String get(String key) {
			return p.get(key);
		}

		int getInt(String key, int def) {
			try {
				return Integer.parseInt(p.get(key).trim());
			} catch (Exception e) {
				return def;
			}
		}
	}

	/** 接口拒绝请求：handle 把它变成 err(code, msg) 的应答 */
	private static class Refused extends RuntimeException {
		final int code;

		Refused(int code, String msg) {
			super(msg, null, false, false);
			this.code = code;
		}
	}

	private HttpServer server;
	private final Map<String, Api> apis = new HashMap<String, Api>();
	private final SecureRandom random = new SecureRandom();

	// 内存中的数据
	private JSONObject data;
	private JSONArray goods;
	private List<JSONObject> comments = new ArrayList<JSONObject>();
	private List<JSONObject> users = new ArrayList<JSONObject>();
	private List<JSONObject> orders = new ArrayList<JSONObject>();
	private List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	private Map<String, String> smsCodes = new HashMap<String, String>();
	private Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private int seq;

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.load();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8300);
		System.out.println("stub server: http://127.0.0.1:" + s.getPort() + "/");
	}

	private void load() throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
			data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		goods = data.getJSONArray("goods");
		for (int i = 0; i < data.getJSONArray("comments").size(); i++) {
			JSONObject c = data.getJSONArray("comments").getJSONObject(i);
			c.put("id", String.valueOf(++seq));
			comments.add(c);
		}
		apis.put("city/list", this::cityList);
		apis.put("city/locate", this::cityLocate);
		apis.put("home", this::home);
		apis.put("home/guess", this::guess);
		apis.put("category/menus", r -> ok(data.getJSONArray("categories")));
		apis.put("category/items", this::categoryItems);
		apis.put("item/detail", this::detail);
		apis.put("item/recommend", r -> ok(related(r.get("item_id"), r, 6)));
		apis.put("favorite/toggle", this::favoriteToggle);
		apis.put("favorite/list", this::favoriteList);
		apis.put("favorite/delete", this::favoriteDelete);
		apis.put("comment/list", this::commentList);
		apis.put("comment/create", this::commentCreate);
		apis.put("user/comments", this::userComments);
		apis.put("nearby", this::nearby);
		apis.put("user/login", this::login);
		apis.put("user/info", this::userInfo);
		apis.put("user/rename", this::rename);
		apis.put("order/can_buy", this::canBuy);
		apis.put("order/create", this::orderCreate);
		apis.put("order/status", this::orderStatus);
		apis.put("order/list", this::orderList);
		apis.put("order/detail", this::orderDetail);
		apis.put("order/delete", this::orderDelete);
		apis.put("order/refund", this::orderRefund);
		apis.put("pay/alipay_notify", this::alipayNotify);
		apis.put("pay/prepay", this::prepay);
		apis.put("merchant/consume", this::consume);
		apis.put("coupon/list", this::couponList);
		apis.put("score/list", this::scoreList);
		apis.put("feedback", this::feedback);
		apis.put("phone/bind_code", r -> sendCode(r, "bind"));
		apis.put("phone/unbind_code", r -> sendCode(r, "unbind"));
		apis.put("phone/bind", this::bind);
		apis.put("phone/unbind", this::unbind);
		apis.put("app/update", this::appUpdate);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Req r = readRequest(ex);
			if (path.startsWith("/api/") && apis.containsKey(path.substring(5))) {
				Object result;
				try {
					result = apis.get(path.substring(5)).call(r);
				} catch (Refused e) {
					result = err(e.code, e.getMessage());
				}
				if (result instanceof String) {
					send(ex, 200, "text/plain; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json; charset=utf-8", JSON.toJSONBytes(result));
				}
			} else if (path.startsWith("/files/")) {
				sendFile(ex, path.substring(7));
			} else if (path.equals("/page/item")) {
				itemPage(ex, r);
			} else if (path.equals("/")) {
				sendFile(ex, "index.html");
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Req readRequest(HttpExchange ex) throws IOException {
		Req r = new Req();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
		parseForm(ex.getRequestURI().getRawQuery(), r);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), r);
		}
		return r;
	}

	private static void parseForm(String s, Req r) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// 未编码的值原样保留
			}
			r.p.put(key, value);
		}
	}

	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, headEnd, start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
			Matcher m = PART_NAME.matcher(headers);
			if (m.find()) {
				if (headers.contains("filename=")) {
					r.files.put(m.group(1), content);
				} else {
					r.p.put(m.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** files/ 下的文件：先找上传的照片，再找 stubs/stubserver/files；支持 Range: bytes=N- (apk 续传) */
	private void sendFile(HttpExchange ex, String name) throws IOException {
		byte[] bytes = uploads.get(name);
		if (bytes == null && !name.contains("/") && !name.contains("..")) {
			try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/files/" + name)) {
				bytes = in == null ? null : in.readAllBytes();
			}
		}
		if (bytes == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg"
				: ext.equals("html") ? "text/html; charset=utf-8"
				: ext.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
		if (m != null && m.find() && Integer.parseInt(m.group(1)) > 0) {
			int from = Integer.parseInt(m.group(1));
			if (from >= bytes.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
				send(ex, 416, type, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			send(ex, 206, type, Arrays.copyOfRange(bytes, from, bytes.length));
		} else {
			send(ex, 200, type, bytes);
		}
	}

	/** 商品的图文详情 (part=detail) 和购买须知 (part=notice) 页面 */
	private void itemPage(HttpExchange ex, Req r) throws IOException {
		JSONObject g = findGoods(r.get("item_id"));
		if (g == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean notice = "notice".equals(r.get("part"));
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(g.getString("title"))
				+ "</title></head><body><h3>" + (notice ? "购买须知" : "图文详情") + "</h3><p>"
				+ esc(g.getString(notice ? "sample_instructions" : "sample_detail")) + "</p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- JSON helpers

	/** 按顺序的 JSON 对象：o("k1", v1, "k2", v2 ...) */
	static JSONObject o(Object... kv) {
		JSONObject obj = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			obj.put((String) kv[i], kv[i + 1]);
		}
		return obj;
	}

	static JSONObject ok(Object data) {
		return o("meta", o("code", 0, "msg", ""), "data", data);
	}

	static JSONObject err(int code, String msg) {
		return o("meta", o("code", code, "msg", msg));
	}

	/** data.json 中的相对地址在应答时变成本服务器上的绝对地址 */
	static String abs(Req r, String url) {
		return url == null || url.isEmpty() || url.startsWith("http") ? url : r.base + url;
	}

	static List<String> absAll(Req r, JSONArray urls) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; urls != null && i < urls.size(); i++) {
			list.add(abs(r, urls.getString(i)));
		}
		return list;
	}

	/** 第 page 页 (从 1 开始)，每页 page_size 条 (默认 10) */
	static <T> List<T> page(List<T> all, Req r) {
		int size = r.getInt("page_size", 10);
		int from = (r.getInt("page", 1) - 1) * size;
		if (from < 0 || size <= 0 || from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 显示用价格：99.0 → "99"，29.9 → "29.9" */
	static String num(double d) {
		return java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	static String money(double d) {
		return String.format("%.2f", d);
	}

	private String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- store lookups

	/** auth_token 的用户，未登录时为 null */
	private JSONObject findUser(Req r) {
		String token = r.get("auth_token");
		for (JSONObject u : users) {
			if (token != null && token.equals(u.getString("token"))) {
				return u;
			}
		}
		return null;
	}

	/** 已登录的用户，否则拒绝 */
	private JSONObject user(Req r) {
		JSONObject u = findUser(r);
		if (u == null) {
			throw new Refused(NEED_LOGIN, "请先登录");
		}
		return u;
	}

	private JSONObject findGoods(String id) {
		for (int i = 0; i < goods.size(); i++) {
			if (goods.getJSONObject(i).getString("id").equals(id)) {
				return goods.getJSONObject(i);
			}
		}
		return null;
	}

	/** 请求中 item_id 的商品，不存在时拒绝 */
	private JSONObject goods(Req r) {
		JSONObject g = findGoods(r.get("item_id"));
		if (g == null) {
			throw new Refused(NO_GOODS, "商品不存在");
		}
		return g;
	}

	private List<JSONObject> goodsOfCity(String cityCode) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < goods.size(); i++) {
			if (goods.getJSONObject(i).getString("city_code").equals(cityCode)) {
				list.add(goods.getJSONObject(i));
			}
		}
		return list;
	}

	private static JSONObject combo(JSONObject g, String comboId) {
		JSONArray combos = g.getJSONArray("combos");
		for (int i = 0; i < combos.size(); i++) {
			if (combos.getJSONObject(i).getString("id").equals(comboId)) {
				return combos.getJSONObject(i);
			}
		}
		return null;
	}

	private static double lowestPrice(JSONObject g) {
		double min = Double.MAX_VALUE;
		JSONArray combos = g.getJSONArray("combos");
		for (int i = 0; i < combos.size(); i++) {
			min = Math.min(min, combos.getJSONObject(i).getDoubleValue("price"));
		}
		return min;
	}

	private List<JSONObject> commentsOf(String key, String value) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			if (value != null && value.equals(c.getString(key))) {
				list.add(c);
			}
		}
		return list;
	}

	/** 评分：评论的平均分 (四舍五入)，没有评论时为 0 */
	private int score(JSONObject g) {
		List<JSONObject> list = commentsOf("item_id", g.getString("id"));
		double sum = 0;
		for (JSONObject c : list) {
			sum += c.getIntValue("score");
		}
		return list.isEmpty() ? 0 : (int) Math.round(sum / list.size());
	}

	/** 请求中的位置 (lat, lng) 到商品的距离 (km)，位置无效时为 -1 */
	private static double km(JSONObject g, Req r) {
		try {
			return km(Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng")),
					g.getDoubleValue("lat"), g.getDoubleValue("lng"));
		} catch (Exception e) {
			return -1;
		}
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String distance(JSONObject g, Req r) {
		double d = km(g, r);
		return d < 0 ? "" : d < 1 ? Math.round(d * 1000) + "m" : String.format("%.1fkm", d);
	}

	private static boolean isFavorite(JSONObject u, JSONObject g) {
		return u != null && u.getJSONArray("favorites").contains(g.getString("id"));
	}

	// ---------------------------------------------------------------- model builders

	private JSONObject merchandise(JSONObject g, Req r, JSONObject u) {
		return o("item_id", g.getString("id"), "picture", abs(r, g.getJSONArray("pictures").getString(0)),
				"title", g.getString("title"), "subtitle", g.getString("subtitle"),
				"description", g.getString("description"), "original_price", num(g.getDoubleValue("original_price")),
				"discount_price", num(lowestPrice(g)), "sold", g.getString("sold"), "address", g.getString("address"),
				"coordinate_lat", g.getString("lat"), "coordinate_lng", g.getString("lng"),
				"distance", distance(g, r), "mobile", g.getString("mobile"), "buy_num", g.getString("sold"),
				"view_num", g.getString("view_num"), "comment_num", String.valueOf(commentsOf("item_id", g.getString("id")).size()),
				"created_at", g.getString("created_at"), "deadline_end", g.getString("deadline_end"),
				"tags", g.getJSONArray("tags"), "score", score(g), "favorite", isFavorite(u, g));
	}

	private List<JSONObject> merchandises(List<JSONObject> list, Req r, JSONObject u) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject g : list) {
			result.add(merchandise(g, r, u));
		}
		return result;
	}

	/** 同城的其他商品，同一子分类的在前，其余按距离 */
	private List<JSONObject> related(String itemId, Req r, int max) {
		JSONObject g = findGoods(itemId);
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (g == null) {
			return result;
		}
		List<JSONObject> others = goodsOfCity(g.getString("city_code"));
		others.remove(g);
		others.sort(Comparator.comparing((JSONObject x) -> !x.getString("category").equals(g.getString("category")))
				.thenComparing(x -> km(x, r)));
		for (JSONObject x : others.subList(0, Math.min(max, others.size()))) {
			result.add(o("item_id", x.getString("id"), "title", x.getString("title"),
					"picture", abs(r, x.getJSONArray("pictures").getString(0)), "subtitle", x.getString("subtitle"),
					"distance", distance(x, r), "sold", x.getIntValue("sold"), "score", score(x)));
		}
		return result;
	}

	private JSONObject comment(JSONObject c, Req r) {
		JSONObject consumer = c.getJSONObject("consumer");
		if (consumer == null) {
			JSONObject u = users.get(c.getIntValue("user_id") - 1);
			consumer = o("username", u.getString("username"), "avatar", u.getString("avatar"));
		}
		JSONObject g = findGoods(c.getString("item_id"));
		return o("comment_id", c.getString("id"), "item_id", c.getString("item_id"), "item_name", g.getString("title"),
				"score", c.getIntValue("score"), "content", c.getString("content"), "time", c.getString("time"),
				"comment_pictures", absAll(r, c.getJSONArray("pictures")),
				"consumer", o("username", consumer.getString("username"), "avatar", abs(r, consumer.getString("avatar"))));
	}

	private List<JSONObject> comments(List<JSONObject> list, Req r) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject c : list) {
			result.add(comment(c, r));
		}
		return result;
	}

	private JSONObject userJson(JSONObject u, Req r) {
		return o("username", u.getString("username"), "provider", u.getString("platform"),
				"avatar", abs(r, u.getString("avatar")), "mobile", u.getString("mobile"),
				"remember_token", u.getString("token"),
				"comment_num", String.valueOf(commentsOf("user_id", u.getString("id")).size()),
				"favorite_num", String.valueOf(u.getJSONArray("favorites").size()));
	}

	// ---------------------------------------------------------------- cities, home, categories, goods

	private Object cityList(Req r) {
		List<JSONObject> cities = new ArrayList<JSONObject>(), hot = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("cities");
		for (int i = 0; i < all.size(); i++) {
			JSONObject c = all.getJSONObject(i);
			cities.add(o("id", c.getString("id"), "name", c.getString("name"), "premier", c.getString("premier")));
			if (data.getJSONArray("hot_cities").contains(c.getString("id"))) {
				hot.add(o("id", c.getString("id"), "name", c.getString("name")));
			}
		}
		return ok(o("config", data.getJSONObject("config"), "cities", cities, "hot_cities", hot));
	}

	/** 把位置反查为最近的城市 */
	private Object cityLocate(Req r) {
		double lat, lng;
		try {
			lat = Double.parseDouble(r.get("lat"));
			lng = Double.parseDouble(r.get("lng"));
		} catch (Exception e) {
			return err(1, "位置无效");
		}
		JSONObject nearest = null;
		JSONArray all = data.getJSONArray("cities");
		for (int i = 0; i < all.size(); i++) {
			JSONObject c = all.getJSONObject(i);
			if (nearest == null || km(lat, lng, c.getDoubleValue("lat"), c.getDoubleValue("lng"))
					< km(lat, lng, nearest.getDoubleValue("lat"), nearest.getDoubleValue("lng"))) {
				nearest = c;
			}
		}
		String province = nearest.getString("province"), city = nearest.getString("name");
		return ok(o("gps", o("address", province.equals(city) ? city : province + city,
				"province", province, "city", city), "current_city", city, "current_city_code", nearest.getString("id")));
	}

	private Object home(Req r) {
		List<JSONObject> banners = new ArrayList<JSONObject>(), menus = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("banners");
		for (int i = 0; i < all.size(); i++) {
			JSONObject b = all.getJSONObject(i);
			if (b.getString("city_code").equals(r.get("city_code")) && "1".equals(b.getString("enabled"))) {
				JSONObject param = b.getJSONObject("parameter");
				banners.add(o("title", b.getString("title"), "pic_url", abs(r, b.getString("pic_url")),
						"type", b.getString("type"), "order", b.getString("order"),
						"parameter", o("id", param.getString("id"), "url", abs(r, param.getString("url"))),
						"enabled", b.getString("enabled"), "city_code", b.getString("city_code")));
			}
		}
		banners.sort(Comparator.comparing((JSONObject b) -> b.getIntValue("order")));
		all = data.getJSONArray("menus");
		for (int i = 0; i < all.size(); i++) {
			JSONObject m = all.getJSONObject(i);
			menus.add(o("id", m.getString("id"), "icon", abs(r, m.getString("icon")), "name", m.getString("name"),
					"type", m.getString("type"), "url", abs(r, m.getString("url"))));
		}
		r.p.put("page", "1");
		return ok(o("banners", banners, "menus", menus,
				"guesses", merchandises(page(goodsOfCity(r.get("city_code")), r), r, findUser(r)),
				"promote", abs(r, data.getString("promote"))));
	}

	private Object guess(Req r) {
		return ok(merchandises(page(goodsOfCity(r.get("city_code")), r), r, findUser(r)));
	}

	/** 子分类的商品，sort: 1 默认, 2 离我最近, 3 人气最高, 4 最新发布, 5 销量最高 */
	private Object categoryItems(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject g : goodsOfCity(r.get("city_code"))) {
			if (g.getString("category").equals(r.get("category_id"))) {
				list.add(g);
			}
		}
		String sort = r.get("sort");
		if ("2".equals(sort)) {
			list.sort(Comparator.comparing((JSONObject g) -> km(g, r)));
		} else if ("3".equals(sort)) {
			list.sort(Comparator.comparing((JSONObject g) -> -g.getIntValue("view_num")));
		} else if ("4".equals(sort)) {
			list.sort(Comparator.comparing((JSONObject g) -> g.getString("created_at")).reversed());
		} else if ("5".equals(sort)) {
			list.sort(Comparator.comparing((JSONObject g) -> -g.getIntValue("sold")));
		}
		return ok(merchandises(page(list, r), r, findUser(r)));
	}

	private Object detail(Req r) {
		JSONObject g = goods(r);
		g.put("view_num", g.getIntValue("view_num") + 1);
		List<JSONObject> combos = new ArrayList<JSONObject>();
		for (int i = 0; i < g.getJSONArray("combos").size(); i++) {
			JSONObject c = g.getJSONArray("combos").getJSONObject(i);
			combos.add(o("id", c.getString("id"), "name", c.getString("name"),
					"discount_price", c.getDoubleValue("price"), "description", c.getString("description")));
		}
		List<JSONObject> itemComments = commentsOf("item_id", g.getString("id"));
		String id = g.getString("id");
		return ok(o("id", id, "title", g.getString("title"), "tags", g.getJSONArray("tags"),
				"pictures", absAll(r, g.getJSONArray("pictures")), "purpose", combos,
				"original_price", g.getDoubleValue("original_price"), "discount_price", lowestPrice(g),
				"description", g.getString("description"), "mobile", g.getString("mobile"),
				"address", g.getString("address"), "location", o("lat", g.getString("lat"), "lon", g.getString("lng")),
				"distance", distance(g, r), "buy_num", g.getString("sold"),
				"comment_num", String.valueOf(itemComments.size()), "score", score(g),
				"sample_instructions", g.getString("sample_instructions"), "sample_detail", g.getString("sample_detail"),
				"detail_link", abs(r, "page/item?item_id=" + id + "&part=detail"),
				"instruction_link", abs(r, "page/item?item_id=" + id + "&part=notice"),
				"is_favorite", isFavorite(findUser(r), g), "likes", related(id, r, 4),
				"comments", comments(itemComments.subList(0, Math.min(3, itemComments.size())), r)));
	}

	private Object nearby(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("nearby");
		for (int i = 0; i < all.size(); i++) {
			JSONObject n = all.getJSONObject(i);
			List<JSONObject> subs = new ArrayList<JSONObject>();
			for (int j = 0; j < n.getJSONArray("sub_item").size(); j++) {
				JSONObject s = n.getJSONArray("sub_item").getJSONObject(j);
				subs.add(o("title", s.getString("title"), "img", abs(r, s.getString("img")), "url", abs(r, s.getString("url"))));
			}
			list.add(o("title", n.getString("title"), "url", abs(r, n.getString("url")), "icon", abs(r, n.getString("icon")),
					"img", abs(r, n.getString("img")), "sub_item", subs));
		}
		return ok(page(list, r));
	}

	private Object appUpdate(Req r) {
		JSONObject v = (JSONObject) data.getJSONObject("version").clone();
		v.put("download_url", abs(r, v.getString("download_url")));
		return ok(v);
	}

	// ---------------------------------------------------------------- favourites and comments

	private Object favoriteToggle(Req r) {
		JSONObject u = user(r);
		JSONObject g = goods(r);
		JSONArray favorites = u.getJSONArray("favorites");
		if (favorites.remove(g.getString("id"))) {
			return ok(o("action", "delete"));
		}
		favorites.add(0, g.getString("id"));
		return ok(o("action", "create"));
	}

	private Object favoriteList(Req r) {
		JSONObject u = user(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object id : u.getJSONArray("favorites")) {
			list.add(findGoods((String) id));
		}
		return ok(merchandises(page(list, r), r, u));
	}

	private Object favoriteDelete(Req r) {
		user(r).getJSONArray("favorites").removeAll(Arrays.asList(String.valueOf(r.get("ids")).split(",")));
		return ok(null);
	}

	private Object commentList(Req r) {
		return ok(comments(page(commentsOf("item_id", r.get("item_id")), r), r));
	}

	private Object userComments(Req r) {
		return ok(comments(page(commentsOf("user_id", user(r).getString("id")), r), r));
	}

	/** 写评论：auth_token, content, score 和照片 file[0], file[1] ... */
	private Object commentCreate(Req r) {
		JSONObject u = user(r);
		JSONObject g = goods(r);
		JSONArray pictures = new JSONArray();
		for (byte[] photo : r.files.values()) {
			String name = "upload" + (++seq) + ".jpg";
			uploads.put(name, photo);
			pictures.add("files/" + name);
		}
		comments.add(0, o("id", String.valueOf(++seq), "item_id", g.getString("id"), "user_id", u.getString("id"),
				"score", r.getInt("score", 0), "content", r.get("content"), "time", now().substring(0, 16),
				"pictures", pictures));
		return ok(null);
	}

	// ---------------------------------------------------------------- users

	/** 第三方登录：按平台和平台用户 id 找到或新建用户，新用户得到新人优惠券 */
	private Object login(Req r) {
		String platform = r.get("platform"), uid = r.get("uid");
		if (platform == null || platform.isEmpty() || uid == null || uid.isEmpty()) {
			return err(1, "登录参数错误");
		}
		for (JSONObject u : users) {
			if (u.getString("platform").equals(platform) && u.getString("uid").equals(uid)) {
				return ok(userJson(u, r));
			}
		}
		byte[] token = new byte[16];
		random.nextBytes(token);
		StringBuilder hex = new StringBuilder();
		for (byte b : token) {
			hex.append(String.format("%02x", b));
		}
		JSONObject u = o("id", String.valueOf(users.size() + 1), "platform", platform, "uid", uid,
				"username", platform + "用户" + (users.size() + 1), "avatar", "files/avatar.png", "mobile", "",
				"token", hex.toString(), "favorites", new JSONArray(), "integrals", 0, "score_details", new JSONArray(),
				"coupons", new JSONArray());
		JSONArray templates = data.getJSONArray("new_user_coupons");
		for (int i = 0; i < templates.size(); i++) {
			JSONObject t = templates.getJSONObject(i);
			String expiry = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date(System.currentTimeMillis() + t.getIntValue("days") * 86400000L));
			u.getJSONArray("coupons").add(o("coupon_id", String.valueOf(++seq), "denomination",
					t.getString("denomination"), "expiry", expiry, "enable_use", "1", "status", "未使用"));
		}
		users.add(u);
		return ok(userJson(u, r));
	}

	private Object userInfo(Req r) {
		return ok(userJson(user(r), r));
	}

	private Object rename(Req r) {
		user(r).put("username", r.get("username"));
		return ok(null);
	}

	private Object couponList(Req r) {
		JSONObject u = user(r);
		List<JSONObject> usable = new ArrayList<JSONObject>();
		for (int i = 0; i < u.getJSONArray("coupons").size(); i++) {
			JSONObject c = u.getJSONArray("coupons").getJSONObject(i);
			if ("1".equals(c.getString("enable_use"))) {
				usable.add(c);
			}
		}
		return ok(page(usable, r));
	}

	/** 积分：积分总数和明细；明细翻到底以后 data 为空 */
	private Object scoreList(Req r) {
		JSONObject u = user(r);
		List<Object> details = page(u.getJSONArray("score_details"), r);
		if (details.isEmpty() && r.getInt("page", 1) > 1) {
			return ok(null);
		}
		return ok(o("integrals", u.getString("integrals"), "details", details));
	}

	private Object feedback(Req r) {
		feedbacks.add(o("content", r.get("content"), "time", now()));
		System.out.println("[feedback] " + r.get("content"));
		return ok(null);
	}

	/** 发送绑定 (bind) 或解绑 (unbind) 的短信验证码，验证码打印在控制台 */
	private Object sendCode(Req r, String purpose) {
		JSONObject u = user(r);
		String mobile = r.get("mobile");
		if (mobile == null || mobile.isEmpty()) {
			return err(WRONG_PHONE, "请输入手机号码");
		}
		if (purpose.equals("bind")) {
			checkUnbound(mobile);
		} else if (!mobile.equals(u.getString("mobile"))) {
			return err(WRONG_PHONE, "不是已绑定的手机号码");
		}
		String code = randomDigits(6);
		smsCodes.put(u.getString("id") + "/" + purpose + "/" + mobile, code);
		System.out.println("[SMS] " + mobile + ": 验证码 " + code + " (" + purpose + ")");
		return ok(null);
	}

	/** 手机号码已被绑定时拒绝 */
	private void checkUnbound(String mobile) {
		for (JSONObject other : users) {
			if (mobile.equals(other.getString("mobile"))) {
				throw new Refused(PHONE_BOUND, "该手机号码已绑定");
			}
		}
	}

	/** 验证码不对时拒绝，对时用掉它 */
	private void checkCode(JSONObject u, String purpose, Req r) {
		String code = smsCodes.get(u.getString("id") + "/" + purpose + "/" + r.get("mobile"));
		if (code == null || !code.equals(r.get("code"))) {
			throw new Refused(WRONG_CODE, "验证码错误");
		}
		smsCodes.remove(u.getString("id") + "/" + purpose + "/" + r.get("mobile"));
	}

	private Object bind(Req r) {
		JSONObject u = user(r);
		checkCode(u, "bind", r);
		checkUnbound(r.get("mobile"));
		u.put("mobile", r.get("mobile"));
		return ok(null);
	}

	private Object unbind(Req r) {
		JSONObject u = user(r);
		checkCode(u, "unbind", r);
		u.put("mobile", "");
		return ok(null);
	}

	// ---------------------------------------------------------------- orders and payment

	/** 未使用的 coupon_id ("null" 和 "" 表示不用券) 属于该用户时返回它 */
	private static JSONObject usableCoupon(JSONObject u, String couponId) {
		JSONArray coupons = u.getJSONArray("coupons");
		for (int i = 0; i < coupons.size(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			if (c.getString("coupon_id").equals(couponId) && "1".equals(c.getString("enable_use"))) {
				return c;
			}
		}
		return null;
	}

	private static String couponId(Req r) {
		String id = r.get("coupon_id");
		return id == null || id.isEmpty() || id.equals("null") || "0".equals(r.get("use_coupon")) ? null : id;
	}

	/** 商品、套餐、数量 (1..100)、优惠券都有效时返回 null，否则返回原因 */
	private String buyProblem(JSONObject u, Req r) {
		JSONObject g = findGoods(r.get("item_id"));
		if (g == null) {
			return "商品不存在";
		}
		if (combo(g, r.get("purpose_id")) == null) {
			return "套餐不存在";
		}
		int count = r.getInt("count", 0);
		if (count < 1 || count > 100) {
			return "购买数量须为1到100";
		}
		if (couponId(r) != null && usableCoupon(u, couponId(r)) == null) {
			return "优惠券不可用";
		}
		return null;
	}

	private Object canBuy(Req r) {
		JSONObject u = user(r);
		String problem = buyProblem(u, r);
		return problem == null ? ok(o("can_pay", true))
				: o("meta", o("code", CANNOT_BUY, "msg", problem), "data", o("can_pay", false));
	}

	/** 下单：real_pay = 套餐价 × 数量 - 优惠券面额 */
	private Object orderCreate(Req r) {
		JSONObject u = user(r);
		String problem = buyProblem(u, r);
		if (problem != null) {
			return err(CANNOT_BUY, problem);
		}
		JSONObject g = findGoods(r.get("item_id"));
		JSONObject combo = combo(g, r.get("purpose_id"));
		int count = r.getInt("count", 0);
		double total = combo.getDoubleValue("price") * count;
		String couponId = couponId(r);
		double denomination = couponId == null ? 0 : usableCoupon(u, couponId).getDoubleValue("denomination");
		String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", ++seq % 1000);
		JSONObject order = o("id", id, "user_id", u.getString("id"), "item_id", g.getString("id"),
				"purpose_id", combo.getString("id"), "count", count, "coupon_id", couponId == null ? "" : couponId,
				"denomination", couponId == null ? "" : num(denomination), "price", combo.getDoubleValue("price"),
				"total", total, "real_pay", Math.max(0, total - denomination), "created_at", now(), "paid", false,
				"vouchers", new JSONArray(), "integral", 0, "refund_statu", "");
		orders.add(0, order);
		return ok(o("indent", id, "real_pay", money(order.getDoubleValue("real_pay"))));
	}

	/** 该用户的订单，没有时拒绝 */
	private JSONObject order(JSONObject u, String orderId) {
		for (JSONObject order : orders) {
			if (order.getString("id").equals(orderId) && order.getString("user_id").equals(u.getString("id"))) {
				return order;
			}
		}
		throw new Refused(NO_ORDER, "订单不存在");
	}

	/** 订单所在的标签：0 未付款, 1 未消费, 2 已消费, 3 已退款 */
	private static int tab(JSONObject order) {
		if (!order.getBooleanValue("paid")) {
			return 0;
		}
		if (!order.getString("refund_statu").isEmpty()) {
			return 3;
		}
		JSONArray vouchers = order.getJSONArray("vouchers");
		for (int i = 0; i < vouchers.size(); i++) {
			if ("0".equals(vouchers.getJSONObject(i).getString("statu"))) {
				return 1;
			}
		}
		return 2;
	}

	/** 支付宝服务器的通知：订单付款成功后生成券码、用掉优惠券、加积分 */
	private Object alipayNotify(Req r) {
		JSONObject order = null;
		for (JSONObject each : orders) {
			if (each.getString("id").equals(r.get("out_trade_no"))) {
				order = each;
			}
		}
		if (order == null || !("TRADE_SUCCESS".equals(r.get("trade_status")) || "TRADE_FINISHED".equals(r.get("trade_status")))) {
			return "fail";
		}
		if (!order.getBooleanValue("paid")) {
			JSONObject u = users.get(order.getIntValue("user_id") - 1);
			JSONObject g = findGoods(order.getString("item_id"));
			for (int i = 0; i < order.getIntValue("count"); i++) {
				String code = randomDigits(10);
				order.getJSONArray("vouchers").add(o("voucher", code, "expiry", g.getString("deadline_end"), "statu", "0"));
			}
			if (!order.getString("coupon_id").isEmpty()) {
				JSONObject coupon = usableCoupon(u, order.getString("coupon_id"));
				if (coupon != null) {
					coupon.put("enable_use", "0");
					coupon.put("status", "已使用");
				}
			}
			int integral = (int) order.getDoubleValue("real_pay");
			order.put("integral", integral);
			u.put("integrals", u.getIntValue("integrals") + integral);
			u.getJSONArray("score_details").add(0, o("integrals", "+" + integral, "time", now(),
					"type", "购买" + g.getString("title")));
			g.put("sold", g.getIntValue("sold") + order.getIntValue("count"));
			order.put("paid", true);
			order.put("paid_at", now());
			order.put("total_fee", r.get("total_fee"));
		}
		return "success";
	}

	private Object orderStatus(Req r) {
		JSONObject order = order(user(r), r.get("order_id"));
		if (!order.getBooleanValue("paid")) {
			return err(NOT_PAID, "订单未支付");
		}
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < order.getJSONArray("vouchers").size(); i++) {
			codes.add(order.getJSONArray("vouchers").getJSONObject(i).getString("voucher"));
		}
		return ok(o("vouchers", codes, "integral", order.getIntValue("integral")));
	}

	/** 微信支付的预支付单 */
	private Object prepay(Req r) {
		JSONObject order = order(user(r), r.get("order_id"));
		if (order.getBooleanValue("paid")) {
			return err(PAID_ALREADY, "订单已支付");
		}
		order.put("prepay_id", "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + randomDigits(12));
		return ok(o("prepay_id", order.getString("prepay_id")));
	}

	private Object orderList(Req r) {
		JSONObject u = user(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject order : orders) {
			if (order.getString("user_id").equals(u.getString("id")) && tab(order) == r.getInt("tab", 0)) {
				JSONObject g = findGoods(order.getString("item_id"));
				boolean expired = g.getString("deadline_end").compareTo(now()) < 0;
				list.add(o("item_id", g.getString("id"), "name", g.getString("title"), "order", order.getString("id"),
						"count", order.getString("count"), "denomination", order.getString("denomination"),
						"coupon_id", order.getString("coupon_id"), "real_pay", money(order.getDoubleValue("real_pay")),
						"use_coupon", order.getString("coupon_id").isEmpty() ? "0" : "1",
						"purpose_name", combo(g, order.getString("purpose_id")).getString("name"),
						"purpose_id", order.getString("purpose_id"), "refund_statu", order.getString("refund_statu"),
						"total", money(order.getDoubleValue("total")), "can_delete", tab(order) != 1,
						"picture", abs(r, g.getJSONArray("pictures").getString(0)), "statu", expired ? 1 : 0));
			}
		}
		return ok(page(list, r));
	}

	private Object orderDetail(Req r) {
		JSONObject order = order(user(r), r.get("order_id"));
		JSONObject g = findGoods(order.getString("item_id"));
		return ok(o("item_id", g.getString("id"), "order", order.getString("id"), "time", order.getString("created_at"),
				"title", g.getString("title"), "picture", abs(r, g.getJSONArray("pictures").getString(0)),
				"description", combo(g, order.getString("purpose_id")).getString("name"),
				"price", num(order.getDoubleValue("price")), "count", order.getString("count"),
				"total", money(order.getDoubleValue("real_pay")), "vouchers", order.getJSONArray("vouchers"),
				"can_refund", tab(order) == 1));
	}

	/** 删除订单：未付款、已消费和已退款的订单可删除 */
	private Object orderDelete(Req r) {
		JSONObject order = order(user(r), r.get("order_id"));
		if (tab(order) == 1) {
			return err(CANNOT_DELETE, "订单有未消费的券，不能删除");
		}
		orders.remove(order);
		return ok(null);
	}

	/** 退款：退回未消费的券，扣回相应积分 */
	private Object orderRefund(Req r) {
		JSONObject u = user(r);
		JSONObject order = order(u, r.get("order_id"));
		if (tab(order) == 3) {
			return err(REFUNDED, "订单已退款");
		}
		if (tab(order) != 1) {
			return err(CANNOT_REFUND, "订单不能退款");
		}
		JSONArray vouchers = order.getJSONArray("vouchers");
		int unused = 0;
		for (int i = 0; i < vouchers.size(); i++) {
			if ("0".equals(vouchers.getJSONObject(i).getString("statu"))) {
				vouchers.getJSONObject(i).put("statu", "2");
				unused++;
			}
		}
		int integral = order.getIntValue("integral") * unused / vouchers.size();
		u.put("integrals", u.getIntValue("integrals") - integral);
		u.getJSONArray("score_details").add(0, o("integrals", "-" + integral, "time", now(),
				"type", "退款" + findGoods(order.getString("item_id")).getString("title")));
		order.put("refund_statu", "1");
		return ok(null);
	}

	/** 商家验券 (商家端的调用，App 不用)：券码变为已消费，全部消费后订单进入已消费 */
	private Object consume(Req r) {
		for (JSONObject order : orders) {
			for (int i = 0; i < order.getJSONArray("vouchers").size(); i++) {
				JSONObject v = order.getJSONArray("vouchers").getJSONObject(i);
				if (v.getString("voucher").equals(r.get("voucher")) && "0".equals(v.getString("statu"))
						&& order.getString("refund_statu").isEmpty()) {
					v.put("statu", "1");
					return ok(null);
				}
			}
		}
		return err(1, "券码无效");
	}
}
