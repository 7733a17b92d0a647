/*
 * Creates and upgrades the local SQLite database, which holds one table of per-user login and
 * portal fields. A fresh install gets the full table in onCreate. A version 1 database gets only
 * the uuid and token columns added in onUpgrade, so both paths end with the same columns.
 */
package cn.velrovex.qjgougou.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velrovex.qjgougou.common.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String dbName = "qijizhihui.db";
	/**
	 * Raising this makes SQLite call onUpgrade with the stored and new versions, and onUpgrade
	 * only handles an old version of 1.
	 */
	private static final int dbVersion = 2;
	public final static String t_user = "t_user";

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DatabaseHelper(Context context) {
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + t_user
				+ "(id integer primary key autoincrement,"
				+ "mobile text,password text,imsi text,imei text,"
				+ "ssid text,bssid text,wlanuserip text,wlanusermac text,"
				+ "wlanacip text,wlanacname text,wlanapmac text,"
				+ "isVip integer,loginState integer,portalIp text,"
				+ "logonsessid text,pwdType text,authen text,booktime text,"
				+ "validperiod text,wlandig text,logoutIp text,uuid text,token text" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.i("Database", "onUpgrade");
		if (oldVersion == 1) {
			LogUtils.i("Database", "updata");
			LogUtils.writeLogText("database: updata");
			// SQLite adds only one column per ALTER TABLE statement
			db.execSQL("alter table " + t_user + " add uuid text;");
			db.execSQL("alter table " + t_user + " add token text;");
		}
	}

}
