/*
 * Maps each backend operation to an HTTP method, a path and an ordered parameter map. Each public
 * method builds its map through params, or through labelParams for labels. request then joins
 * serverUrl and the path into an HttpRequestRunnable, attaches the map and the listener, queues it
 * on HttpUtils and returns at once. Label update reuses the add map and puts the label id on top.
 */
package cn.velrovex.qjgougou.http;

import cn.velrovex.qjgougou.entity.IBeaconEntity;
import cn.velrovex.qjgougou.entity.IBeaconLabelEntity;
import cn.velrovex.qjgougou.entity.PortalTempleteEntity;
import cn.velrovex.qjgougou.entity.StatisticsEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every call to the backend. Each one runs on the HttpUtils pool and answers through its
 * listener with the reply's JSON text: code ("0000" on success), codeMsg, timestamp and body.
 */
public class RequestUtils {
	/**
	 * The backend's address. It defaults to this machine; tests point it at their own port.
	 */
	public static String serverUrl = "http://127.0.0.1:8080";

	/**
	 * Sent as the "boundary" param of both file uploads.
	 */
	private static final String BOUNDARY = "----qjgougouFormBoundary";

	public static void requestLogin(String mobile, String password, OnLoadDataListener listener) {
		request(HttpRequestRunnable.POST_METHOD, "/login", params("mobile", mobile, "password", password), listener);
	}

	public static void requestUpdataPasswrod(long userId, String newPassword, String oldPassword,
			OnLoadDataListener listener) {
		// The map keeps insertion order, so oldPassword goes before newPassword even though the
		// method takes them the other way round.
		request(HttpRequestRunnable.POST_METHOD, "/user/password",
				params("userId", userId, "oldPassword", oldPassword, "newPassword", newPassword), listener);
	}

	public static void requestAPList(long userId, OnLoadDataListener listener) {
		request(HttpRequestRunnable.GET_METHOD, "/ap/list", params("userId", userId), listener);
	}

	/**
	 * Each apmac is sent under the same key "apmac".
	 */
	public static void requestUpdataAPSSID(long userId, String[] apmacs, String ssid,
			OnLoadDataListener listener) {
		// apmacs stays a String[] inside params, so it is not turned into a single text value.
		request(HttpRequestRunnable.POST_METHOD, "/ap/ssid", params("userId", userId, "apmac", apmacs, "ssid", ssid),
				listener);
	}

	public static void requestPortalTemplete(long userId, OnLoadDataListener listener) {
		request(HttpRequestRunnable.GET_METHOD, "/portal/templete", params("userId", userId), listener);
	}

	public static void requestUpdataPortalTemplete(long userId, PortalTempleteEntity templete,
			OnLoadDataListener listener) {
		// Turned into a String[] so params keeps it as an array rather than the list's toString
		// text.
		request(HttpRequestRunnable.POST_METHOD, "/portal/templete/save",
				params("userId", userId, "images", toArray(templete.getImages())), listener);
	}

	public static void upLoadImage(String filePath, OnLoadDataListener listener) {
		// The params carry the local file path and the boundary, not the file's bytes.
		request(HttpRequestRunnable.FILE_POST_METHOD, "/portal/image/upload",
				params("filePath", filePath, "boundary", BOUNDARY), listener);
	}

	public static void requestDeleteImage(String imageUrl, OnLoadDataListener listener) {
		request(HttpRequestRunnable.POST_METHOD, "/portal/image/delete", params("url", imageUrl), listener);
	}

	public static void requestPortalUrl(long userId, OnLoadDataListener listener) {
		request(HttpRequestRunnable.GET_METHOD, "/portal/url", params("userId", userId), listener);
	}

	public static void requestUpdataPortalTempleteUrl(long userId, String url, OnLoadDataListener listener) {
		request(HttpRequestRunnable.POST_METHOD, "/portal/url/save", params("userId", userId, "url", url), listener);
	}

	public static void requestDataAnalyse(long userId, OnLoadDataListener listener) {
		request(HttpRequestRunnable.GET_METHOD, "/data/url", params("userId", userId), listener);
	}

