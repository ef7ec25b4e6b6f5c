/*
 * Maps the one-table account record to and from SQLite. sql$createTable supplies the schema keyed
 * by name. transform2ContentValues writes the five public fields for an insert or update, and
 * restore rebuilds a bean from the current cursor row by column name. Both directions share the
 * column constants, so renaming one changes the schema, the writes and the reads together.
 */
package eltario.her.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.her.util.Tools;

public class AccountBean {
	// DB ---------------------------------------------------------------------
	public static final String TABLE = "account";
	// column
	public static final String USER_NAME = "name";
	public static final String PASSWORD = "password";
	public static final String AUTOLOGIN = "autoLogin";
	public static final String USER_ID = "userID";
	public static final String LAST_LOGIN_TIME = "lastLoginTime";
	// autoLogin
	public static final int LOGIN_MANUAL = 0;
	public static final int LOGIN_AUTO = 1;

	public String name;
	public String password;
	// 是否自动登录：0--不自动登录;1--自动登录
	public int autoLogin;
	public long userID;
	public String lastLoginTime;

	/**
	 * userID is declared LONG and autoLogin INTEGER. Because name is the primary key, a second row
	 * with the same name is rejected.
	 */
	public static final String sql$createTable() {
		return "create table if not exists " + TABLE + " (" + USER_NAME
				+ " TEXT PRIMARY KEY,"// primary
				+ PASSWORD + " TEXT," + USER_ID + " LONG," + LAST_LOGIN_TIME
				+ " TEXT," + AUTOLOGIN + " INTEGER);";
	}

	public ContentValues transform2ContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(USER_NAME, name);
		cv.put(PASSWORD, password);
		cv.put(AUTOLOGIN, autoLogin);
		cv.put(USER_ID, userID);
		cv.put(LAST_LOGIN_TIME, lastLoginTime);
		return cv;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must have moved it onto a row
	 * first.
	 */
	public static AccountBean restore(Cursor cursor) {
		AccountBean bean = new AccountBean();
		bean.name = cursor.getString(cursor.getColumnIndex(USER_NAME));
		bean.password = cursor.getString(cursor.getColumnIndex(PASSWORD));
		bean.autoLogin = cursor.getInt(cursor.getColumnIndex(AUTOLOGIN));
		bean.userID = cursor.getLong(cursor.getColumnIndex(USER_ID));
		bean.lastLoginTime = cursor.getString(cursor
				.getColumnIndex(LAST_LOGIN_TIME));
		return bean;
	}

	public static String sql$selectAll() {
		return "select * from " + TABLE;
	}

	@Override
	public String toString() {
		// The password field is left out of this text.
		return "name[" + name + "]autoLogin["
				+ autoLogin + "]userID[" + userID + "]" + getLastLoginTime();
	}

	/**
	 * Formats System.currentTimeMillis() through Tools.formateTime, keeps only the text before its
	 * first space and appends that to a fixed prefix.
	 */
	public String getLastLoginTime() {
		String line = "本次登录：";
		String tmpTime = Tools.formateTime(System.currentTimeMillis());
		int idx = tmpTime.indexOf(" ");
		tmpTime = tmpTime.substring(0, idx);
		line += tmpTime;
		return line;
	}
}
