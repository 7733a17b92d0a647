/*
 * Logs the shop owner in. onClick checks both fields, shows a progress dialog and sends the login
 * request, and the listener posts the reply to mHandler. mHandler closes the dialog first. On a
 * "0000" code it stores a new User in User.currentUser, made from the entered mobile and password
 * and the server's userId, then opens MainActivity and finishes. Any other code shows codeMsg.
 */
package cn.velrovex.qjgougou;

import android.app.ProgressDialog;
import android.content.Intent;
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

/**
 * The launcher: the shop owner logs in with mobile and password, then the home screen opens.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * What codes between the request listener and mHandler.
	 */
	private static final int ERROR_WHAT = 1;
	private static final int SUCESS_WHAT = 2;
	private EditText userView;
	private EditText passwdView;
	private ProgressDialog mDialog = null;
	/**
	 * Copied from the fields at click time, so the handler stores what was sent even if the fields
	 * change while the request runs.
	 */
	private String mobile;
	private String password;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so the dialog comes down after success and error alike.
			closeDialog();
			if (msg.what == ERROR_WHAT) {
				Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			} else if (msg.what == SUCESS_WHAT && msg.obj != null) {
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					if ("0000".equals(json.getString("code"))) {
						User user = new User();
						user.setUserId(json.getJSONObject("body").getLong("userId"));
						user.setMobile(mobile);
						user.setPassword(password);
						User.currentUser = user;
						startActivity(new Intent(LoginActivity.this, MainActivity.class));
						// Finishing takes the login screen off the back stack, so Back from the
						// home screen does not return here.
						finish();
					} else {
						Toast.makeText(LoginActivity.this, json.getString("codeMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		userView = (EditText) findViewById(R.id.userView);
		passwdView = (EditText) findViewById(R.id.passwdView);
		findViewById(R.id.LoginView).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The mobile is trimmed but the password is not, so spaces typed in a password are sent.
		mobile = userView.getText().toString().trim();
		password = passwdView.getText().toString();
		if ("".equals(mobile)) {
			Toast.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(password)) {
			Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog = ProgressDialog.show(this, "", "正在登录...");
		RequestUtils.requestLogin(mobile, password, new OnLoadDataListener() {
			@Override
			public void onSuccess(String result) {
				mHandler.sendMessage(mHandler.obtainMessage(SUCESS_WHAT, result));
			}

			@Override
			public void onError(String errorMessage) {
				mHandler.sendMessage(mHandler.obtainMessage(ERROR_WHAT, errorMessage));
			}
		});
	}

	/**
	 * Does nothing if no dialog was shown yet or it is already gone.
	 */
	private void closeDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
