/*
 * Provides the account settings screen, where the user changes the password, logs out, opens
 * feedback or checks for an app update. Clicks go to onClick, which starts a request through
 * RequestUtils. Each callback posts its raw result to one of two Handlers, which parse the JSON
 * reply on the thread that created them. Both request paths share the single mDialog progress
 * dialog: a request opens it and the result path closes it. A successful password change, like a
 * confirmed logout, opens LoginActivity and then calls exitApp.
 */
package cn.velrovex.qjgougou;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovex.qjgougou.common.AppUpdate;
import cn.velrovex.qjgougou.common.LogUtils;
import cn.velrovex.qjgougou.entity.StatisticsEntity;
import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.kbeanie.imagechooser.api.utils.DesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * The three what codes route callback results: the first two go to mHandler for the password
	 * change, and the third goes to updateHandler.
	 */
	private static final int ERROR_WHAT = 1;
	private static final int SUCESS_WHAT =2;
	private static final int UPDATE_SUCCESS_WHAT = 3;
	
	private View  titlebackView;
	private TextView titleView;
	private EditText useroldpwdView;
	private EditText usernewpwdView;
	private EditText usernewpwdsView;
	//修改密码按钮
	private View  ReviseView;
	//退出当前账户登录按钮
	private View QuitView;
	
	private View feedbackview;
	
	//检测版本 更新
	private TextView checkVersionView;
	
	/**
	 * These hold the trimmed field text from the most recent password-change click.
	 */
	private String useroldpwd =null;
	private String usernewpwd=null;
	private String usernewpwds=null;
	private TextView currentVersion;
	private PackageInfo info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.account_layout);
			titleView = (TextView) findViewById(R.id.titleTextView);
			currentVersion = (TextView) findViewById(R.id.currentversion);
			useroldpwdView = (EditText) findViewById(R.id.useroldpwdView);
			usernewpwdView = (EditText) findViewById(R.id.usernewpwdView);
			usernewpwdsView = (EditText) findViewById(R.id.usernewpwdsView);
			checkVersionView = (TextView) findViewById(R.id.CheckVersionView);
			
			ReviseView = findViewById(R.id.ReviseView);
			QuitView = findViewById(R.id.QuitView);
			titlebackView = findViewById(R.id.titlebackView);
			feedbackview = findViewById(R.id.feedbackview);
			
			// The back button is hidden but keeps its listener, so the titlebackView case in
			// onClick only runs if the view is shown again.
			titlebackView.setVisibility(View.GONE);
			titlebackView.setOnClickListener(this);
			ReviseView.setOnClickListener(this);
			QuitView.setOnClickListener(this);
			checkVersionView.setOnClickListener(this);
			feedbackview.setOnClickListener(this);
			titleView.setText("账户设置");
			
			// The version name shown on screen comes from the installed package info, which
			// requestUpdate reads again.
			try {
				info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String currentVersionname = info.versionName;
			currentVersion.setText(currentVersionname);
	}
		 /**
		  * Handles password-change results: an error closes the dialog and shows a toast without
		  * reading the message text.
		  */
		 private Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int what = msg.what;
					Object obj = msg.obj;
					switch (what) {
					case ERROR_WHAT:
						closeDialog();
						Toast.makeText(AccountActivity.this, "帐号或密码错误，请重新输入", Toast.LENGTH_SHORT).show();
						break;
					case SUCESS_WHAT:
						closeDialog();
						String result =(String) obj;
						
						// A reply is accepted only when its code is "0000"; any other code shows
						// the failure toast. The return skips the break. A JSON parse error falls
						// through with no toast, leaving only the closed dialog.
						if(result != null){
							try {
								JSONObject json = new JSONObject(result);
								String code = json.getString("code");
								String codeMsg = json.getString("codeMsg");
								LogUtils.i("request scuess", codeMsg);
								if("0000".equals(code)){
									Toast.makeText(AccountActivity.this, "修改密码成功" , Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(AccountActivity.this,LoginActivity.class);
									startActivity(intent);
									exitApp();
								}else {
									Toast.makeText(AccountActivity.this, "修改密码失败，请重试", Toast.LENGTH_SHORT).show();
								}
								return ;
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
			};
			/**
			 * Handles update-check replies: a reply with code "0000" has its body decrypted with
			 * the reply's own timestamp, then parsed as JSON for the version fields passed to
			 * AppUpdate. A missing field, a decryption failure or a bad JSON string is caught and
			 * shows the failure toast. A code other than "0000" does nothing.
			 */
			private Handler updateHandler = new Handler(){
				public void handleMessage(Message msg) {
					int what = msg.what;
					Object obj = msg.obj;
					if(what == UPDATE_SUCCESS_WHAT){
						String result = (String) obj;
						try {
							JSONObject json = new JSONObject(result);
							String code = json.getString("code");
							String codeMsg = json.getString("codeMsg");
							LogUtils.i("update", codeMsg);
							if("0000".equals(code)){
								String body = json.getString("body");
								long timestamp = json.getLong("timestamp");
								
								String bodySource = DesUtils.dxDecryptV3("YOUR_DES_KEY", timestamp, body);
								LogUtils.i("httpManager", bodySource);
								JSONObject body1 = new JSONObject(bodySource);
								
								String verName = body1.getString("versionName");
								int isupdate = body1.getInt("isupdate");
								String content = body1.getString("content");
								String apkUrl = body1.getString("url");
								int apkSize = body1.getInt("apkSize");
								
								new AppUpdate(AccountActivity.this).checkUpdate(isupdate, verName, apkSize, content, apkUrl);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(AccountActivity.this, "检查版本失败，请重试", Toast.LENGTH_SHORT).show();
						}
						
					}
					
				}
			};
			/**
			 * Shared by the password-change and update-check requests; each new request replaces
			 * it, so closeDialog only dismisses the latest dialog.
			 */
			private ProgressDialog mDialog = null;
			/**
			 * Closing is skipped when no dialog was created or it is already gone, so calling this
			 * twice does no harm.
			 */
			private void closeDialog(){
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
			}
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.titlebackView:
					finish();
					break;
				// The checks run in order and stop at the first failure. For example, old "abc",
				// new " 123 " and confirm "123" pass, because trimming makes the new password
				// "123", which equals the confirmation.
				case R.id.ReviseView:
					useroldpwd = useroldpwdView.getText().toString().trim();
					usernewpwd = usernewpwdView.getText().toString().trim();
					usernewpwds = usernewpwdsView.getText().toString().trim();
					if(useroldpwd ==null || "".equals(useroldpwd)){
						Toast.makeText(this, "请填写正确的密码！", Toast.LENGTH_SHORT).show();
						break;
					}
					if(usernewpwd ==null || "".equals(usernewpwd)){
						Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
						break;
					}
					if(usernewpwds ==null || "".equals(usernewpwds)||!usernewpwds.equals(usernewpwd)){
						Toast.makeText(this, "两次填写的密码不一致！", Toast.LENGTH_SHORT).show();
						break;
					}
					
					mDialog = ProgressDialog.show(this, "", "正在修改密码,请稍候...");
					//当前登录用户
					User user = User.currentUser;
					long userId = user.getUserId();
					RequestUtils.requestUpdataPasswrod(userId, usernewpwd, useroldpwd, new OnLoadDataListener() {
						
						@Override
						public void onSuccess(String result) {
							// The callback does not touch the UI. It hands the result to mHandler,
							// which runs on the thread that created the handler.
							Message msg = mHandler.obtainMessage(SUCESS_WHAT , result);
							mHandler.sendMessage(msg);
						}
						
						@Override
						public void onError(String errorMessage) {
							Message msg = mHandler.obtainMessage(ERROR_WHAT , errorMessage);
							mHandler.sendMessage(msg);
						}
					});
					
					break;
				case R.id.QuitView:
					// Logout asks for confirmation first. Only the positive button leaves, by
					// starting LoginActivity before exitApp; the negative button just closes the
					// dialog.
					new AlertDialog.Builder(this).setMessage("您确定需要退出登录吗？").setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(AccountActivity.this,LoginActivity.class);
							startActivity(intent);
							exitApp();
						}
					}).setNegativeButton("取消", null).create().show();
					break;
					
					/**
					 * 意见反馈
					 */
				case R.id.feedbackview:
					Intent intent =new Intent(this,FeedbackActivity.class);
					startActivity(intent);
					break;
				case R.id.CheckVersionView:
					requestUpdate();
					break;
				}
			}
			/**
			 * Reports the package name, version name and version code to the server so it can
			 * decide whether an update exists.
			 */
			private void requestUpdate() {
				mDialog = ProgressDialog.show(this, "", "检查版本中...");
				StatisticsEntity entity = new StatisticsEntity();
				// If the package lookup fails, the entity is still sent with only the fields set
				// before the failure.
				try {
					 info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					String packageName = getPackageName();
					entity.setPackageName(packageName);
					
					String versionName = info.versionName;
					entity.setAppVersion(versionName);
					
					int versionCode = info.versionCode;
					entity.setVersionCode(versionCode);
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				RequestUtils.requestUpdate(entity, new OnLoadDataListener() {
					@Override
					public void onSuccess(String result) {
						// The dialog is dismissed here before the reply is posted, so
						// updateHandler never has to close it.
						if(mDialog != null && mDialog.isShowing()){
							mDialog.dismiss();
						}
						
						Message msg = updateHandler.obtainMessage(UPDATE_SUCCESS_WHAT, result);
						updateHandler.sendMessage(msg);
						
					}
					@Override
					public void onError(String errorMessage) {
						// A failed update request only closes the dialog and gives the user no
						// message.
						closeDialog();
					}
				});
			}
}
