/*
 * Hands out one DatabaseService tied to the application context. It passes query, insert and
 * update to the SQLite database of utils.DatabaseHelper: reads use the readable database and
 * writes the writable one.
 */
package cn.velrovex.qjgougou.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.velrovex.qjgougou.utils.DatabaseHelper;

/**
 * One shared access point to the app's local database (utils.DatabaseHelper).
 */
public class DatabaseService {
	private static DatabaseService instance = null;
	private final Context context;
	private final DatabaseHelper helper;

	private DatabaseService(Context context) {
		this.context = context;
		helper = new DatabaseHelper(context);
	}

	/**
	 * One instance per application context.
	 */
	public static synchronized DatabaseService getInstance(Context context) {
		// Any Context is reduced to its application context, so all screens share one instance and
		// it holds no activity.
		Context appContext = context.getApplicationContext();
		// A different application context replaces the instance and its DatabaseHelper.
		if (instance == null || instance.context != appContext) {
			instance = new DatabaseService(appContext);
		}
		return instance;
	}

	/**
	 * Arguments go straight to SQLiteDatabase.query, and the caller owns the returned Cursor and
	 * must close it.
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return helper.getReadableDatabase().query(table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Returns the new row id, or -1 if the insert failed, as SQLiteDatabase.insert does.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return helper.getWritableDatabase().insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		// Returns the number of rows changed.
		return helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
	}
}
