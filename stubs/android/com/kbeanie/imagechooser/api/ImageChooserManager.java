package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the kbeanie image chooser library (no registry serves it). choose() starts the
 * gallery pick or the camera capture for a result, with the chooser type as request code; submit()
 * takes that result, puts the image into the folder under the app's external files and calls the
 * listener.
 */
public class ImageChooserManager {
	private final Activity activity;
	private final int type;
	private final File folder;
	private String capturePath;
	private ImageChooserListener listener;

	public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.type = type;
		this.folder = new File(activity.getExternalFilesDir(null), folderName);
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the file the camera writes to, or null for a gallery pick
	 */
	public String choose() {
		folder.mkdirs();
		Intent intent;
		if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
			capturePath = new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
		} else if (type == ChooserType.REQUEST_PICK_PICTURE) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			throw new IllegalArgumentException("unknown chooser type " + type);
		}
		activity.startActivityForResult(intent, type);
		return capturePath;
	}

	/**
	 * After the activity was recreated: the capture's file that choose() returned.
	 */
	public void reinitialize(String path) {
		capturePath = path;
	}

	public void submit(int requestCode, Intent data) {
		if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
			if (capturePath != null && new File(capturePath).isFile()) {
				listener.onImageChosen(new ChosenImage(capturePath));
			} else {
				listener.onError("the camera wrote no picture");
			}
		} else if (data == null || data.getData() == null) {
			listener.onError("no picture was picked");
		} else {
			File copy = new File(folder, System.currentTimeMillis() + ".jpg");
			try {
				folder.mkdirs();
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(copy);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
				listener.onImageChosen(new ChosenImage(copy.getAbsolutePath()));
			} catch (IOException e) {
				listener.onError(e.getMessage());
			}
		}
	}
}
