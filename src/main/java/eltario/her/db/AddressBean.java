/*
 * Holds one delivery address per row in the address table and converts it between bean fields,
 * ContentValues and cursor rows. Rows are keyed by the pair logTime and user_id. logTime is
 * therefore both the row's identity and the sort key DBHelper uses to list the newest address
 * first. sql$selectAllBy and getSelectionLineByPrimaryKey build the where clauses that DBHelper
 * passes to rawQuery and delete.
 */
package eltario.her.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.her.util.Tools;

public class AddressBean {
	// DB ---------------------------------------------------------------------
	public static final String TABLE = "address";
	// column
	public static final String USER_ID = "user_id";
	public static final String LOG_TIME = "logTime";
	public static final String NAME = "name";
	public static final String PROVINCE = "province";
	public static final String TEL = "tel";
	public static final String CITY = "city";
	public static final String REGION = "region";
	public static final String ADDRESS = "address";
	public static final String ZIPCODE = "zipcode";

	// SQL ----------------------------------------------------------------
	// primary key
	public long logTime;
	public String name, province, tel, city, region, address, zipcode;
	public long user_id;

	/**
	 * 相关SQL语句 <br>
	 */

	/**
	 * 创建表 <br>
	 */
	public static final String sql$createTable() {
		// user_id has TEXT affinity here although the bean holds a long, so SQLite stores the
		// number as its decimal text.
		return "create table if not exists " + TABLE + " (" + LOG_TIME
				+ " LONG," + // primary
				USER_ID + " TEXT," + // primary
				NAME + " TEXT," + PROVINCE + " TEXT," + CITY + " TEXT,"
				+ REGION + " TEXT," + ADDRESS + " TEXT," + TEL + " TEXT,"
				+ ZIPCODE + " TEXT," + "PRIMARY KEY (" + LOG_TIME + ","
				+ USER_ID + ")" + ");";
	}

	public ContentValues transform2ContentValues() {
		// convert all info to ContentValues
		ContentValues cv = new ContentValues();
		cv.put(LOG_TIME, logTime);
		cv.put(NAME, name);
		cv.put(TEL, tel);
		cv.put(PROVINCE, province);
		cv.put(CITY, city);
		cv.put(REGION, region);
		cv.put(ADDRESS, address);
		cv.put(ZIPCODE, zipcode);
		cv.put(USER_ID, user_id);
		return cv;
	}

	/**
	 * Both values go into the SQL as bare numbers. For example, ("logTime", 12345, "user_id", 7)
	 * yields "select * from address where logTime=12345 and user_id=7".
	 */
	public static String sql$selectAllBy(String primaryKey,
			long primaryValueLong, String userIdColumn, long idValue) {
		return "select * from " + TABLE + " where " + primaryKey + "="
				+ String.valueOf(primaryValueLong) + " and " + userIdColumn + "="
				+ String.valueOf(idValue);
	}

	public static AddressBean restore(Cursor cursor) {
		// 实例化对象，即获得到了收货地址信息
		AddressBean bean = new AddressBean();
		bean.logTime = cursor.getLong(cursor.getColumnIndex(LOG_TIME));
		bean.name = cursor.getString(cursor.getColumnIndex(NAME));
		bean.tel = cursor.getString(cursor.getColumnIndex(TEL));
		bean.province = cursor.getString(cursor.getColumnIndex(PROVINCE));
		bean.city = cursor.getString(cursor.getColumnIndex(CITY));
		bean.region = cursor.getString(cursor.getColumnIndex(REGION));
		bean.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
		// user_id is read back as text and parsed, so a null or non-numeric value throws
		// NumberFormatException.
		bean.user_id = Long.parseLong(cursor.getString(cursor
				.getColumnIndex(USER_ID)));
		bean.zipcode = cursor.getString(cursor.getColumnIndex(ZIPCODE));
		return bean;
	}

	public static String getSelectionLineByPrimaryKey() {
		// Filters on logTime alone, with the value bound as the single selection argument.
		return LOG_TIME + "=?";
	}

	@Override
	public String toString() {
		return "name[" + name + "]tel[" + tel + "]province[" + province
				+ "]city[" + city + "]address[" + address + "]logTime["
				+ Tools.formateTime(logTime) + "]";
	}
}
