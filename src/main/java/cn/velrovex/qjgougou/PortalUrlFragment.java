package cn.velrovex.qjgougou;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.kbeanie.imagechooser.api.utils.DesUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalUrlFragment extends Fragment implements View.OnClickListener  {
	private EditText urlTextView;
	private Button submitButton;
	private TextView portalUrlTextView;
	/**
	 * Read from User.currentUser when the view is created, and used by both requests.
	 */
	private long userId;
	/**
	 * Holds the normalized address being saved; the handler displays this field after a successful
	 * save, so it must be set before requestUpdatePortalUrl runs.
	 */
	private String url;
	/**
	 * Shared by both requests: each call replaces it, and closeDialog dismisses whichever one is
	 * current.
	 */
	private ProgressDialog mDialog = null;
	private static final int ERROR_WHAT = 0;
	private static final int UPDATE_URL_WHAT = 1;
	private static final int REQUEST_URL_WHAT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.portal_url_layout, null);
		urlTextView = (EditText)view.findViewById(R.id.urlEditTextView);
		submitButton = (Button)view.findViewById(R.id.submitButton);
		portalUrlTextView = (TextView)view.findViewById(R.id.portalUrlTextView);
		submitButton.setOnClickListener(this);
		userId = User.currentUser.getUserId();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Fetching waits until the activity exists because ProgressDialog.show needs
	    // getActivity().
	    requestPortalUrl();
	}
	@Override
	public void onClick(View v) {
		url = urlTextView.getText().toString();
		// Input made only of whitespace is rejected; other input keeps its surrounding spaces.
		if(url.trim().equals("")){
			Toast.makeText(getActivity(), "输入的地址不能为空", Toast.LENGTH_SHORT).show();
		}
		else{
			if(!url.startsWith("http://") && !url.startsWith("https://")){
				url = "http://"+url;
			}
			requestUpdatePortalUrl();
		}
	}
	private void requestUpdatePortalUrl(){
		mDialog = ProgressDialog.show(getActivity(), "", "正在保存");
		RequestUtils.requestUpdataPortalTempleteUrl(userId, url, new OnLoadDataListener() {
			
			@Override
			public void onSuccess(String result) {
				// Callbacks only post messages, so all dialog and view work happens in mHandler.
				Message msg = mHandler.obtainMessage(UPDATE_URL_WHAT);
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void onError(String errorMessage) {
				Message msg = mHandler.obtainMessage(ERROR_WHAT);
				msg.obj = errorMessage;
				mHandler.sendMessage(msg);
			}
		});
	}
	private void requestPortalUrl(){
		mDialog = ProgressDialog.show(getActivity(), "", "正在获取数据");
		RequestUtils.requestPortalUrl(userId, new OnLoadDataListener() {
			
			@Override
			public void onSuccess(String result) {
				Message msg = mHandler.obtainMessage(REQUEST_URL_WHAT);
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void onError(String errorMessage) {
				Message msg = mHandler.obtainMessage(ERROR_WHAT);
				msg.obj = errorMessage;
				mHandler.sendMessage(msg);
			}
		});
	}
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Results that arrive after the fragment has detached are dropped.
			if (getActivity() == null)
				return;
			int what = msg.what;
			Object obj = msg.obj;
			switch(what){
				case UPDATE_URL_WHAT:
					closeDialog();
					if(obj!=null){
						try {
							JSONObject json = new JSONObject((String)obj);
							String errorNo = json.getString("code");
							// A code of "0000" means success; any other code shows the server's
							// codeMsg text.
							if("0000".equals(errorNo)){
								Toast.makeText(getActivity(), "配置成功", Toast.LENGTH_SHORT).show();
								// Shows the locally submitted address rather than a value taken
								// from the reply.
								portalUrlTextView.setText(url);
							}
							else{
								String errorInfo = json.getString("codeMsg");
								Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), "配置失败，请重试", Toast.LENGTH_SHORT).show();
						}
						
					}
					break;
				case REQUEST_URL_WHAT:
					closeDialog();
					if(obj!=null){
						try {
							JSONObject json = new JSONObject((String)obj);
							String errorNo = json.getString("code");
							if("0000".equals(errorNo)){
								String body = json.getString("body");
								long timestamp = json.getLong("timestamp");
								// The body is decrypted together with the timestamp from the same
								// reply; a blank result is shown as a placeholder.
								String url = DesUtils.dxDecryptV3("YOUR_DES_KEY", timestamp, body);
								if(url.trim().equals(""))
									portalUrlTextView.setText("无");
								else
									portalUrlTextView.setText(url);
							}
							else{
								String errorInfo = json.getString("codeMsg");
								Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
					}
					break;
				case ERROR_WHAT:
					closeDialog();
					String error = (String)obj;
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	/**
	 * Does nothing if no dialog was shown or it is already gone.
	 */
	private void closeDialog(){
	    if (mDialog != null && mDialog.isShowing()) {
	        mDialog.dismiss();
	    }
	}
}
