/*
 * Sends HTTP requests and returns the response body, or a JSON summary, as a string. doRequest
 * picks an encoding from HttpRequestRunnable's method codes: a query string for GET and header
 * probes, form fields for POST, a JSON body for JSON post, or a multipart file body. It then
 * delegates to doGet, doPost, doUploadFile or doGetHeaderV2. Each Apache-based call builds a new
 * client from getHttpClient and copies the instance's header map onto it as default headers.
 * Headers added through addHeader therefore apply to every later such request until clearHeader.
 * The HttpURLConnection path in doGetHeaderV2 does not send them.
 */
package cn.velrovex.qjgougou.http;

import cn.velrovex.qjgougou.common.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @说 明： 该类封装了Get Post 提交请求数据方法
 */
public class HttpManager {
	private final static String TAG = "httpManager";

	/**
	 * HTTP.UTF_8 is the string "UTF-8"; used for URL encoding, client charset and request logging.
	 */
	private final static String CHARSET = HTTP.UTF_8;// 默认编码格式
	/**
	 * Shared by the Apache client settings in getHttpClient and by HttpURLConnection in
	 * doGetHeaderV2, both in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;// 连接超时15秒
	private static final int READ_TIMEOUT = 30000;// 读取数据超时30秒

	/**
	 * Per-instance headers; doGet, doPost, doUploadFile and doGetHeader rebuild a Header list from
	 * it on every call.
	 */
	private Map<String, String> header = new HashMap<String, String>();

	/**
	 * A repeated key replaces the earlier value, since the map holds one value per name.
	 */
	public void addHeader(String key, String value) {
		header.put(key, value);
	}

	public void clearHeader() {
		header.clear();
	}

