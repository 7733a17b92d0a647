/*
 * Gathers device details for the app. Subscriber and device IDs come from the telephony service
 * and are cached in statics, with the subscriber ID falling back to the device ID. SDK level and
 * device codename come from Build. Screen size is read through the window manager, and the package
 * name from the context. Only the two ID getters keep state, and they share it through the static
 * fields.
 */
package cn.velrovex.qjgougou.entity;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class QJDeviceTools {
	/**
	 * Set once a non-null value is obtained; may contain the IMEI after the fallback in getIMSI.
	 */
	private static String imsi = null;
	private static String imei = null;

	/**
	 * 获取手机IMSI，取不到时使用IMEI
	 * 
	 * @param context
	 *            上下文
	 * @return IMSI或IMEI
	 */
	public static String getIMSI(Context context) {
		// A null result from both the subscriber ID and the device ID leaves this null, so the
		// lookup repeats on each call.
		if (imsi == null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getSubscriberId()方法，就是获得了IMSI。IMSI就是SIM卡的唯一标识：IMSI（国际移动用户识别码）是区别移动用户的标志，
			// 储存在SIM卡中，可用于区别移动用户的有效信息。IMSI由MCC、MNC、MSIN组成，其中MCC为移动国家号码，由3位数字组成，
			// 唯一地识别移动客户所属的国家，我国为460；MNC为网络id，由2位数字组成，
			// 用于识别移动客户所归属的移动网络，中国移动为00，中国联通为01,中国电信为03；MSIN为移动客户识别码，采用等长11位数字构成。
			// 唯一地识别国内GSM移动通信网中移动客户。所以要区分是移动还是联通，只需取得SIM卡中的MNC字段即可
			imsi = tm.getSubscriberId();
			if (imsi == null) {
				imsi = getIMEI(context);
			}
		}
		return imsi;
	}

	/**
	 * 获取手机IMEI
	 * 
	 * @param context
	 *            上下文
	 * @return IMEI
	 */
	public static String getIMEI(Context context) {
		if (imei == null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		return imei;
	}

	/**
	 * 获取手机系统版本号。
	 * 
	 * @return SDK版本号
	 */
	public static int getSystemCode() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 获取手机设备名称。
	 * 
	 * @return internal name
	 */
	public static String getDeviceName() {
		return Build.DEVICE;
	}

	/**
	 * 获取手机显示像素
	 * 
	 * @return 显示像素信息
	 */
	public static String getDeviceResolution(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		// getMetrics fills outMetrics in place with the display size for the current orientation.
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		int heightPixels = outMetrics.heightPixels;
		int widthPixels = outMetrics.widthPixels;
		// Width comes first, e.g. 1080 wide by 1920 tall gives "1080*1920"; in landscape the two
		// numbers swap.
		return String.valueOf(widthPixels) + "*" + String.valueOf(heightPixels);
	}

	/**
	 * 获取包名
	 * 
	 * @return packageName
	 */
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
