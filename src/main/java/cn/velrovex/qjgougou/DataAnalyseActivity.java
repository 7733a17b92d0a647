/*
 * Shows a data-analysis screen whose web pages come from a base URL fetched at start. onCreate
 * binds the views and calls requestUrl, whose network callbacks only post a Message to mHandler.
 * The handler parses the JSON reply, decrypts the base URL from body and timestamp, keeps it in
 * spUrl and loads the first tab. The four tab labels then switch the shared WebView between that
 * URL with userid 1 to 4, while the back view finishes the activity. spUrl is the state shared by
 * the handler and onClick, so the tabs do nothing until a good reply has been handled.
 */
package cn.velrovex.qjgougou;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovex.qjgougou.common.LogUtils;
import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.kbeanie.imagechooser.api.utils.DesUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAnalyseActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * What codes for mHandler: ERROR_WHAT carries the error text, SUCESS_WHAT the raw JSON reply.
	 */
	private static final int ERROR_WHAT = 0x01;
	private static final int SUCESS_WHAT = 0x02;
	private TextView titleTextView, webdataView, gadataView, yaoyaodataView, magessedataView;
	private View titlebackView;// 返回按钮
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Decrypted base URL; it stays null until a reply with code "0000" is handled, and onClick
	 * checks it before loading any tab.
	 */
	private String spUrl = null;
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views; the request callbacks reach the UI only through this handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			if (what == ERROR_WHAT) {
				Toast.makeText(DataAnalyseActivity.this, "网络异常，重新获取", Toast.LENGTH_SHORT).show();
			} else if (what == SUCESS_WHAT) {
				String result = (String) obj;
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						// getString throws JSONException when code, codeMsg or body is missing;
						// that is caught below and leaves spUrl null.
						String code = json.getString("code");
						String codeMsg = json.getString("codeMsg");
						LogUtils.i("request scuess", codeMsg);
						// Any code other than "0000" is only logged through codeMsg and leaves the
						// tabs inactive.
						if ("0000".equals(code)) {
							String body = json.getString("body");
							long timestamp = json.getLong("timestamp");
							// The body is decrypted with the reply's own timestamp; an
							// UnsupportedEncodingException from it is caught below and also leaves
							// spUrl null.
							spUrl = DesUtils.dxDecryptV3("YOUR_DES_KEY", timestamp, body);
							// Marks the first tab as selected and opens it, the same URL a click
							// on webdataView loads.
							webdataView.setTextColor(Color.RED);
							initWebView(spUrl + "?type=1&userid=1");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_analyse_layout);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		webView = (WebView) findViewById(R.id.webView);
		webdataView = (TextView) findViewById(R.id.webdataView);
		gadataView = (TextView) findViewById(R.id.gadataView);
		yaoyaodataView = (TextView) findViewById(R.id.yaoyaodataView);
		magessedataView = (TextView) findViewById(R.id.magessedataView);
		titlebackView = findViewById(R.id.titlebackView);
		// The back view is hidden, so in practice only the four tabs respond to clicks.
		titlebackView.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.webViewProgress);
		
		// Started before the listeners are set; the reply arrives later through mHandler, and the
		// spUrl check in onClick covers the gap.
		requestUrl();
		titlebackView.setOnClickListener(this);
		gadataView.setOnClickListener(this);
		yaoyaodataView.setOnClickListener(this);
		magessedataView.setOnClickListener(this);
		webdataView.setOnClickListener(this);
		titleTextView.setText("数据分析");
	}

	/**
	 * Needs User.currentUser to be set, since getUserId is called on it directly. Both callbacks
	 * wrap their string in a Message so the parsing runs on mHandler's thread.
	 */
	private void requestUrl() {
		User user = User.currentUser;
		final long userId = user.getUserId();
		RequestUtils.requestDataAnalyse(userId, new OnLoadDataListener() {

			@Override
			public void onSuccess(String result) {
				Message msg = mHandler.obtainMessage(SUCESS_WHAT, result);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onError(String errorMessage) {
				Message msg = mHandler.obtainMessage(ERROR_WHAT, errorMessage);
				mHandler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each tab turns its own label red and the other three white. It then loads
		// the base URL with userid 1 to 4, for example gadataView gives spUrl +
		// "?type=1&userid=2". Until the base URL has arrived, a tab loads nothing.
		if (spUrl == null && id != R.id.titlebackView)
			return;
		switch (id) {
		case R.id.titlebackView:
			finish();
			break;
		case R.id.webdataView:
			webdataView.setTextColor(Color.RED);
			gadataView.setTextColor(Color.WHITE);
			magessedataView.setTextColor(Color.WHITE);
			yaoyaodataView.setTextColor(Color.WHITE);
			initWebView(spUrl + "?type=1&userid=1");
			// Shown for each tab switch; onPageFinished hides it again.
			progressBar.setVisibility(View.VISIBLE);
			break;
		case R.id.gadataView:
			webdataView.setTextColor(Color.WHITE);
			gadataView.setTextColor(Color.RED);
			magessedataView.setTextColor(Color.WHITE);
			yaoyaodataView.setTextColor(Color.WHITE);
			initWebView(spUrl + "?type=1&userid=2");
			progressBar.setVisibility(View.VISIBLE);
			break;
		case R.id.yaoyaodataView:
			webdataView.setTextColor(Color.WHITE);
			gadataView.setTextColor(Color.WHITE);
			magessedataView.setTextColor(Color.WHITE);
			yaoyaodataView.setTextColor(Color.RED);
			initWebView(spUrl + "?type=1&userid=3");
			progressBar.setVisibility(View.VISIBLE);
			break;
		case R.id.magessedataView:
			webdataView.setTextColor(Color.WHITE);
			gadataView.setTextColor(Color.WHITE);
			magessedataView.setTextColor(Color.RED);
			yaoyaodataView.setTextColor(Color.WHITE);
			initWebView(spUrl + "?type=1&userid=4");
			progressBar.setVisibility(View.VISIBLE);
			break;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String spUrl) {
		webView.getSettings().setJavaScriptEnabled(true);// 设置可以支持加载JS
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 设置可以加在窗口
		webView.getSettings().setDatabaseEnabled(true);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress runs from 0 to 100 and drives the bar directly.
				progressBar.setProgress(newProgress);
			}
		});
		// 防止页面跳转到默认浏览器或者其他浏览器
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			// The default returns false, so the WebView itself follows the link; here it is only
			// logged.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtils.i("WebView", url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LogUtils.i("WebView", errorCode + ";" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webView.loadUrl(spUrl);// 加载html
	}
}