	/**
	 * 按请求方式发送请求
	 * 
	 * @param methodType
	 *            请求方式
	 * @param url
	 *            请求地址 如：http://baidu.com
	 * @param params
	 *            请求参数
	 * @return 返回Json源码
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String doRequest(String url, int methodType,
			Map<String, Object> params) throws ClientProtocolException,
			IOException {
		// Stays null when methodType matches none of the five codes.
		String res = null;
		// Get方法
		if (methodType == HttpRequestRunnable.GET_METHOD) {
			// Null or empty params leave the URL unchanged.
			if (params != null && params.size() > 0) {

				StringBuilder s = new StringBuilder();
				// Keys and values are URL-encoded in UTF-8 and joined in the map's iteration
				// order, e.g. {a=1, b=x y} gives url?a=1&b=x+y.
				s.append(url + "?");
				for (String key : params.keySet()) {
					Object value = params.get(key);
					// Values go through String.valueOf, so a null value is sent as the text
					// "null".
					s.append(URLEncoder.encode(key, CHARSET) + "=" + URLEncoder.encode(String.valueOf(value), CHARSET));
					s.append("&");
				}
				// Drops the trailing separator; the map has at least one entry here, so an '&' is
				// always present.
				url = s.deleteCharAt(s.lastIndexOf("&")).toString();
			}
			res = doGet(url);
		}
		// Post方法
		else if (methodType == HttpRequestRunnable.POST_METHOD) {
			UrlEncodedFormEntity requestEntity = null;
			if (params != null && params.size() > 0) {
				List<NameValuePair> qparams = new ArrayList<NameValuePair>();
				for (String key : params.keySet()) {
					Object obj = params.get(key);
					// A String[] value yields one pair per element under the same key, e.g.
					// tags={"a","b"} sends tags=a&tags=b. Any other value is cast to String, so a
					// non-String value throws ClassCastException.
					if (obj instanceof String[]) {
						String[] values = (String[]) obj;
						for (String value : values) {
							qparams.add(new BasicNameValuePair(key, value));
						}
					} else {
						qparams.add(new BasicNameValuePair(key, (String) obj));
					}
				}
				requestEntity = new UrlEncodedFormEntity(qparams, HTTP.UTF_8);
			}
			// With no params requestEntity is null and doPost sends a POST with no body.
			res = doPost(url, requestEntity);
		}
		// 获取响应头方法
		else if (methodType == HttpRequestRunnable.GETHEADER_METHOD) {
			// Same query-string build as the GET branch, but the request goes out through
			// HttpURLConnection without following redirects.
			if (params != null && params.size() > 0) {

				StringBuilder s = new StringBuilder();
				s.append(url + "?");
				for (String key : params.keySet()) {
					Object value = params.get(key);
					s.append(URLEncoder.encode(key, CHARSET) + "=" + URLEncoder.encode(String.valueOf(value), CHARSET));
					s.append("&");
				}
				url = s.deleteCharAt(s.lastIndexOf("&")).toString();
			}
			res = doGetHeaderV2(url);
		}
		// Json 协议
		else if (methodType == HttpRequestRunnable.JSON_POST_METHOD) {
			StringEntity requestEntity = null;
			if (params != null && params.size() > 0) {
				JSONObject jsonObject = new JSONObject();
				// The try wraps the whole loop, so a JSONException stops it and the partly filled
				// object is still sent.
				try {
					for (String key : params.keySet()) {
						jsonObject.put(key, params.get(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestEntity = new StringEntity(jsonObject.toString(),
						"UTF-8");
			}
			res = doPost(url, requestEntity);
		}
		// 上传文件
		else if (methodType == HttpRequestRunnable.FILE_POST_METHOD) {
			HttpEntity requestEntity = null;
			if (params != null && params.size() > 0) {
				// Only the "filePath" and "boundary" keys are read; the file goes in a part named
				// "filebytes" using browser-compatible multipart mode.
				String filePath = (String) params.get("filePath");
				LogUtils.i(TAG, filePath);
				File file = new File(filePath);

				MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
				mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				String boundary = (String) params.get("boundary");
				mpeb.setBoundary(boundary);

				FileBody filebody = new FileBody(file);
				mpeb.addPart("filebytes", filebody);
				requestEntity = mpeb.build();
			}
			res = doUploadFile(url, requestEntity);
		}
		return res;
	}

	/**
	 * Get方式提交请求
	 * 
	 * @param url
	 *            请求地址 如：http://baidu.com
	 * @return 返回Json源码
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String doGet(String url) throws ClientProtocolException, IOException {
		LogUtils.i(TAG, "request url:" + url);
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  request url:" + url);

		// A null or empty url returns null before any client is built.
		if (null == url || "".equals(url)) {
			return null;
		}
		// 构造HTTPClient的实例
		HttpClient httpClient = getHttpClient();

		// HttpGet parses the string as a URI, so a malformed URL fails here with an unchecked
		// IllegalArgumentException.
		HttpGet getMethod = new HttpGet(url);
		// 添加头信息
		if (header != null && header.size() > 0) {
			List<Header> headers = new ArrayList<Header>();
			for (String key : header.keySet()) {
				headers.add(new BasicHeader(key, header.get(key)));
			}
			// This key is the client's default-headers parameter; the client adds these headers to
			// each request it executes.
			httpClient.getParams().setParameter("http.default-headers", headers);
		}

		HttpResponse response = httpClient.execute(getMethod);
		// The body is decoded with the entity's declared charset, or UTF-8 if none is declared.
		// The status code is not checked, so error responses come back as their body text.
		String res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		LogUtils.i(TAG, "response data:" + res);
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  response data:" + res);
		return res;
	}

	/**
	 * Post方式提交请求
	 * 
	 * @param url
	 *            请求地址 如：http://baidu.com
	 * @param requestEntity
	 *            请求参数
	 * @return 返回Json源码
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String doPost(String url, HttpEntity requestEntity)
			throws ClientProtocolException, IOException {
		String res = null;
		LogUtils.i(TAG, "request url:" + url);
		// 构造HTTPClient的实例
		HttpClient httpClient = getHttpClient();

		HttpPost postMethod = new HttpPost(url);
		// The entity is read into a string twice for logging before it is attached, so it must be
		// repeatable. If logging throws, setEntity is skipped and the POST goes out without a
		// body.
		if (null != requestEntity) {
			try {
				// 设置请求的输入文本框
				LogUtils.i(TAG,
						"request data:"
								+ EntityUtils
										.toString(requestEntity, CHARSET));
				LogUtils.writeLogText(HttpManager.class.getSimpleName()
						+ "  request data:"
						+ EntityUtils.toString(requestEntity, CHARSET));
				postMethod.setEntity(requestEntity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 添加头信息
		if (header != null && header.size() > 0) {
			List<Header> headers = new ArrayList<Header>();
			for (String key : header.keySet()) {
				headers.add(new BasicHeader(key, header.get(key)));
			}
			httpClient.getParams().setParameter("http.default-headers", headers);
		}

		// Blocks the calling thread until the response arrives or a timeout from getHttpClient
		// fires.
		HttpResponse response = httpClient.execute(postMethod);
		res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		LogUtils.i(TAG, "response data:" + res);
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  response data:" + res);
		return res;
	}

	/**
	 * Same flow as doPost except the request body is never converted to a string for logging.
	 */
	public String doUploadFile(String url, HttpEntity requestEntity)
			throws ClientProtocolException, IOException {
		String res = null;
		LogUtils.i(TAG, "request url:" + url);
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  request url:" + url);
		// 构造HTTPClient的实例
		HttpClient httpClient = getHttpClient();

		HttpPost postMethod = new HttpPost(url);
		if (null != requestEntity) {
			try {
				postMethod.setEntity(requestEntity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 添加头信息
		if (header != null && header.size() > 0) {
			List<Header> headers = new ArrayList<Header>();
			for (String key : header.keySet()) {
				headers.add(new BasicHeader(key, header.get(key)));
			}
			httpClient.getParams().setParameter("http.default-headers", headers);
		}

		HttpResponse response = httpClient.execute(postMethod);
		res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		LogUtils.i(TAG, "response data:" + res);
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  response data:" + res);
		return res;
	}

	/**
	 * Get通道请求，延续在通道过程中收到的头信息。
	 * 
	 * @param url
	 *            请求地址 如：http://baidu.com
	 * @return 返回Json源码
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String doGetHeader(String url) throws ClientProtocolException,
			IOException {
		// Returns JSON holding StatusCode as a string plus one key per response header. A header
		// name that occurs twice keeps only its last value, because put overwrites. doRequest
		// sends header probes to doGetHeaderV2 instead.
		LogUtils.i(TAG, "request url:" + url);
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  request url:" + url);
		if (null == url || "".equals(url)) {
			return null;
		}
		// 构造HTTPClient的实例
		HttpClient httpClient = getHttpClient();

		// With redirects off, a 3xx status and its Location header are what gets reported, not the
		// target page.
		httpClient.getParams().setParameter(
				ClientPNames.HANDLE_REDIRECTS,
				false);
		httpClient.getParams().setParameter(
				ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);

		// 添加头信息
		if (header != null && header.size() > 0) {
			List<Header> headers = new ArrayList<Header>();
			for (String key : header.keySet()) {
				headers.add(new BasicHeader(key, header.get(key)));
			}
			httpClient.getParams().setParameter("http.default-headers", headers);
		}

		HttpGet getMethod = new HttpGet(url);
		HttpResponse response = httpClient.execute(getMethod);
		// The response body is never read; only the status line and headers go into the result.
		JSONObject res = new JSONObject();
		int statusCode = response.getStatusLine().getStatusCode();
		try {
			res.put("StatusCode", "" + statusCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Header[] allHeader = response.getAllHeaders();
		for (Header h : allHeader) {
			String name = h.getName();
			String value = h.getValue();
			try {
				res.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		LogUtils.i(TAG, "response data:" + res.toString());
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  response data:" + res.toString());
		return res.toString();
	}

	/*
	 * Get通道请求，不跟随重定向，返回状态码、Location及响应内容。
	 */
	private String doGetHeaderV2(String url) throws IOException {
		// Result is JSON with StatusCode as a number, Location and responseData. responseData
		// holds the body only for status 200 and is empty otherwise. JSONObject.put with a null
		// value removes the key, so Location is absent when the header is missing.
		LogUtils.i(TAG, "request url:" + url);

		String data = "";
		if (null == url || "".equals(url)) {
			return null;
		}
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(CONNECTION_TIMEOUT);// 设置连接超时
		conn.setReadTimeout(READ_TIMEOUT);// 设置读取数据超时
		// Turned off so a 301 or 302 is reported with its Location rather than followed.
		conn.setInstanceFollowRedirects(false);// 设置是否跳转页面重定向
		conn.connect();
		int statusCode = conn.getResponseCode();
		String location = conn.getHeaderField("Location");
		// 返回状态码为200，代表请求成功
		if (statusCode == 200) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			// 把返回的字符流转换成字符串
			byte[] buffer = new byte[1024];
			int len = 0;
			// Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
				bos.flush();
			}
			is.close();

			// ByteArrayOutputStream.toString decodes with the platform default charset, which is
			// UTF-8 on Android.
			data = bos.toString();
			bos.close();
		}
		conn.disconnect();
		JSONObject reJson = new JSONObject();
		try {
			reJson.put("StatusCode", statusCode);
			reJson.put("Location", location);
			reJson.put("responseData", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.i(TAG, "response data:" + reJson.toString());
		LogUtils.writeLogText(HttpManager.class.getSimpleName()
				+ "  response data:" + reJson.toString());
		return reJson.toString();
	}

	/**
	 * Built fresh for every request, so cookies and connections do not carry over between calls.
	 * It sets charset, connect and socket timeouts, HTTP/1.1 and the user agent by their raw
	 * parameter names.
	 */
	private HttpClient getHttpClient() {
		// 设置一些基本参数
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams()
				.setParameter("http.protocol.content-charset", CHARSET);
		httpClient.getParams().setParameter("http.connection.timeout",
				CONNECTION_TIMEOUT);
		httpClient.getParams().setParameter("http.socket.timeout",
				READ_TIMEOUT);
		httpClient.getParams().setParameter("http.protocol.version",
				HttpVersion.HTTP_1_1);
		httpClient.getParams().setParameter("http.useragent",
				"qjzhcloudwlanApp");

		return httpClient;
	}
}
