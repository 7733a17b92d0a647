/*
 * Wraps one HTTP request as a Runnable. The constructor fixes method type and URL, and setParams,
 * addHeader and setOnLoadDataListener must be called before run to take effect. run calls
 * HttpManager.doRequest on whatever thread executes it. It passes either the result string or a
 * fixed error message to the listener on that same thread.
 */
package cn.velrovex.qjgougou.http;

import android.util.Log;

import cn.velrovex.qjgougou.common.LogUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 在线程中执行Http请求，并通过OnLoadDataListener回调结果
 */
public class HttpRequestRunnable implements Runnable {
	/**
	 * Codes matched by HttpManager.doRequest; any other value makes it return null.
	 */
	public static final int GET_METHOD = 0x01;// get提交方法
	public static final int POST_METHOD = 0x02;// post提交方法
	public static final int GETHEADER_METHOD = 0x03;// getHeader方法
	public static final int JSON_POST_METHOD = 0x04;// json post方法
	public static final int FILE_POST_METHOD = 0x05;// 文件上传方法

	private int methodType = GET_METHOD;
	private String url = null;
	private Map<String, Object> params = null;
	private HttpManager httpManager;

	public HttpRequestRunnable(int methodType, String url) {
		// Zero or negative keeps GET_METHOD; a positive code outside 1 to 5 is stored and leads to
		// a null result.
		if (methodType > 0)
			this.methodType = methodType;
		httpManager = new HttpManager();
		this.url = url;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	private OnLoadDataListener onLoadDataListener;

	public void setOnLoadDataListener(OnLoadDataListener onLoadDataListener) {
		this.onLoadDataListener = onLoadDataListener;
	}

	public void addHeader(String key, String value) {
		httpManager.addHeader(key, value);
	}

	@Override
	public void run() {

		// A null or empty URL returns without calling either listener method.
		if (null == url || "".equals(url)) {
			return;
		}

		try {
			String res = httpManager.doRequest(url, methodType, params);
			Log.e("http returm parmars >>>>>>>>>>>>", String.valueOf(res));
			if (onLoadDataListener != null) {
				// res may be null, e.g. for an unmatched method type; the listener receives it as
				// is.
				onLoadDataListener.onSuccess(res);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Protocol errors write the full stack trace to the log file, while IOExceptions log
			// only the message. Both report the same error text.
			StackTraceElement[] el = e.getStackTrace();
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement st : el) {
				sb.append(st.toString());
				sb.append("\n");
			}

			LogUtils.writeLogText(HttpRequestRunnable.class.getSimpleName()
					+ "   ClientProtocolException:" + sb.toString());
			if (onLoadDataListener != null) {
				onLoadDataListener.onError("网络异常！");
			}
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.writeLogText(HttpRequestRunnable.class.getSimpleName()
					+ "   IOException:" + e.getMessage());
			if (onLoadDataListener != null) {
				onLoadDataListener.onError("网络异常！");
			}
		}
	}

}
