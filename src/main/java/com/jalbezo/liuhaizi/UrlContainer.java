/*
 * Builds every server endpoint URL as a string. Each builder joins BASE_URL, "api/", a path and a
 * hand-built query string. Most builders that take a location use location() to add the
 * "&lat=…&lng=…" pair. BASE_URL is read on every call, so changing it takes effect on the next URL
 * that is built. Callers pass values that are already in URL form, because each value is inserted
 * exactly as given.
 */
package com.jalbezo.liuhaizi;

/**
 * 所有接口地址，都建立在同一个服务器地址上。<br/>
 * 服务器地址是一个设置：系统属性 liuhaizi.server，默认指向本机 (stubs 中的服务器)。
 */
public class UrlContainer {

	/**
	 * It must end with "/", because api() appends "api/" to it directly. The field is public and
	 * not final, so it can be reassigned at runtime.
	 */
	public static String BASE_URL = System.getProperty("liuhaizi.server", "http://127.0.0.1:8300/");

	private static String api(String path) {
		return BASE_URL + "api/" + path;
	}

	/**
	 * Index 0 is the latitude and index 1 the longitude, so the array needs at least two elements.
	 * The result starts with "&", so it may only follow a path that already contains "?".
	 */
	private static String location(String[] latLng) {
		return "&lat=" + latLng[0] + "&lng=" + latLng[1];
	}

	public static String getCitysUrl() {
		return api("city/list");
	}

	/**
	 * The doubles are concatenated using Java's default double-to-text conversion, so 31.2 becomes
	 * "31.2" and 120.0 becomes "120.0".
	 */
	public static String getLocatePositionUrl(double lat, double lng) {
		return api("city/locate?lat=" + lat + "&lng=" + lng);
	}

	public static String getHomeDataUrl(String cityCode, String token, String[] latLng) {
		// For example, city code "310000", token "t" and {"31.2","121.4"} give
		// ".../api/home?city_code=310000&auth_token=t&lat=31.2&lng=121.4".
		return api("home?city_code=" + cityCode + "&auth_token=" + token + location(latLng));
	}

	public static String getGuessDataUrl(String cityCode, String token, String[] latLng, int pageNo) {
		// This is the same query as the home URL, plus a trailing page number for paged results.
		return api("home/guess?city_code=" + cityCode + "&auth_token=" + token + location(latLng) + "&page=" + pageNo);
	}

	public static String getCategoryMenus() {
		return api("category/menus");
	}

	public static String getCategoryData(String subCategoryId, String cityCode, String token, String[] latLng,
			int pageNo, String sortId) {
		// The parameter order is category, city, token, location, page, sort. sortId is passed
		// through as the server's sort key.
		return api("category/items?category_id=" + subCategoryId + "&city_code=" + cityCode + "&auth_token=" + token
				+ location(latLng) + "&page=" + pageNo + "&sort=" + sortId);
	}

	public static String getDetail(String goodsId, String token, String[] latLng) {
		return api("item/detail?item_id=" + goodsId + "&auth_token=" + token + location(latLng));
	}

	public static String getToggleFavorate(String goodsId, String token) {
		return api("favorite/toggle?item_id=" + goodsId + "&auth_token=" + token);
	}

	/**
	 * This URL carries no auth token, unlike the user's own comment list below.
	 */
	public static String getGoodsComments(String goodsId, int pageNo, int pageSize) {
		return api("comment/list?item_id=" + goodsId + "&page=" + pageNo + "&page_size=" + pageSize);
	}

	public static String getUserComment(int pageNo, int pageSize, String token) {
		return api("user/comments?page=" + pageNo + "&page_size=" + pageSize + "&auth_token=" + token);
	}

	public static String getWriteComment(String goodsId) {
		// Only the item id goes in the URL. Whatever the comment contains is sent separately by
		// the caller.
		return api("comment/create?item_id=" + goodsId);
	}

	public static String getNearByUrl(int pageNo) {
		return api("nearby?page=" + pageNo);
	}