	public static void upLoadIBeaconImage(String filePath, long userId, OnLoadDataListener listener) {
		// Here userId goes on the path as a query string, not into params.
		request(HttpRequestRunnable.FILE_POST_METHOD, "/ibeacon/image/upload?userId=" + userId,
				params("filePath", filePath, "boundary", BOUNDARY), listener);
	}

	public static void requestIBeaconList(long userId, OnLoadDataListener listener) {
		request(HttpRequestRunnable.GET_METHOD, "/ibeacon/device/list", params("userId", userId), listener);
	}

	public static void requestIBeaconLabelList(long userId, OnLoadDataListener listener) {
		request(HttpRequestRunnable.GET_METHOD, "/ibeacon/label/list", params("userId", userId), listener);
	}

	public static void requestAddIBeaconLabel(long userId, IBeaconLabelEntity label, OnLoadDataListener listener) {
		request(HttpRequestRunnable.POST_METHOD, "/ibeacon/label/add", labelParams(userId, label), listener);
	}

	public static void requestUpdataIBeaconLabel(long userId, IBeaconLabelEntity label,
			OnLoadDataListener listener) {
		Map<String, Object> params = labelParams(userId, label);
		// Put after labelParams, which has no id key, so it becomes the last entry and overwrites
		// nothing. String.valueOf keeps the value a String.
		params.put("id", String.valueOf(label.getId()));
		request(HttpRequestRunnable.POST_METHOD, "/ibeacon/label/update", params, listener);
	}

	public static void requestUpdate(StatisticsEntity entity, OnLoadDataListener listener) {
		// versionCode is an int, so params sends its decimal text.
		request(HttpRequestRunnable.POST_METHOD, "/app/update", params("packageName", entity.getPackageName(),
				"appVersion", entity.getAppVersion(), "versionCode", entity.getVersionCode()), listener);
	}

	public static void requestFeedback(long userId, int clienttype, String contact, int type, String content,
			OnLoadDataListener listener) {
		// clienttype and type are ints and go out as their decimal text.
		request(HttpRequestRunnable.POST_METHOD, "/feedback", params("userId", userId, "clienttype", clienttype,
				"contact", contact, "type", type, "content", content), listener);
	}

	private static Map<String, Object> labelParams(long userId, IBeaconLabelEntity label) {
		// One entry per device, in list order, as decimal text. Devices 12 and 30 give {"12","30"}
		// under "deviceId", and an empty list gives an empty array.
		List<IBeaconEntity> ibeacons = label.getIbeacons();
		String[] deviceIds = new String[ibeacons.size()];
		for (int i = 0; i < deviceIds.length; i++) {
			deviceIds[i] = String.valueOf(ibeacons.get(i).getDeviceId());
		}
		return params("userId", userId, "image", label.getImage(), "weixinImgUrl", label.getWeixinImgUrl(),
				"title", label.getTitle(), "subTitle", label.getSubTitle(), "url", label.getUrl(),
				"state", label.getState(), "deviceId", deviceIds);
	}

	private static String[] toArray(List<String> values) {
		// A presized array is filled and returned by List.toArray.
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Pairs of key and value, in order. HttpManager takes a String or a String[] as a value, so
	 * every other value is sent as its text.
	 */
	private static Map<String, Object> params(Object... keysAndValues) {
		// LinkedHashMap keeps insertion order. A repeated key replaces the earlier value but keeps
		// its first position.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// Expects an even count of arguments with a String at each even index. An odd count throws
		// ArrayIndexOutOfBoundsException at i + 1, and a key that is not a String fails the cast.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			// params("userId", 7L, "apmac", new String[]{"a","b"}) gives userId="7" and apmac=[a,
			// b]. A null value becomes the text "null".
			params.put((String) keysAndValues[i], value instanceof String[] ? value : String.valueOf(value));
		}
		return params;
	}

	private static void request(int methodType, String path, Map<String, Object> params,
			OnLoadDataListener listener) {
		// serverUrl is read on each call, so a change to it affects only later requests.
		HttpRequestRunnable runnable = new HttpRequestRunnable(methodType, serverUrl + path);
		runnable.setParams(params);
		runnable.setOnLoadDataListener(listener);
		// Only queues the task, and the listener is called later.
		HttpUtils.addRequestTask(runnable);
	}
}
