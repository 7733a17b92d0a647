/*
 * Lets the user manage the portal images of a PortalTempleteEntity received in the intent, up to
 * four of them. It lists them, deletes one on long press, and adds one by picking or shooting a
 * photo, cropping it to 16:9 and uploading it. Each server call goes through RequestUtils with a
 * listener that posts the raw response string to mHandler. mHandler parses the JSON on the main
 * thread and treats code "0000" as success. A successful upload or delete edits the entity's image
 * list and then calls requestSavePortal, which sends the whole entity back and sets result 502
 * carrying the edited entity.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.velrovex.qjgougou.entity.PortalTempleteEntity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PortalImageListActivity extends BaseActivity implements View.OnClickListener, ImageChooserListener {

	/**
	 * Message codes for mHandler: ERROR_WHAT carries an error string, and the other three carry
	 * the raw JSON response of the matching request.
	 */
	private static final int ERROR_WHAT = 0;
	private static final int UPLOAD_IMG_WHAT = 1;
	private static final int DELETE_IMG_WHAT = 2;
	private static final int SAVE_PORTAL_WHAT = 3;
	/**
	 * Request code for the crop screen, checked in onActivityResult separately from the
	 * ChooserType request codes.
	 */
	private static final int CUT_REQUEST_CODE = 0X12;
	private ListView listView;
	private Button addButton;
	private ProgressDialog mDialog = null;
	private BaseAdapter listAdapter;
	private AlertDialog chooseImageDialog = null;
	
	// imageChooser
	private ImageChooserManager imageChooserManager;
	/**
	 * Chooser type and output path are kept so reinitializeImageChooser can rebuild the manager
	 * when the picker or camera result arrives and imageChooserManager is null.
	 */
	private int chooserType;
	private String filePath;
	private PortalTempleteEntity portalTemplete;
	/**
	 * URL picked by long press, kept so the delete handler removes that same entry only after the
	 * server confirms.
	 */
	private String deleteImg;
	private long userId;

	/**
	 * Created on the main thread, so responses that RequestUtils listeners post here reach toasts
	 * and views on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case ERROR_WHAT:
				closeDialog();
				String error = (String) obj;
				Toast.makeText(PortalImageListActivity.this, error,
						Toast.LENGTH_SHORT).show();
				break;
			case UPLOAD_IMG_WHAT:
				closeDialog();
				// A null response is ignored, and malformed JSON is only printed; the progress
				// dialog has already been closed in either case.
				if (obj != null) {
					try {
						JSONObject json = new JSONObject((String) obj);
						String code = json.getString("code");
						if ("0000".equals(code)) {
							Toast.makeText(PortalImageListActivity.this, "上传成功",
									Toast.LENGTH_SHORT).show();
							// On upload success the returned body.url is appended and the whole
							// entity is saved; the list itself is refreshed only when that save
							// succeeds.
							String imgUrl = json.getJSONObject("body").getString("url");
							portalTemplete.getImages().add(imgUrl);
							requestSavePortal();
						} else {
							String codeMsg = json.getString("codeMsg");
							Toast.makeText(PortalImageListActivity.this,
									codeMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case DELETE_IMG_WHAT:
				closeDialog();
				if (obj != null) {
					try {
						JSONObject json = new JSONObject((String) obj);
						String code = json.getString("code");
						if ("0000".equals(code)) {
							Toast.makeText(PortalImageListActivity.this, "删除成功",
									Toast.LENGTH_SHORT).show();
							// Removes the first entry equal to the stored URL, refreshes the list
							// at once, then persists the shortened list.
							portalTemplete.getImages().remove(deleteImg);
							listAdapter.notifyDataSetChanged();
							requestSavePortal();
						} else {
							String codeMsg = json.getString("codeMsg");
							Toast.makeText(PortalImageListActivity.this,
									codeMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case SAVE_PORTAL_WHAT:
				closeDialog();
				if (obj != null) {
					try {
						JSONObject json = new JSONObject((String) obj);
						String code = json.getString("code");
						if ("0000".equals(code)) {
							Toast.makeText(PortalImageListActivity.this, "保存成功",
									Toast.LENGTH_SHORT).show();
							// This refresh is what makes a freshly uploaded image appear, since
							// the upload branch does not notify the adapter.
							listAdapter.notifyDataSetChanged();
						} else {
							String codeMsg = json.getString("codeMsg");
							Toast.makeText(PortalImageListActivity.this,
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portal_img_list_layout);
		listView = (ListView) findViewById(R.id.portalImgListView);
		addButton = (Button) findViewById(R.id.rightButton);
		// The entity must be present in the intent, because the adapter, the size check and the
		// long-press handler all read it directly.
		portalTemplete = getIntent().getParcelableExtra("portalTemplete");
		listAdapter = new ImageListAdapter(this);
		// Requires User.currentUser to be set before this screen is opened.
		userId = User.currentUser.getUserId();
		System.out.println("size=" + portalTemplete.getImages().size());
		initView();
	}

	private void initView() {
		addButton.setOnClickListener(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter rows follow the image list order, so the position indexes straight into
				// it; the delete request is sent without a confirmation step.
				deleteImg = portalTemplete.getImages().get(position);
				requestDeleteImg(deleteImg);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightButton:
			// Enforces the four-image cap: with 3 images the chooser dialog opens, with 4 a toast
			// asks the user to delete one first.
			if (portalTemplete.getImages().size() < 4) {
				showChooseImageDialog();
			}else {
				Toast.makeText(this, "最多只能上传4张图片，请先删除后再上传", Toast.LENGTH_LONG).show();
			}
			break;
		// These two buttons sit in the chooser dialog, which registers this activity as their
		// click listener.
		case R.id.pickImageButton:
			chooseImage();
			closeChooseImageDialog();
			break;
		case R.id.takeImageButton:
			takePicture();
			closeChooseImageDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * One row per image URL, read live from portalTemplete, so any change to that list needs
	 * notifyDataSetChanged.
	 */
	class ImageListAdapter extends BaseAdapter {
		Context context;
		ImageLoader imageLoader;
		LayoutInflater inflater;
		DisplayImageOptions options;

		public ImageListAdapter(Context context) {
			this.context = context;
			imageLoader = ImageLoader.getInstance();
			inflater = LayoutInflater.from(context);
			// Configures the shared ImageLoader singleton with default settings when the adapter
			// is built.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.portal_def_img).build();
		}

		@Override
		public int getCount() {
			return portalTemplete.getImages().size();
		}

		@Override
		public Object getItem(int position) {
			return portalTemplete.getImages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on each call; portal_def_img shows until ImageLoader finishes
			// loading the URL.
			View view = inflater.inflate(R.layout.portal_img_item_layout, null);
			final ImageView imageView = (ImageView) view
					.findViewById(R.id.portalImageView);

			imageLoader.displayImage(portalTemplete.getImages().get(position),
					imageView, options);
			System.out.println("portalTemplete ="
					+ portalTemplete.getImages());
			return view;

		}
	}

	private void showChooseImageDialog() {
		// The dialog is built once with its button listeners and then reused on later clicks.
		if (chooseImageDialog == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.choose_image_dialog, null);
			Button pickImageButton = (Button) view
					.findViewById(R.id.pickImageButton);
			Button takeImageButton = (Button) view
					.findViewById(R.id.takeImageButton);
			pickImageButton.setOnClickListener(this);
			takeImageButton.setOnClickListener(this);

			// 改变对话框的样式
			chooseImageDialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT).create();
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
	
	private void chooseImage() {
		// Picker flow: choose() returns the output path, stored in filePath for
		// reinitializeImageChooser.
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
	
	
	private void takePicture() {
		// Camera flow, same as chooseImage apart from the chooser type.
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
	public void onError(String reason) {
		
		
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// Runs on the UI thread before starting the crop activity. The crop uses a 16:9 aspect
		// ratio and a 750x422 output size, and its save URI is the original file itself.
		if (image != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CropImageIntentBuilder builder = new CropImageIntentBuilder(
							16, 9, 750, 422,
							Uri.fromFile(new File(image.getFilePathOriginal())));
					builder.setSourceImage(Uri.fromFile(new File(image
							.getFilePathOriginal())));
					Intent intent = builder.getIntent(PortalImageListActivity.this);
					startActivityForResult(intent, CUT_REQUEST_CODE);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picker and camera results go to the manager, whose submit leads to onImageChosen and
		// then to the crop step.
		if (resultCode == RESULT_OK
				&& (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
			// The manager is null when this activity was recreated while the picker or camera was
			// open.
			if (imageChooserManager == null) {
				reinitializeImageChooser();
			}
			imageChooserManager.submit(requestCode, data);
		} else if (resultCode == RESULT_OK && requestCode == CUT_REQUEST_CODE) {
			Log.i("update", data.getAction());
			String filepath = data.getAction();
			if (filepath.startsWith("file://")) {
				filepath = filepath.substring(7);
			}
			requestUploadImg(filepath);
		}
	}

	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType,
				"QJWIFIManager", true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

	private void requestUploadImg(String filepath) {
		// Shows a progress dialog that the UPLOAD_IMG_WHAT or ERROR_WHAT branch later closes.
		mDialog = ProgressDialog.show(this, "", "正在上传图片...");
		RequestUtils.upLoadImage(filepath, new OnLoadDataListener() {

			@Override
			public void onSuccess(String result) {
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

	private void requestDeleteImg(final String imgUrl) {
		// The response is handled in DELETE_IMG_WHAT, which removes deleteImg locally only on code
		// "0000".
		mDialog = ProgressDialog.show(this, "", "正在删除...");
		RequestUtils.requestDeleteImage(imgUrl, new OnLoadDataListener() {

			@Override
			public void onSuccess(String result) {
				Message msg = mHandler.obtainMessage(DELETE_IMG_WHAT);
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
	
	private void requestSavePortal() {
		// Sends the user id with the whole entity.
		mDialog = ProgressDialog.show(this, "", "正在保存");
		RequestUtils.requestUpdataPortalTemplete(userId, portalTemplete, new OnLoadDataListener() {
			
			@Override
			public void onSuccess(String result) {
				// On success it also sets result 502 with the entity in a Bundle under "bundle",
				// which PortalPageFragment.onActivityResult reads.
				Message msg = mHandler.obtainMessage(SAVE_PORTAL_WHAT);
				msg.obj = result;
				mHandler.sendMessage(msg);
				Intent intent = new Intent(PortalImageListActivity.this, PortalSettingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("portalTemplete", portalTemplete);
				intent.putExtra("bundle", bundle);
				setResult(502, intent);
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
	 * The null check covers the case where no request has been made yet.
	 */
	private void closeDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

}
