/*
 * Reads device identifiers from the telephony system service. The subscriber ID and device ID are
 * cached in static fields, so each is looked up only until a non-null value is stored. getIMSI
 * falls back to getIMEI when no subscriber ID is returned. The phone number is read fresh on every
 * call.
 */
package cn.velrovex.qjgougou.entity;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneTools {
	/**
	 * Filled by getIMSI and kept for the life of the process; it may hold the IMEI when the SIM
	 * returned no subscriber ID.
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
		// Only a null cache triggers a lookup, so if both sources return null the next call
		// queries them again.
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
	 * 获取本机号码<br/>
	 * 注意：并不是所有的Nand都有存储该数据，固取不到该数据的情况应该按照getIMSI()取设备唯一标识
	 * 
	 * @param context
	 *            上下文
	 * @return 本机号码
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
}