	public static String getLoginUrl(String platformName, String userId, String token) {
		// The platform name, that platform's user id and its token identify a third-party login to
		// the server.
		return api("user/login?platform=" + platformName + "&uid=" + userId + "&token=" + token);
	}

	public static String getUserInfo(String token) {
		return api("user/info?auth_token=" + token);
	}

	public static String getModifyNickNameUrl(String token) {
		return api("user/rename?auth_token=" + token);
	}

	public static String getGenOrderUrl() {
		return api("order/create");
	}

	public static String getCanBuyUrl(String goodsId, String comboId, String couponId, int count, String token) {
		// comboId is sent under the name purpose_id. count is the number of units the user wants
		// to buy.
		return api("order/can_buy?item_id=" + goodsId + "&purpose_id=" + comboId + "&coupon_id=" + couponId
				+ "&count=" + count + "&auth_token=" + token);
	}

	public static String getOrderStatus(String orderId, String token) {
		return api("order/status?order_id=" + orderId + "&auth_token=" + token);
	}

	/** 支付宝服务器通知订单已支付的地址 */
	public static String getAlipayNotifyUrl() {
		// There are no query parameters, because the order is identified in the notification
		// itself.
		return api("pay/alipay_notify");
	}

	public static String getWxPayUrl(String orderId, String token, String payType) {
		// payType is forwarded to the server unchanged as pay_type.
		return api("pay/prepay?order_id=" + orderId + "&auth_token=" + token + "&pay_type=" + payType);
	}

	public static String getOrderListUrl(String token, int tab, int pageNo) {
		return api("order/list?auth_token=" + token + "&tab=" + tab + "&page=" + pageNo);
	}

	public static String getOrderDetailUrl(String token, String orderId) {
		return api("order/detail?auth_token=" + token + "&order_id=" + orderId);
	}

	public static String getApplyRefundUrl(String token, String orderId) {
		return api("order/refund?auth_token=" + token + "&order_id=" + orderId);
	}

	public static String getDeleteOrderUrl(String token, String orderId) {
		return api("order/delete?auth_token=" + token + "&order_id=" + orderId);
	}

	public static String postCoupon(String token, String status, int pageNo) {
		// Despite its name, this method only builds the coupon-list URL; which HTTP method is used
		// is up to the caller. status selects which coupons the server returns.
		return api("coupon/list?auth_token=" + token + "&status=" + status + "&page=" + pageNo);
	}

	public static String getUserFavorites(String token, int pageNo) {
		return api("favorite/list?auth_token=" + token + "&page=" + pageNo);
	}

	public static String getBatchDeleteFav(String token) {
		// The ids to delete are not part of the URL, so the caller must send them in the request.
		return api("favorite/delete?auth_token=" + token);
	}

	public static String getScoreUrl(String token, int pageNo) {
		return api("score/list?auth_token=" + token + "&page=" + pageNo);
	}

	public static String getRecommendUrl(String goodsId, String lat, String lng) {
		// Latitude and longitude arrive as separate strings here and are appended directly rather
		// than through location().
		return api("item/recommend?item_id=" + goodsId + "&lat=" + lat + "&lng=" + lng);
	}

	public static String getFeedBackUrl() {
		return api("feedback");
	}

	public static String getVerifyCode(String phone, String token) {
		return api("phone/bind_code?mobile=" + phone + "&auth_token=" + token);
	}

	public static String postUnbindVerifyCode(String phone, String token) {
		return api("phone/unbind_code?mobile=" + phone + "&auth_token=" + token);
	}

	public static String getVerifyConfirmCodeUrl(String code, String phone, String token) {
		// This takes the code received by text message together with the phone number to confirm a
		// binding.
		return api("phone/bind?code=" + code + "&mobile=" + phone + "&auth_token=" + token);
	}

	public static String postVerifyUnbind(String phone, String code, String token) {
		return api("phone/unbind?mobile=" + phone + "&code=" + code + "&auth_token=" + token);
	}

	public static String getAppUpdateUrl() {
		return api("app/update");
	}
}
