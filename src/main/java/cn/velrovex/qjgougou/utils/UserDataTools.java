/*
 * Reads and writes user rows in the user table through the DatabaseService singleton. Rows are
 * matched by the imsi and ssid pair, not by the id column. The last-used pair is kept in the
 * userData shared preferences. A caller can read the saved pair with getImsiAndSsid and pass it to
 * queryByIMSIAndSSID to rebuild a User. Changes go back through insert (an upsert), update (all
 * fields), or the narrower login-state and portal-info updates. currentUser is a static slot for
 * the in-memory user, and nothing shown here assigns it.
 */
package cn.velrovex.qjgougou.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import cn.velrovex.qjgougou.entity.DatabaseService;
import cn.velrovex.qjgougou.entity.User;

public class UserDataTools {

	public static User currentUser = null;

	/**
	 * Returns null when either key is null or no row matches. When several rows match, only the
	 * first is read. Each column is found by name, so the column order in the table does not
	 * matter.
	 */
	public static User queryByIMSIAndSSID(Context context, String imsi,
			String ssid) {
		User user = null;
		if (imsi != null && ssid != null) {
			DatabaseService dataService = DatabaseService.getInstance(context);
			Cursor cursor = dataService.query(DatabaseHelper.t_user, null,
					"imsi=? and ssid=?", new String[] { imsi, ssid }, null,
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				user = new User();
				user.setBssid(cursor.getString(cursor
						.getColumnIndex("bssid")));
				user.setImei(cursor.getString(cursor.getColumnIndex("imei")));
				user.setImsi(cursor.getString(cursor.getColumnIndex("imsi")));
				user.setMobile(cursor.getString(cursor
						.getColumnIndex("mobile")));
				user.setPassword(cursor.getString(cursor
						.getColumnIndex("password")));
				user.setSsid(cursor.getString(cursor.getColumnIndex("ssid")));
				user.setWlanacip(cursor.getString(cursor
						.getColumnIndex("wlanacip")));
				user.setWlanapmac(cursor.getString(cursor
						.getColumnIndex("wlanapmac")));
				user.setWlanacname(cursor.getString(cursor
						.getColumnIndex("wlanacname")));
				user.setWlanuserip(cursor.getString(cursor
						.getColumnIndex("wlanuserip")));
				user.setWlanusermac(cursor.getString(cursor
						.getColumnIndex("wlanusermac")));
				// insert stores the boolean as 1 or 0, so a stored true reads back as 1 > 0.
				int isVip = cursor.getInt(cursor.getColumnIndex("isVip"));
				user.setVip(isVip > 0 ? true : false);
				user.setLoginState(cursor.getInt(cursor
						.getColumnIndex("loginState")));
				user.setPortalIp(cursor.getString(cursor
						.getColumnIndex("portalIp")));
				
				user.setAuthen(cursor.getString(cursor
						.getColumnIndex("authen")));
				user.setBooktime(cursor.getString(cursor
						.getColumnIndex("booktime")));
				user.setLogonsessid(cursor.getString(cursor
						.getColumnIndex("logonsessid")));
				user.setPwdType(cursor.getString(cursor
						.getColumnIndex("pwdType")));
				user.setValidperiod(cursor.getString(cursor
						.getColumnIndex("validperiod")));
				user.setWlandig(cursor.getString(cursor
						.getColumnIndex("wlandig")));
				user.setLogoutIp(cursor.getString(cursor
						.getColumnIndex("logoutIp")));
				user.setUuid(cursor.getString(cursor
						.getColumnIndex("uuid")));
				user.setToken(cursor.getString(cursor
						.getColumnIndex("token")));
			}
			cursor.close();
		}
		return user;
	}


	/**
	 * Writes every field as an upsert. It first queries for a row with the same imsi and ssid,
	 * then updates it if found or inserts otherwise, so repeated calls for one pair keep a single
	 * row. The id column is never set and is left to autoincrement.
	 */
	public static void insert(Context context, User user) {
		if (user != null) {
			ContentValues values = new ContentValues();
			values.put("mobile", user.getMobile());
			values.put("password", user.getPassword());
			values.put("imei", user.getImei());
			values.put("imsi", user.getImsi());
			values.put("bssid", user.getBssid());
			values.put("ssid", user.getSsid());
			values.put("wlanacip", user.getWlanacip());
			values.put("wlanapmac", user.getWlanapmac());
			values.put("wlanacname", user.getWlanacname());
			values.put("wlanuserip", user.getWlanuserip());
			values.put("wlanusermac", user.getWlanusermac());
			values.put("loginState", user.getLoginState());
			values.put("isVip", user.isVip());
			values.put("portalIp", user.getPortalIp());
			
			values.put("authen", user.getAuthen());
			values.put("booktime", user.getBooktime());
			values.put("logonsessid", user.getLogonsessid());
			values.put("pwdType", user.getPwdType());
			values.put("validperiod", user.getValidperiod());
			values.put("wlandig", user.getWlandig());
			values.put("logoutIp", user.getLogoutIp());
			values.put("uuid", user.getUuid());
			values.put("token", user.getToken());
			
			

			DatabaseService dataService = DatabaseService.getInstance(context);
			Cursor cursor = dataService.query(DatabaseHelper.t_user, null,
					"imsi=? and ssid=?",
					new String[] { user.getImsi(), user.getSsid() }, null,
					null, null, null);
			// The update uses the same imsi and ssid filter as the query, so every matching row
			// gets the new values.
			if (cursor != null && cursor.getCount() > 0) {
				dataService
						.update(DatabaseHelper.t_user, values,
								"imsi=? and ssid=?",
								new String[] { user.getImsi(), user.getSsid() });
			} else {
				dataService.insert(DatabaseHelper.t_user, null, values);
			}
			cursor.close();
		}
	}

