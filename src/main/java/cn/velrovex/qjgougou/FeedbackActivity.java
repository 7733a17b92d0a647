/*
 * Collects feedback text and optional contact info and submits them. A click on submitButton
 * checks the text, then requestFeedback shows a progress dialog and sends the request, and the
 * listener forwards the outcome to handler as a Message. The handler closes the dialog, then
 * either shows the error text or parses the JSON reply, finishing the activity when code is
 * "0000".
 */
package cn.velrovex.qjgougou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private static final int ERROR_WHAT = 0x01;
	private static final int SUCCESS_WHAT = 0x02;
	private View submitButton;
	private EditText feedbackTextArea,contactEditText;
	private int clienttype;
	private long userid;
	private int type;
	private String info;
	/**
	 * Kept as a field because requestFeedback reads it after onClick has filled it.
	 */
	private String content = "";
	private ProgressDialog mDialog;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// mDialog is first set in onCreate, so it is non-null here; after a submit it is the
			// dialog shown by requestFeedback.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			int what = msg.what;
			if (what == ERROR_WHAT) {
				String result = (String) msg.obj;
				Toast.makeText(FeedbackActivity.this, result, Toast.LENGTH_SHORT).show();
			} else if (what == SUCCESS_WHAT) {
				Object o = msg.obj;
				// A null reply counts as a failed submit.
				if (o == null) {
					Toast.makeText(FeedbackActivity.this, "提交失败，请稍候重试！", Toast.LENGTH_SHORT).show();
				} else {
					String result = (String) o;
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("code");
						String codeMsg = json.getString("codeMsg");
						// Only "0000" closes the screen; any other code shows the server's codeMsg
						// and keeps the typed text for another try.
						if ("0000".equals(code)) {
							Toast.makeText(FeedbackActivity.this, "意见提交成功", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(FeedbackActivity.this, codeMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.feedback_layout);
		super.onCreate(savedInstanceState);
		setTitleView("意见反馈");
		feedbackTextArea = (EditText) findViewById(R.id.feedbackTextArea);
		submitButton = findViewById(R.id.submitButton);
		contactEditText = (EditText) findViewById(R.id.contactEditText);
		submitButton.setOnClickListener(this);
		// A dialog that is not shown, so handler can call isShowing before any submit;
		// requestFeedback replaces it.
		mDialog = new ProgressDialog(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submitButton) {
			content = feedbackTextArea.getText().toString();
			// Whitespace-only text counts as empty, and nothing is sent then.
			if (content == null || "".equals(content.trim())) {
				Toast.makeText(this, "请填写您的宝贵意见！", Toast.LENGTH_SHORT).show();
			} else {
				requestFeedback();
			}
		}
	}

	private void requestFeedback() {
		// Replaces the dialog from onCreate with one shown at once; handler dismisses it on either
		// outcome.
		mDialog = ProgressDialog.show(this, "", "正在提交...");
		userid = User.currentUser.getUserId();
		info = contactEditText.getText().toString();
		// The contact text goes as info and may be empty; only content is checked before sending.
		RequestUtils.requestFeedback(userid, clienttype, info, type, content, new OnLoadDataListener() {
			@Override
			public void onError(String errorMessage) {
				Message msg = handler.obtainMessage(ERROR_WHAT, errorMessage);
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String result) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Message msg = handler.obtainMessage(SUCCESS_WHAT, result);
				handler.sendMessage(msg);
			}
		});
	}
}
