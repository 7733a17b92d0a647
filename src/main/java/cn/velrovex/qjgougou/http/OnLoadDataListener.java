/*
 * Callback for HttpRequestRunnable: onSuccess gets the raw response string, onError a fixed
 * message.
 */
package cn.velrovex.qjgougou.http;

public interface OnLoadDataListener {
	public void onSuccess(String source);

	public void onError(String msg);
}