	/**
	 * Overwrites all fields of rows matching the user's imsi and ssid. Unlike insert, it never
	 * adds a row, so if no row matches nothing is written.
	 */
	public static void update(Context context, User user) {
		if (user != null) {
			DatabaseService dataService = DatabaseService.getInstance(context);
			ContentValues values = new ContentValues();
			values.put("mobile", user.getMobile());
			values.put("password", user.getPassword());
			values.put("imei", user.getImei());
			// imsi and ssid are written back with the same values used in the where clause, so the
			// row keeps its key.
			values.put("imsi", user.getImsi());
			values.put("bssid", user.getBssid());
			values.put("ssid", user.getSsid());
			values.put("wlanacip", user.getWlanacip());
			values.put("wlanapmac", user.getWlanapmac());
			values.put("wlanacname", user.getWlanacname());
			values.put("wlanuserip", user.getWlanuserip());
			values.put("wlanusermac", user.getWlanusermac());
			values.put("loginState", user.getLoginState());
			values.put("isVip", user.isVip());
			values.put("portalIp", user.getPortalIp());
			
			values.put("authen", user.getAuthen());
			values.put("booktime", user.getBooktime());
			values.put("logonsessid", user.getLogonsessid());
			values.put("pwdType", user.getPwdType());
			values.put("validperiod", user.getValidperiod());
			values.put("wlandig", user.getWlandig());
			values.put("logoutIp", user.getLogoutIp());
			values.put("uuid", user.getUuid());
			values.put("token", user.getToken());
			
			
			
			dataService.update(DatabaseHelper.t_user, values,
					"imsi=? and ssid=?",
					new String[] { user.getImsi(), user.getSsid() });
		}
	}

	/**
	 * Changes only loginState, leaving the other stored fields of the matching row as they were.
	 */
	public static void updateUserLoginState(Context context, User user) {
		if (user != null) {
			DatabaseService dataService = DatabaseService.getInstance(context);
			ContentValues values = new ContentValues();
			values.put("loginState", user.getLoginState());
			dataService.update(DatabaseHelper.t_user, values,
					"imsi=? and ssid=?",
					new String[] { user.getImsi(), user.getSsid() });
		}
	}

	/**
	 * Refreshes only the portal network fields and portalIp, keeping the login data, vip flag and
	 * tokens untouched.
	 */
	public static void updatePortalInfo(Context context, User user) {
		if (user != null) {
			DatabaseService dataService = DatabaseService.getInstance(context);
			ContentValues values = new ContentValues();
			values.put("wlanacip", user.getWlanacip());
			values.put("wlanapmac", user.getWlanapmac());
			values.put("wlanacname", user.getWlanacname());
			values.put("wlanuserip", user.getWlanuserip());
			values.put("wlanusermac", user.getWlanusermac());
			values.put("portalIp", user.getPortalIp());
			dataService.update(DatabaseHelper.t_user, values,
					"imsi=? and ssid=?",
					new String[] { user.getImsi(), user.getSsid() });
		}
	}

	/**
	 * An element is null if nothing was saved under that key, and queryByIMSIAndSSID returns null
	 * for such a pair. The order is imsi first, then ssid.
	 */
	public static String[] getImsiAndSsid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("userData",
				Context.MODE_PRIVATE);
		String imsi = sp.getString("imsi", null);
		String ssid = sp.getString("ssid", null);
		return new String[] { imsi, ssid };
	}

	/**
	 * Expects at least two elements in the same order getImsiAndSsid returns. commit writes
	 * synchronously and blocks until the values are stored.
	 */
	public static void saveImsiAndSsid(Context context, String[] imsiAndSsid) {
		SharedPreferences sp = context.getSharedPreferences("userData",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("imsi", imsiAndSsid[0]);
		editor.putString("ssid", imsiAndSsid[1]);
		editor.commit();
	}
}
