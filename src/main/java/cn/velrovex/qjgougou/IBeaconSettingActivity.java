/*
 * Shows the shop's iBeacon labels in a list and keeps the shop's device list ready for the add and
 * edit screen. onCreate asks once for the devices, and onResume asks for the labels each time the
 * screen shows. Each reply goes through a ReplyListener that tags it with a what code and posts it
 * to mHandler on the main thread. mHandler checks the reply's code and then either rebuilds
 * labelList for the adapter or replaces ibeaconList. labelIntent reads ibeaconList when the user
 * taps, so a tap before the device reply arrives passes the empty starting list.
 */
package cn.velrovex.qjgougou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovex.qjgougou.entity.IBeaconEntity;
import cn.velrovex.qjgougou.entity.IBeaconLabelEntity;
import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the shop's iBeacon labels. rightButton adds a label and a tap on a label edits it, both in
 * AddIbeaconLabelActivity with the shop's devices (loaded once); the labels are loaded again on
 * every return.
 */
public class IBeaconSettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * What codes: ReplyListener tags each reply with one of these and mHandler branches on it, so
	 * the three values must stay distinct.
	 */
	private static final int ERROR_WHAT = 0;
	private static final int LABELS_WHAT = 1;
	private static final int DEVICES_WHAT = 2;

	/**
	 * Backing list of LabelListAdapter. Only mHandler changes it, on the main thread, and it calls
	 * notifyDataSetChanged after a full rebuild.
	 */
	private List<IBeaconLabelEntity> labelList = new ArrayList<IBeaconLabelEntity>();
	/**
	 * Starts empty and each device reply replaces it whole rather than merging. It stays an
	 * ArrayList because putParcelableArrayListExtra takes one.
	 */
	private ArrayList<IBeaconEntity> ibeaconList = new ArrayList<IBeaconEntity>();
	private LabelListAdapter labelAdapter;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Error messages carry plain text, not JSON, so they are shown as they are and never
			// parsed.
			if (msg.what == ERROR_WHAT) {
				Toast.makeText(IBeaconSettingActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject json = new JSONObject((String) msg.obj);
				// Any code but "0000" shows the server's codeMsg and leaves both lists untouched.
				if (!"0000".equals(json.getString("code"))) {
					Toast.makeText(IBeaconSettingActivity.this, json.getString("codeMsg"), Toast.LENGTH_SHORT).show();
					return;
				}
				// Read before the branch, so both reply kinds must carry body as an array or
				// JSONException is thrown.
				JSONArray body = json.getJSONArray("body");
				if (msg.what == LABELS_WHAT) {
					// Cleared before parsing, so a label item with a missing key stops the loop
					// with only the earlier labels in the list and no adapter refresh.
					labelList.clear();
					for (int i = 0; i < body.length(); i++) {
						JSONObject item = body.getJSONObject(i);
						IBeaconLabelEntity label = new IBeaconLabelEntity();
						label.setId(item.getLong("id"));
						label.setImage(item.getString("image"));
						label.setWeixinImgUrl(item.getString("weixinImgUrl"));
						label.setTitle(item.getString("title"));
						label.setSubTitle(item.getString("subTitle"));
						label.setUrl(item.getString("url"));
						label.setState(item.getInt("state"));
						// Each label carries its own devices, parsed with the same reader as the
						// device list.
						label.setIbeacons(readIBeacons(item.getJSONArray("ibeacons")));
						labelList.add(label);
					}
					// Runs only after the whole body parsed, so the list redraws once per reply.
					labelAdapter.notifyDataSetChanged();
				} else if (msg.what == DEVICES_WHAT) {
					ibeaconList = readIBeacons(body);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ibeacon_setting_layout);
		ListView labelListView = (ListView) findViewById(R.id.labelListView);
		labelAdapter = new LabelListAdapter(this);
		labelListView.setAdapter(labelAdapter);
		labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = labelIntent();
				// Goes as a Parcelable, so the editor gets its own copy, and edits show here only
				// through the reload in onResume.
				intent.putExtra("ibeaconLabel", labelList.get(position));
				startActivity(intent);
			}
		});
		findViewById(R.id.rightButton).setOnClickListener(this);
		// Devices are fetched once per creation, unlike labels. This reads User.currentUser, which
		// LoginActivity sets on a successful login.
		RequestUtils.requestIBeaconList(User.currentUser.getUserId(), new ReplyListener(DEVICES_WHAT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so coming back from
		// AddIbeaconLabelActivity shows added or changed labels.
		RequestUtils.requestIBeaconLabelList(User.currentUser.getUserId(), new ReplyListener(LABELS_WHAT));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rightButton) {
			startActivity(labelIntent());
		}
	}

	/**
	 * Both the add path and the edit path start here, so the editor gets the device list in either
	 * case. The edit path also adds the tapped label.
	 */
	private Intent labelIntent() {
		Intent intent = new Intent(this, AddIbeaconLabelActivity.class);
		intent.putParcelableArrayListExtra("ibeaconList", ibeaconList);
		return intent;
	}

	/**
	 * Turns an array of {deviceId, des} objects into entities in the same order. An empty array
	 * gives an empty list, and a missing key throws to the caller.
	 */
	private static ArrayList<IBeaconEntity> readIBeacons(JSONArray array) throws JSONException {
		ArrayList<IBeaconEntity> ibeacons = new ArrayList<IBeaconEntity>();
		for (int i = 0; i < array.length(); i++) {
			IBeaconEntity entity = new IBeaconEntity();
			entity.setDeviceId(array.getJSONObject(i).getLong("deviceId"));
			entity.setDes(array.getJSONObject(i).getString("des"));
			ibeacons.add(entity);
		}
		return ibeacons;
	}

	/**
	 * Posts the reply, or the error, to mHandler under the given what.
	 */
	private class ReplyListener implements OnLoadDataListener {
		private final int what;

		ReplyListener(int what) {
			this.what = what;
		}

		@Override
		public void onSuccess(String result) {
			// A null reply is dropped, so the screen keeps its old data and shows nothing.
			if (result != null) {
				mHandler.sendMessage(mHandler.obtainMessage(what, result));
			}
		}

		@Override
		public void onError(String errorMessage) {
			// Errors from either request get the same what, so mHandler toasts them the same way.
			mHandler.sendMessage(mHandler.obtainMessage(ERROR_WHAT, errorMessage));
		}
	}

	class LabelListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ImageLoader imageLoader;
		DisplayImageOptions options;

		public LabelListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance();
			// Sets up the shared ImageLoader with default settings. The options show the default
			// icon while a label's image loads.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.qj_def_ic).build();
		}

		@Override
		public int getCount() {
			return labelList.size();
		}

		@Override
		public Object getItem(int position) {
			return labelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, and the click listener also finds labels by position
			// in labelList.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field below is set again so a reused row never
			// shows an older label.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ibeaconlabel_item_layout, null);
			}
			IBeaconLabelEntity label = labelList.get(position);
			imageLoader.displayImage(label.getImage(), (ImageView) convertView.findViewById(R.id.iconImageView),
					options);
			((TextView) convertView.findViewById(R.id.titleTextView)).setText(label.getTitle());
			((TextView) convertView.findViewById(R.id.subTitleTextView)).setText(label.getSubTitle());
			((TextView) convertView.findViewById(R.id.stateTextView)).setText(label.getState() == 1 ? "已应用" : "已保存");
			return convertView;
		}
	}
}
