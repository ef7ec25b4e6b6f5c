/*
 * Stores one favourited goods item per user in the collection table, reusing the goods fields
 * inherited from GoodsBean and adding a logTime that orders favourites. The user is held in the
 * static user_id, not per instance. createCollectionBean and restore overwrite it, and
 * transform2ContentValues and getSelectionLineByPrimaryKey read it. A write or delete therefore
 * applies to whichever user was set last. Rows are keyed by user_id and g_id together.
 */
package eltario.her.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.her.bean.GoodsBean;
import eltario.her.util.Tools;

public class CollectionBean extends GoodsBean {
	// DB ---------------------------------------------------------------------
	public static final String TABLE = "collection";
	// column
	public static final String USER_ID = "user_id";
	public static final String GOODS_ID = "g_id";// primary
	public static final String GOODS_NAME = "goods_name";
	public static final String PRICE = "goods_price";
	public static final String GOODS_ICONURL = "goods_thumb";
	public static final String LOG_TIME = "logTime";
	public static final String GOODS_COLOR = "goods_color";
	public static final String GOODS_SIZE = "goods_size";

	/**
	 * Milliseconds set at creation; DBHelper orders a user's favourites by this value, descending.
	 */
	public long logTime;

	/**
	 * Shared by every instance, so restoring any row replaces the value used by the next insert or
	 * delete.
	 */
	public static long user_id;

	// SQL ----------------------------------------------------------------

	/**
	 * 相关SQL语句 <br>
	 */

	/**
	 * 创建表 <br>
	 */
	public static String sql$createTable() {
		return "create table if not exists " + TABLE + " (" + GOODS_ID
				+ " TEXT," + // primary
				USER_ID + " LONG," + // primary
				GOODS_NAME + " TEXT," + PRICE + " DOUBLE," + GOODS_COLOR
				+ " TEXT," + GOODS_SIZE + " TEXT," + GOODS_ICONURL + " TEXT,"
				+ LOG_TIME + " LONG," + "PRIMARY KEY (" + USER_ID + ","
				+ GOODS_ID + ")" + ");";
	}

	/**
	 * Single quotes in primaryValue are doubled, so a'b becomes 'a''b', and a null primaryValue
	 * becomes the quoted text 'null'. idValue is appended unquoted and unescaped, so it must
	 * already be a numeric string.
	 */
	public static String sql$selectAllBy(String primaryKey,
			String primaryValue, String userIdColumn, String idValue) {
		// 转义单引号，避免拼接SQL时被注入
		String safeValue = primaryValue == null ? null : primaryValue.replace(
				"'", "''");
		return "select * from " + TABLE + " where " + primaryKey + "='"
				+ safeValue + "' and " + userIdColumn + "=" + idValue;
	}

	public static CollectionBean createCollectionBean(String gID, String name,
			double price, String iconUrl, long id, String color, String size) {
		CollectionBean bean = new CollectionBean();
		// String.valueOf turns a null gID into the text "null".
		bean.goods_id = String.valueOf(gID);
		bean.name = name;
		bean.price = price;
		bean.imgPath = iconUrl;
		bean.color = color;
		bean.size = size;
		// Stamping the current time lets a re-added favourite sort to the top once DBHelper copies
		// this time onto the stored row.
		bean.logTime = System.currentTimeMillis();
		user_id = id;
		return bean;
	}

	public static CollectionBean restore(Cursor cursor) {
		CollectionBean bean = new CollectionBean();
		bean.name = cursor.getString(cursor.getColumnIndex(GOODS_NAME));
		bean.price = cursor.getDouble(cursor.getColumnIndex(PRICE));
		bean.goods_id = cursor.getString(cursor.getColumnIndex(GOODS_ID));
		bean.imgPath = cursor.getString(cursor.getColumnIndex(GOODS_ICONURL));
		bean.logTime = cursor.getLong(cursor.getColumnIndex(LOG_TIME));
		bean.color = cursor.getString(cursor.getColumnIndex(GOODS_COLOR));
		bean.size = cursor.getString(cursor.getColumnIndex(GOODS_SIZE));
		// Sets the shared static user_id as a side effect of reading the row.
		user_id = cursor.getLong(cursor.getColumnIndex(USER_ID));
		return bean;
	}

	@Override
	public String toString() {
		return "gID[" + goods_id + "]name[" + name + "]price[" + price
				+ "]iconUrl[" + imgPath + "]logTime["
				+ Tools.formateTime(logTime) + "]";
	}

	public ContentValues transform2ContentValues() {
		// convert all info to ContentValues
		ContentValues cv = new ContentValues();
		cv.put(GOODS_NAME, name);
		cv.put(PRICE, price);
		cv.put(GOODS_ID, goods_id);
		cv.put(GOODS_ICONURL, imgPath);
		cv.put(LOG_TIME, logTime);
		cv.put(USER_ID, user_id);
		cv.put(GOODS_COLOR, color);
		cv.put(GOODS_SIZE, size);
		return cv;
	}

	public static String getSelectionLineByPrimaryKey() {
		// Embeds the static user_id as a quoted literal and leaves g_id as the only placeholder,
		// for example user_id='7' and g_id=?.
		return USER_ID + "=" + "'" + user_id + "'"// primary
				+ " and " + GOODS_ID + "=?";// primary
	}
}
