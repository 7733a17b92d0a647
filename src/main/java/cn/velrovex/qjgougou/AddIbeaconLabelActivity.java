/*
 * Creates or edits an iBeacon label, which holds a picture, a title, a subtitle, a URL and a set
 * of devices chosen from a list passed in the intent. The picture goes from the image chooser
 * (pick or capture) through onImageChosen to a 120 by 120 crop activity, and the cropped file is
 * then uploaded. The upload reply's url and pic_url are stored in currentLabel. The save and apply
 * buttons check the fields, copy them into currentLabel with state 0 or 1, and send an add request
 * when the id is 0 or an update request otherwise. Network callbacks post Messages to mHandler,
 * which closes the shared progress dialog and parses the JSON reply on the thread that created the
 * handler.
 */
package cn.velrovex.qjgougou;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovex.qjgougou.entity.IBeaconEntity;
import cn.velrovex.qjgougou.entity.IBeaconLabelEntity;
import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.android.camera.CropImageIntentBuilder;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and for the buttons of the choose-image dialog, and
 * as the chooser listener that receives the picked or captured image.
 */
public class AddIbeaconLabelActivity extends BaseActivity implements
		View.OnClickListener, ImageChooserListener {

	private ImageView labelIconImageView;
	private EditText titleEditText;
	private EditText subTitleEditText;
	private EditText urlEditText;

	private Button applyButton;
	private Button saveButton;

	private ListView ibeaconListView;

	/**
	 * Devices shown in the list, read from the "ibeaconList" extra; list view positions index it
	 * directly.
	 */
	private List<IBeaconEntity> ibeaconList;

	/**
	 * Devices currently ticked. It starts with the label's existing devices, changes with row
	 * clicks and is handed to currentLabel on save; contains and remove rely on IBeaconEntity
	 * equality.
	 */
	private List<IBeaconEntity> selectedIbeaconList;

	/**
	 * The label being edited, or a new entity when no "ibeaconLabel" extra is given; its id of 0
	 * later selects the add request.
	 */
	private IBeaconLabelEntity currentLabel = null;

	private ImageLoader imageLoader;

	private ImageChooserManager imageChooserManager;

	/**
	 * The path and chooser type are kept so reinitializeImageChooser can rebuild the manager when
	 * it is null as a chooser result arrives.
	 */
	private String filePath;
	private int chooserType;

	private AlertDialog chooseImageDialog = null;

	/**
	 * Request code of the crop activity, which onActivityResult tells apart from the chooser's own
	 * request codes.
	 */
	private static final int CUT_REQUEST_CODE = 0x12;

	/**
	 * Message codes for mHandler; each request posts its own success code or ERROR_WHAT.
	 */
	private static final int UPLOAD_IMG_WHAT = 1;
	private static final int ERROR_WHAT = 2;
	private static final int ADD_LABEL_WHAT = 3;
	private static final int UPDATE_LABEL_WHAT = 4;

	/**
	 * One progress dialog shared by the upload, add and update requests; each request replaces the
	 * reference, and closeDialog dismisses the current one.
	 */
	private ProgressDialog mDialog = null;

	private long userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ibeacon_label_info_layout);
		this.labelIconImageView = (ImageView) this
				.findViewById(R.id.labelIconImageView);
		this.titleEditText = (EditText) this.findViewById(R.id.titleEditText);
		this.subTitleEditText = (EditText) this
				.findViewById(R.id.subTitleEditText);
		this.urlEditText = (EditText) this.findViewById(R.id.urlEditText);
		this.saveButton = (Button) this.findViewById(R.id.saveButton);
		this.applyButton = (Button) this.findViewById(R.id.applyButton);
		this.ibeaconListView = (ListView) this
				.findViewById(R.id.ibeaconListView);
		this.imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		this.selectedIbeaconList = new ArrayList<IBeaconEntity>();
		this.ibeaconList = this.getIntent().getParcelableArrayListExtra(
				"ibeaconList");
		this.currentLabel = this.getIntent().getParcelableExtra("ibeaconLabel");
		if (currentLabel == null) {
			currentLabel = new IBeaconLabelEntity();
		} else {
			imageLoader.displayImage(currentLabel.getImage(), labelIconImageView);
			titleEditText.setText(currentLabel.getTitle());
			subTitleEditText.setText(currentLabel.getSubTitle());
			urlEditText.setText(currentLabel.getUrl());
			// Filling the selection before initListView lets getView show the label's devices as
			// already ticked.
			this.selectedIbeaconList.addAll(currentLabel.getIbeacons());
		}

		this.labelIconImageView.setOnClickListener(this);
		this.saveButton.setOnClickListener(this);
		this.applyButton.setOnClickListener(this);

		initListView();

		// Used as the user argument of the upload, add and update requests.
		userId = User.currentUser.getUserId();
	}

	private void initListView() {
		this.ibeaconListView.setAdapter(new IBeaconListAdapter(this));
		this.ibeaconListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// The icon's tag, "0" or "1" as set by getView, records the row's state; a click
				// flips the icon, the tag and list membership together, e.g. tag "0" becomes
				// selected_ic, "1", and ibeaconList.get(position) is added.
				ImageView selectedStateImageView = (ImageView) view
						.findViewById(R.id.selectStateImageView);
				String tag = (String) selectedStateImageView.getTag();
				if ("0".equals(tag)) {
					selectedStateImageView
							.setImageResource(R.drawable.selected_ic);
					selectedStateImageView.setTag("1");
					selectedIbeaconList.add(ibeaconList.get(position));
				} else if ("1".equals(tag)) {
					selectedStateImageView
							.setImageResource(R.drawable.unselected_ic);
					selectedStateImageView.setTag("0");
					selectedIbeaconList.remove(ibeaconList.get(position));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.labelIconImageView) {
			showChooseImageDialog();
		} else if (id == R.id.pickImageButton) {
			chooseImage();
			closeChooseImageDialog();
		} else if (id == R.id.takeImageButton) {
			takePicture();
			closeChooseImageDialog();
		} else if (id == R.id.saveButton || id == R.id.applyButton) {
			// getImage is non-null only after a successful upload reply or when the passed-in
			// label already had one.
			if (currentLabel.getImage() == null) {
				Toast.makeText(this, "请先上传图片", Toast.LENGTH_SHORT).show();
				return;
			}
			String title = titleEditText.getText().toString();
			String subTitle = subTitleEditText.getText().toString();
			String url = urlEditText.getText().toString();
			// Checks run in order and only the first failing one shows a toast; nothing is sent.
			if (TextUtils.isEmpty(title))
				Toast.makeText(this, "主标题不能为空", Toast.LENGTH_SHORT).show();
			else if (TextUtils.isEmpty(subTitle))
				Toast.makeText(this, "副标题不能为空", Toast.LENGTH_SHORT).show();
			else if (TextUtils.isEmpty(url))
				Toast.makeText(this, "URL不能为空", Toast.LENGTH_SHORT).show();
			else if (selectedIbeaconList.size() == 0) {
				Toast.makeText(this, "请选择要配置的设备", Toast.LENGTH_SHORT).show();
			} else {
				currentLabel.setTitle(title);
				currentLabel.setSubTitle(subTitle);
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				currentLabel.setUrl(url);
				currentLabel.setIbeacons(selectedIbeaconList);
				// Save sets state 0 and apply sets state 1; the same add or update request follows
				// either way.
				if (id == R.id.saveButton) {
					currentLabel.setState(0);
				} else if (id == R.id.applyButton) {
					currentLabel.setState(1);
				}
				// Id 0 marks a label the server has not yet stored.
				if (currentLabel.getId() == 0) {
					requestAddLabel();
				} else {
					requestUpdateLabel();
				}
			}
		}

	}

	/**
	 * The dialog is built once and reused; its two buttons send their clicks to onClick, where
	 * their ids pick chooseImage or takePicture.
	 */
	private void showChooseImageDialog() {
		if (chooseImageDialog == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.choose_image_dialog, null);
			Button pickImageButton = (Button) view
					.findViewById(R.id.pickImageButton);
			Button takeImageButton = (Button) view
					.findViewById(R.id.takeImageButton);
			pickImageButton.setOnClickListener(this);
			takeImageButton.setOnClickListener(this);
			chooseImageDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
			chooseImageDialog.setView(view, 0, 30, 0, 30);
			chooseImageDialog.show();
		} else {
			chooseImageDialog.show();
		}

	}

	private void closeChooseImageDialog() {
		if (chooseImageDialog != null && chooseImageDialog.isShowing()) {
			chooseImageDialog.dismiss();
		}
	}

	/**
	 * Builds a fresh manager for picking from the gallery with folder "qjgougou"; choose returns
	 * the path kept in filePath, and exceptions are only printed.
	 */
	private void chooseImage() {
		chooserType = ChooserType.REQUEST_PICK_PICTURE;
		imageChooserManager = new ImageChooserManager(this,
				ChooserType.REQUEST_PICK_PICTURE, "qjgougou", true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as chooseImage but for the camera; the returned path is what reinitializeImageChooser
	 * later needs.
	 */
	private void takePicture() {
		chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
		imageChooserManager = new ImageChooserManager(this,
				ChooserType.REQUEST_CAPTURE_PICTURE, "qjgougou", true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		if (image != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The original file is both the crop source and the output Uri, cropped to 120
					// by 120; onActivityResult receives the path back as the result's action.
					CropImageIntentBuilder builder = new CropImageIntentBuilder(120, 120, Uri.fromFile(new File(image.getFilePathOriginal())));
					builder.setSourceImage(Uri.fromFile(new File(image.getFilePathOriginal())));
					Intent intent = builder.getIntent(AddIbeaconLabelActivity.this);
					startActivityForResult(intent, CUT_REQUEST_CODE);
				}
			});
		}
	}

	@Override
	public void onError(String reason) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Chooser results go to submit, which leads to onImageChosen; crop results go to the
		// upload.
		if (resultCode == RESULT_OK
				&& (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
			if (imageChooserManager == null) {
				reinitializeImageChooser();
			}
			imageChooserManager.submit(requestCode, data);
		} else if (resultCode == RESULT_OK && requestCode == CUT_REQUEST_CODE) {
			// the crop result carries the cropped file path as the intent action
			Log.i("update", data.getAction());
			String filepath = data.getAction();
			if (filepath.startsWith("file://")) {
				filepath = filepath.substring("file://".length());
			}
			requestUploadImg(filepath);
		}
	}

	/**
	 * Rebuilds the manager from the saved chooserType and filePath so submit can find the output
	 * of the chooser started earlier.
	 */
	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType,
				"QJWIFIManager", true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}


	private void requestUploadImg(String filepath) {
		// The dialog stays up until mHandler handles either the success or the error message.
		mDialog = ProgressDialog.show(this, "", "正在上传图片...");
		RequestUtils.upLoadIBeaconImage(filepath, userId,
				new OnLoadDataListener() {

					@Override
					public void onSuccess(String result) {
						// Results are posted to mHandler so that toasts and view updates run on
						// the handler's thread rather than in the callback.
						Message msg = mHandler.obtainMessage(UPLOAD_IMG_WHAT);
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

	private void requestAddLabel() {
		mDialog = ProgressDialog.show(this, "", "正在添加...");
		RequestUtils.requestAddIBeaconLabel(userId, currentLabel,
				new OnLoadDataListener() {

					@Override
					public void onSuccess(String result) {
						Message msg = mHandler.obtainMessage(ADD_LABEL_WHAT);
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

	private void requestUpdateLabel() {
		mDialog = ProgressDialog.show(this, "", "正在修改...");
		RequestUtils.requestUpdataIBeaconLabel(userId, currentLabel,
				new OnLoadDataListener() {

					@Override
					public void onSuccess(String result) {
						Message msg = mHandler.obtainMessage(UPDATE_LABEL_WHAT);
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

	/**
	 * Each case closes the progress dialog first. Replies are JSON whose "code" is "0000" on
	 * success; any other code has its "codeMsg" shown. A reply that fails to parse is only
	 * printed, so no toast appears.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			String result = null;
			Object obj = msg.obj;
			JSONObject json;
			String code;
			switch (what) {
			case UPLOAD_IMG_WHAT:
				closeDialog();
				if (obj != null) {
					try {
						json = new JSONObject((String) obj);
						code = json.getString("code");
						if ("0000".equals(code)) {
							Toast.makeText(AddIbeaconLabelActivity.this, "上传成功",
									Toast.LENGTH_SHORT).show();
							// The reply body's url is stored as the label image and displayed;
							// pic_url is stored separately as the weixin image URL.
							JSONObject body = json.getJSONObject("body");
							String imgUrl = body.getString("url");
							currentLabel.setImage(imgUrl);
							currentLabel.setWeixinImgUrl(body.getString("pic_url"));
							imageLoader.displayImage(imgUrl,
									labelIconImageView);
						} else {
							String codeMsg = json.getString("codeMsg");
							Toast.makeText(AddIbeaconLabelActivity.this,
									codeMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			case ERROR_WHAT:
				closeDialog();
				// The error text from the request is shown as it stands.
				result = (String) obj;
				Toast.makeText(AddIbeaconLabelActivity.this, result,
						Toast.LENGTH_SHORT).show();
				break;
			case ADD_LABEL_WHAT:
				closeDialog();
				if (obj != null) {
					try {
						json = new JSONObject((String) obj);
						code = json.getString("code");
						// The label takes the id in the reply body, so saving again updates it, and
						// the screen stays open.
						if ("0000".equals(code)) {
							currentLabel.setId(json.getJSONObject("body").getLong("id"));
							Toast.makeText(AddIbeaconLabelActivity.this, "添加成功",
									Toast.LENGTH_SHORT).show();
						} else {
							String codeMsg = json.getString("codeMsg");
							Toast.makeText(AddIbeaconLabelActivity.this,
									codeMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case UPDATE_LABEL_WHAT:
				closeDialog();
				if(obj != null){
					try {
						json = new JSONObject((String) obj);
						code = json.getString("code");
						// A successful update changes no local state and only shows a toast.
						if ("0000".equals(code)) {
							Toast.makeText(AddIbeaconLabelActivity.this, "修改成功",
									Toast.LENGTH_SHORT).show();
						} else {
							String codeMsg = json.getString("codeMsg");
							Toast.makeText(AddIbeaconLabelActivity.this,
									codeMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private void closeDialog() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
	}

	/**
	 * Reads the activity's ibeaconList and selectedIbeaconList directly, so each row reflects the
	 * current selection; item ids are just positions.
	 */
	class IBeaconListAdapter extends BaseAdapter {

		Context context;

		LayoutInflater inflater;

		ImageLoader imageLoader;

		DisplayImageOptions options;

		public IBeaconListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			options = new DisplayImageOptions.Builder().showImageOnLoading(
					R.drawable.qj_def_ic).build();
		}

		@Override
		public int getCount() {
			return ibeaconList.size();
		}

		@Override
		public Object getItem(int position) {
			return ibeaconList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so the icon and tag are reset to unselected before the contains
			// check; otherwise a row recycled from a ticked device would show a stale tick.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ibeacon_item_layout,
						null);
			}
			TextView majorTextView = (TextView) convertView
					.findViewById(R.id.majorTextView);
			TextView minorTextView = (TextView) convertView
					.findViewById(R.id.minorTextView);
			ImageView selectedStateImageView = (ImageView) convertView
					.findViewById(R.id.selectStateImageView);

			IBeaconEntity entity = ibeaconList.get(position);
			// The device id is turned into text by string concatenation; the description fills the
			// second field.
			majorTextView.setText(entity.getDeviceId() + "");
			minorTextView.setText(entity.getDes());

			selectedStateImageView
					.setImageResource(R.drawable.unselected_ic);
			selectedStateImageView.setTag("0");
			if (selectedIbeaconList.contains(entity)) {
				selectedStateImageView.setImageResource(R.drawable.selected_ic);
				selectedStateImageView.setTag("1");
			}
			return convertView;
		}

	}

}
