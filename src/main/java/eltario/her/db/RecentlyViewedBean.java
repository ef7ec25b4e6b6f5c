/*
 * Stores the goods a user has viewed in the recentlyviewed table, keyed by user_id and g_id, with
 * viewTime ordering the history. As with favourites, the user id lives in the static user_id.
 * createRecentlyViewedBean sets it, and transform2ContentValues and getSelectionLineByPrimaryKey
 * read it, so each insert or delete uses the user of the last bean created. Both sql$selectAllBy
 * overloads sort by view_time descending; DBHelper relies on this to find the oldest entry at the
 * end of the cursor.
 */
package eltario.her.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.her.bean.GoodsBean;
import eltario.her.util.Tools;

public class RecentlyViewedBean extends GoodsBean {
	// DB ---------------------------------------------------------------------
	public static final String TABLE = "recentlyviewed";
	// column
	public static final String USER_ID = "user_id";
	public static final String GOODS_ID = "g_id";// primary
	public static final String GOODS_NAME = "goods_name";
	public static final String GOODS_PRICE = "goods_price";
	public static final String GOODS_ICONURL = "goods_thumb";
	public static final String VIEW_TIME = "view_time";

	public long line;
	/**
	 * Milliseconds of the latest view; DBHelper overwrites it on an existing row instead of adding
	 * a duplicate.
	 */
	public long viewTime;

	/**
	 * Shared by all instances; restore does not set it.
	 */
	public static long user_id;

	// SQL ----------------------------------------------------------------
	public static String sql$createTable() {
		return "create table if not exists " + TABLE + " (" + GOODS_ID
				+ " TEXT," + // primary
				USER_ID + " LONG," + // primary
				GOODS_NAME + " TEXT," + GOODS_PRICE + " DOUBLE,"
				+ GOODS_ICONURL + " TEXT," + VIEW_TIME + " LONG," + "PRIMARY KEY ("
				+ USER_ID + "," + GOODS_ID + ")" + ");";
	}

	/**
	 * Single quotes in primaryValue are doubled before quoting, so a'b becomes 'a''b'. idValue
	 * goes in unchanged, so it must be numeric.
	 */
	public static String sql$selectAllBy(String primaryKey,
			String primaryValue, String userIdColumn, String idValue) {
		// 转义单引号，避免拼接SQL时被注入
		String safeValue = primaryValue == null ? null : primaryValue.replace(
				"'", "''");
		return "select * from " + TABLE + " where " + primaryKey + "='"
				+ safeValue + "' and " + userIdColumn + "=" + idValue
				+ " order by " + RecentlyViewedBean.VIEW_TIME + " "
				+ DBHelper.DESC;
	}

	/**
	 * Lists every view for one user, newest first; DBHelper counts this result to cap the history
	 * at ten rows.
	 */
	public static String sql$selectAllBy(String userIdColumn, String idValue) {
		return "select * from " + TABLE + " where " + userIdColumn + "="
				+ idValue + " order by " + RecentlyViewedBean.VIEW_TIME + " "
				+ DBHelper.DESC;
	}

	public static RecentlyViewedBean createRecentlyViewedBean(String gID,
			String name, double price, String iconUrl, long id) {
		RecentlyViewedBean bean = new RecentlyViewedBean();
		bean.goods_id = String.valueOf(gID);
		bean.name = name;
		bean.price = price;
		bean.imgPath = iconUrl;
		// Stamps the view with the current time, which puts it first in the descending order.
		bean.viewTime = System.currentTimeMillis();
		user_id = id;
		return bean;
	}

	/**
	 * Reads the five goods and time columns and leaves the static user_id untouched.
	 */
	public static RecentlyViewedBean restore(Cursor cursor) {
		RecentlyViewedBean bean = new RecentlyViewedBean();
		bean.name = cursor
				.getString(cursor.getColumnIndex(RecentlyViewedBean.GOODS_NAME));
		bean.price = cursor.getDouble(cursor
				.getColumnIndex(RecentlyViewedBean.GOODS_PRICE));
		bean.goods_id = cursor.getString(cursor
				.getColumnIndex(RecentlyViewedBean.GOODS_ID));
		bean.imgPath = cursor.getString(cursor
				.getColumnIndex(RecentlyViewedBean.GOODS_ICONURL));
		bean.viewTime = cursor.getLong(cursor
				.getColumnIndex(RecentlyViewedBean.VIEW_TIME));
		return bean;
	}

	@Override
	public String toString() {
		return "gID[" + goods_id + "]name[" + name + "]price[" + price
				+ "]iconUrl[" + imgPath + "]logTime["
				+ Tools.formateTime(viewTime) + "]";
	}

	public ContentValues transform2ContentValues() {
		// convert all info to ContentValues
		ContentValues cv = new ContentValues();
		cv.put(GOODS_NAME, name);
		cv.put(GOODS_PRICE, price);
		cv.put(RecentlyViewedBean.GOODS_ID, goods_id);
		cv.put(RecentlyViewedBean.GOODS_ICONURL, imgPath);
		cv.put(RecentlyViewedBean.VIEW_TIME, viewTime);
		cv.put(RecentlyViewedBean.USER_ID, user_id);
		return cv;
	}

	public static String getSelectionLineByPrimaryKey() {
		// For a stored id of 7 this yields user_id='7'  and g_id=?, with g_id bound by the caller.
		return USER_ID + "=" + "'" + user_id + "' "// primary
				+ " and " + GOODS_ID + "=?";// primary
	}

	public static String getSelectionLineByUserId() {
		// The user id is bound as the only argument, so the delete removes all of one user's rows
		// regardless of the static user_id.
		return USER_ID + "=?";
	}
}
