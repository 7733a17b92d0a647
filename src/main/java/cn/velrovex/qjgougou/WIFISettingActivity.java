/*
 * Shows the current user's access points in a pull-to-refresh list and lets the user pick some and
 * give them a new SSID. Both network requests report back through listener callbacks that post a
 * Message to mHandler, so parsing and every list or view change run in handleMessage on the
 * handler's thread. The data list and the selection list are shared by the handler, the click
 * listeners and the adapter. A row's icon tag ("0" or "1") mirrors whether its entry is in the
 * selection. onCreate must create both lists before the adapter is attached and before the first
 * request.
 */
package cn.velrovex.qjgougou;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovex.qjgougou.common.LogUtils;
import cn.velrovex.qjgougou.entity.APEntity;
import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;
import cn.velrovex.qjgougou.view.PullToRefreshListView;

import com.kbeanie.imagechooser.api.utils.DesUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WIFISettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * WifiSetList backs the adapter in server order; selectedWifiSetList holds the entries chosen
	 * for the SSID change and is searched with contains and remove, so it depends on APEntity
	 * equality.
	 */
	private List<APEntity> WifiSetList, selectedWifiSetList;
	private WifiSetListAdapter wifiAdapter;
	private PullToRefreshListView wifisetListview;
	private View progressLayout;
	private View titlebackView;
	private TextView titleAllView;
	private EditText newssidView;
	private View checkView;

	/**
	 * Set only by the pull-to-refresh listener; it makes the handler clear the list before
	 * appending and stop the refresh indicator, while the first load from onCreate leaves it false
	 * and appends to the empty list.
	 */
	private boolean isRefresh;
	/**
	 * Message codes picking the handler branch; ERROR_WHAT is posted by both the list request and
	 * the SSID update.
	 */
	private static final int ERROR_WHAT = 0x0001;
	private static final int SUCESS_WHAT = 0x0002;
	
	private static final int UPDATAAP_SUCESS_WHAT = 0x0003;
	/**
	 * Shown only while an SSID update is in flight; both update callbacks dismiss it through
	 * closeDialog.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that builds the
	 * activity; msg.obj holds the response text or the error message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			// The error branch stops a running refresh but leaves progressLayout as it was.
			if (what == ERROR_WHAT) {
				if (isRefresh) {
					isRefresh = false;
					wifisetListview.onRefreshComplete();
				}
				Toast.makeText(WIFISettingActivity.this, (String) obj,
						Toast.LENGTH_SHORT).show();
			} else if (what == SUCESS_WHAT) {
				// The progress view is hidden for every list response, whatever its content.
				progressLayout.setVisibility(View.GONE);
				wifisetListview.setVisibility(View.VISIBLE);
				String result = (String) obj;
				// Three cases: null result, non-empty text to parse, and an empty string handled
				// in the last else.
				if (result == null) {
					Toast.makeText(WIFISettingActivity.this, "暂时无法获取数据，请稍候重试！",
							Toast.LENGTH_SHORT).show();
				} else if (!result.equals("")) {
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("code");
						String codeMsg = json.getString("codeMsg");
						LogUtils.i("request scuess", codeMsg);
						// The list counts as loaded only when code is "0000" and body is present;
						// body is decrypted with the timestamp from the same response, and the
						// plain text must be a JSON array of objects with apmac and ssid.
						if ("0000".equals(code) && !json.isNull("body")) {
							String body = json.getString("body");
							long timestamp = json.getLong("timestamp");
							String bodySource = DesUtils.dxDecryptV3(
									"YOUR_DES_KEY",
									timestamp, body);
							JSONArray jsonArray = new JSONArray(bodySource);
							// Clearing only on refresh makes a pull replace the list;
							// selectedWifiSetList is not cleared here.
							if (isRefresh) {
								WifiSetList.clear();
							}
							if (jsonArray != null && jsonArray.length()>0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObj = (JSONObject) jsonArray
											.get(i);
									APEntity entity = new APEntity();
									entity.setApmac(jsonObj
											.getString("apmac"));
									entity.setSsid(jsonObj
											.getString("ssid"));
									WifiSetList.add(entity);
								}
							}
							// Notifies even for an empty array, so a list cleared by a refresh is
							// redrawn empty.
							wifiAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(WIFISettingActivity.this,
									"暂时无法获取附近的热点，请稍候重试！", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(WIFISettingActivity.this, "暂时无法获取AP信息，请稍候重试！",
							Toast.LENGTH_SHORT).show();
				}
				// Reached for null, empty and parsed results alike, so a pull-to-refresh always
				// ends after a success message.
				if (isRefresh) {
					isRefresh = false;
					wifisetListview.onRefreshComplete();
				}
			}else if (what == UPDATAAP_SUCESS_WHAT) {
				String result = (String) obj;
				if (!result.equals("")) {
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("code");
						String codeMsg = json.getString("codeMsg");
						LogUtils.i("request scuess", codeMsg);
						// On success the selection and the SSID field are cleared but the list is
						// not re-requested, so the shown SSIDs stay old until the user refreshes.
						if ("0000".equals(code)) {
							//修改成功
							selectedWifiSetList.clear();
							newssidView.setText("");
							Toast.makeText(WIFISettingActivity.this, "修改成功，请刷新一下", Toast.LENGTH_SHORT).show();
						} else {
							//修改失败
							Toast.makeText(WIFISettingActivity.this, "修改失败，请重新修改！", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(WIFISettingActivity.this, "修改失败，请重新修改！", Toast.LENGTH_SHORT).show();
					} 
				} else {
					Toast.makeText(WIFISettingActivity.this, "暂时无法获取AP信息，请稍候重试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_setting_layout);

		titleAllView = (TextView) findViewById(R.id.titleAllView);
		titleAllView.setVisibility(View.VISIBLE);
		titlebackView = findViewById(R.id.titlebackView);
		titlebackView.setVisibility(View.INVISIBLE);
		titlebackView.setOnClickListener(this);
		
		checkView = findViewById(R.id.checkView);
		checkView.setOnClickListener(this);
		
		newssidView = (EditText) findViewById(R.id.newssidView);
		wifisetListview = (PullToRefreshListView) findViewById(R.id.wifisetList);
		progressLayout = findViewById(R.id.progressLayout);
		// Both lists must exist before initListView, because the adapter's getCount reads
		// WifiSetList as soon as it is attached.
		WifiSetList = new ArrayList<APEntity>();
		selectedWifiSetList = new ArrayList<APEntity>();
		initListView();
		requestAP();
	}

	private void initListView() {
		wifiAdapter = new WifiSetListAdapter(this);
		wifisetListview.setAdapter(wifiAdapter);
		wifisetListview
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					// 下拉刷新会执行这个onRefresh方法
					@Override
					public void onRefresh() {
						isRefresh = true;
						requestAP();
					}
				});

		wifisetListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the row between tag "0" and "1" and keeps the selection in step; for
				// example, tapping position 3 adds or removes WifiSetList index 2.
				ImageView selectedStateImageView = (ImageView) view
						.findViewById(R.id.selectStateImageView);
				String tag = (String) selectedStateImageView.getTag();
				// position 0 is the list header, so items are offset by one
				if ("0".equals(tag)) {
					selectedStateImageView
							.setImageResource(R.drawable.selected_ic);
					selectedStateImageView.setTag("1");
					selectedWifiSetList.add(WifiSetList.get(position - 1));
				} else if ("1".equals(tag)) {
					selectedStateImageView
							.setImageResource(R.drawable.unselected_ic);
					selectedStateImageView.setTag("0");
					selectedWifiSetList.remove(WifiSetList.get(position - 1));
				}
			}

		});
		
		titleAllView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adds every entry not yet selected, then dataChanged redraws the rows so getView
				// sets each icon from selectedWifiSetList.
				ImageView selectedStateImageView = (ImageView) findViewById(R.id.selectStateImageView);
				for (int i = 0; i < WifiSetList.size(); i++) {
					selectedStateImageView
							.setImageResource(R.drawable.selected_ic);
					selectedStateImageView.setTag("1");
					if (!selectedWifiSetList.contains(WifiSetList.get(i))) {
						selectedWifiSetList.add(WifiSetList.get(i));
					}
				}
				dataChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only checkView is handled; it sends the MACs of the selected entries, in selection
		// order, with the typed SSID.
		int id = v.getId();
		switch (id) {
		case R.id.checkView:
			String newssid = newssidView.getText().toString();
			String[] apmacs = new String[selectedWifiSetList.size()];
			for (int i = 0; i < selectedWifiSetList.size(); i++) {
				String apmac = selectedWifiSetList.get(i).getApmac();
				apmacs[i] = apmac;
			}
			// The blank check trims, so "  " is rejected, but the untrimmed text is what gets
			// sent.
			if (newssid == null || "".equals(newssid.trim())) {
				Toast.makeText(WIFISettingActivity.this, "请填写正确新SSID！",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Checked after the SSID, so with both missing only the SSID message appears.
			if (apmacs.length == 0) {
				Toast.makeText(WIFISettingActivity.this, "请选择需要修改的AP！",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Shown before the request starts; each callback posts its message first and then
			// dismisses it.
			mDialog = ProgressDialog.show(this, "", "修改中...");
			User user = User.currentUser;
			long userId = user.getUserId();
			RequestUtils.requestUpdataAPSSID(userId, apmacs, newssid,
					new OnLoadDataListener() {
						@Override
						public void onSuccess(String result) {
							// 发送成功消息
							Message msg = mHandler.obtainMessage(
									UPDATAAP_SUCESS_WHAT, result);
							mHandler.sendMessage(msg);
							/* 请求成功，关闭对话框 */
							closeDialog();
						}

						@Override
						public void onError(String errorMessage) {
							// 发送失败消息
							Message msg = mHandler.obtainMessage(ERROR_WHAT,
									errorMessage);
							mHandler.sendMessage(msg);
							closeDialog();
						}
					});
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Guards the case where no dialog was ever created and a dialog already dismissed.
	 */
	private void closeDialog(){
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Used by the first load and by every pull-to-refresh; the result reaches the handler as
	 * SUCESS_WHAT or ERROR_WHAT.
	 */
	private void requestAP() {
		long userId = User.currentUser.getUserId();
		RequestUtils.requestAPList(userId, new OnLoadDataListener() {
			@Override
			public void onSuccess(String result) {
				// 发送成功消息
				Message msg = mHandler.obtainMessage(SUCESS_WHAT, result);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onError(String errorMessage) {
				// 发送失败消息
				Message msg = mHandler.obtainMessage(ERROR_WHAT, errorMessage);
				mHandler.sendMessage(msg);
			}
		});
	}

	private void dataChanged() {
		wifiAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the activity's two lists directly, so they must be changed on the handler's thread and
	 * followed by a notify.
	 */
	class WifiSetListAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		ImageLoader imageLoader;
		DisplayImageOptions options;

		public WifiSetListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			// Initializes the shared ImageLoader with its default configuration each time an
			// adapter is built.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.qj_def_ic).build();
		}

		@Override
		public int getCount() {
			return WifiSetList.size();
		}

		@Override
		public Object getItem(int position) {
			return WifiSetList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so any convertView can carry the icon and tag of another entry.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wifiset_list_item, null);
			}

			TextView wifi_name = (TextView) convertView
					.findViewById(R.id.wifi_name);
			TextView ssidView = (TextView) convertView
					.findViewById(R.id.ssidView);
			ImageView selectedStateImageView = (ImageView) convertView
					.findViewById(R.id.selectStateImageView);
			APEntity entity = WifiSetList.get(position);
			wifi_name.setText(WifiSetList.get(position).getApmac());
			ssidView.setText(WifiSetList.get(position).getSsid());
			// Resetting to unselected before the contains check keeps a recycled row from showing
			// its former entry's selection.
			selectedStateImageView.setImageResource(R.drawable.unselected_ic);
			selectedStateImageView.setTag("0");
			if (selectedWifiSetList.contains(entity)) {
				selectedStateImageView.setImageResource(R.drawable.selected_ic);
				selectedStateImageView.setTag("1");
			}

			return convertView;
		}

	}
}
