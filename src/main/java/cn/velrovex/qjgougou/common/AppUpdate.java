/*
 * Turns an update check result into a prompt and, if the user accepts, a download and install.
 * checkUpdate either says the app is current or shows a dialog with the version, size and notes.
 * The positive button calls download, which shows a progress dialog and copies the file on a new
 * thread. It then switches back to the UI thread to close the dialog and either open the installer
 * or show a failure message.
 */
package cn.velrovex.qjgougou.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Offers the newer release that the update check found, downloads it and hands it to the system
 * installer.
 */
public class AppUpdate {
	private final Activity activity;

	public AppUpdate(Activity activity) {
		this.activity = activity;
	}

	/**
	 * isupdate 1 means the server holds a newer version; apkSize is in bytes.
	 */
	public void checkUpdate(int isupdate, String verName, int apkSize, String content, final String apkUrl) {
		if (isupdate != 1) {
			Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			return;
		}
		// Bytes to megabytes with two decimals. For example, 5242880 / 1024 / 1024 = 5.00, shown
		// as "5.00MB".
		String size = String.format("%.2fMB", apkSize / 1024f / 1024f);
		new AlertDialog.Builder(activity).setTitle("发现新版本")
				.setMessage("版本：" + verName + "\n大小：" + size + "\n" + content)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(apkUrl);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void download(final String apkUrl) {
		final ProgressDialog dialog = ProgressDialog.show(activity, "", "正在下载新版本...");
		// A fixed name in the app's external cache, so each download overwrites the previous file.
		final File apkFile = new File(activity.getExternalCacheDir(), "update.apk");
		new Thread() {
			@Override
			public void run() {
				// Becomes true only after the whole copy and both closes finish without an
				// IOException, so a partial file never reaches the installer.
				boolean done = false;
				try {
					InputStream in = new URL(apkUrl).openStream();
					OutputStream out = new FileOutputStream(apkFile);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					done = true;
				} catch (IOException e) {
					LogUtils.writeLogText("AppUpdate  download failed:" + e.getMessage());
				}
				// Copied into a final local because the Runnable below can only capture final
				// variables.
				final boolean downloaded = done;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (downloaded) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The package archive MIME type makes the system installer take the
							// intent.
							intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, "下载失败，请稍候重试！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
}
