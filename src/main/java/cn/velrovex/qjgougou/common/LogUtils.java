package cn.velrovex.qjgougou.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs through android.util.Log and keeps a plain text log file on the external storage.
 */
public class LogUtils {
	private static final String LOG_FOLDER = "qjgougou";
	private static final String LOG_FILE = "log.txt";

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * Appends the text as one line to qjgougou/log.txt. A write failure is only logged.
	 */
	public static synchronized void writeLogText(String text) {
		File folder = new File(Environment.getExternalStorageDirectory(), LOG_FOLDER);
		folder.mkdirs();
		try {
			FileWriter writer = new FileWriter(new File(folder, LOG_FILE), true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			Log.w("LogUtils", "log file not written", e);
		}
	}
}
