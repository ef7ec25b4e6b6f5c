/*
 * Maps one row of the SQLite table shoppingcart to a plain object and back. The string constants
 * name the columns, and sql$createTable builds the schema with p_id as primary key.
 * createShoppingcartBean fills a new entry and stamps its add time, and transform2ContentValues
 * turns an entry into column/value pairs for insert or update. restore rebuilds an entry from a
 * Cursor row, and key lookups pair getSelectionLineByPrimaryKey with the product id as the bound
 * argument.
 */
package eltario.her.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.her.util.Tools;

public class ShoppingcartBean {

	public static final String TABLE = "shoppingcart";

	public static final String GOODS_NAME = "goods_name";
	public static final String PRICE = "goods_price";
	public static final String MART_PRICE = "mart_price";
	public static final String PRODUCT_DESC = "desc";
	public static final String AMOUNT = "amount";
	public static final String GOODS_ID = "g_id";
	public static final String GOODS_SIZE = "goods_size";
	public static final String GOODS_COLOR = "goods_color";
	public static final String PRODUCT_ID = "p_id"; // url产品ID
	public static final String GOODS_ICONURL = "goods_thumb";
	public static final String LOG_TIME = "logTime";

	public String goodsName;
	public double price;
	public double mart_price;
	public String product_desc;
	public int amount;
	public String goods_id;
	public String goods_size;
	public String goods_color;
	public String product_id; // url产品ID
	public String goodsIconUrl;
	public long logTime;

	/**
	 * IF NOT EXISTS makes this do nothing against a database that already has the table. SQLite
	 * gives the DOUBLE columns real affinity and the LONG column numeric affinity, so prices read
	 * back as doubles and logTime as an integer.
	 */
	public static final String sql$createTable() {
		return "create table if not exists " + TABLE + " (" + PRODUCT_ID
				+ " TEXT PRIMARY KEY," + GOODS_ID + " TEXT," + GOODS_NAME
				+ " TEXT," + PRICE + " DOUBLE," + MART_PRICE + " DOUBLE,"
				+ PRODUCT_DESC + " TEXT," + AMOUNT + " INTEGER,"
				+ GOODS_ICONURL + " TEXT," + GOODS_SIZE + " TEXT,"
				+ GOODS_COLOR + " TEXT," + LOG_TIME + " LONG" + ");";
	}

	/**
	 * The ? is filled from a separate selection-argument array, so the product id is bound rather
	 * than pasted into the SQL text.
	 */
	public static String getSelectionLineByPrimaryKey() {
		return (PRODUCT_ID + "=?");
	}

	/**
	 * Builds a full raw query with the value inlined in single quotes, and each quote inside the
	 * value is doubled: with GOODS_NAME and O'Neil the result ends in goods_name='O''Neil'.
	 * selectionString is inserted as is, so it must be a column name.
	 */
	public static String sql$selectAllBy(String selectionString,
			String selectionArg) {
		// 转义单引号，避免值破坏SQL语句
		return "select * from " + TABLE + " where " + selectionString
				+ "=" + "'"
				+ (selectionArg == null ? null : selectionArg.replace("'", "''"))
				+ "'";
	}

	/**
	 * Reads each column by name, so the cursor's column order doesn't matter. The cursor must
	 * already be moved onto a row and must include every column read here.
	 */
	public static ShoppingcartBean restore(Cursor cursor) {
		ShoppingcartBean bean = new ShoppingcartBean();

		bean.goodsName = cursor.getString(cursor.getColumnIndex(GOODS_NAME));
		bean.price = cursor.getDouble(cursor.getColumnIndex(PRICE));
		bean.mart_price = cursor.getDouble(cursor.getColumnIndex(MART_PRICE));
		bean.product_desc = cursor.getString(cursor
				.getColumnIndex(PRODUCT_DESC));
		bean.amount = cursor.getInt(cursor.getColumnIndex(AMOUNT));
		bean.goods_id = cursor.getString(cursor.getColumnIndex(GOODS_ID));
		bean.product_id = cursor.getString(cursor.getColumnIndex(PRODUCT_ID));
		bean.goods_size = cursor.getString(cursor.getColumnIndex(GOODS_SIZE));
		bean.goods_color = cursor.getString(cursor.getColumnIndex(GOODS_COLOR));
		bean.goodsIconUrl = cursor.getString(cursor
				.getColumnIndex(GOODS_ICONURL));
		bean.logTime = cursor.getLong(cursor.getColumnIndex(LOG_TIME));

		return bean;
	}

	/**
	 * Starts a new cart entry: logTime gets the current wall-clock time in milliseconds, and
	 * product_desc is left null.
	 */
	public static ShoppingcartBean createShoppingcartBean(String gId,
			String pId, String name, double price, double mart_price,
			int amount, String goods_size, String goods_color,
			String goodsIconUrl) {
		ShoppingcartBean bean = new ShoppingcartBean();
		bean.goodsName = name; // 产品名
		bean.price = price; // 单价
		bean.mart_price = mart_price;
		bean.goodsIconUrl = goodsIconUrl;
		bean.goods_color = goods_color;
		bean.goods_size = goods_size;
		bean.goods_id = gId; // 系统id
		bean.product_id = pId; // url 解析id
		bean.amount = amount; // 购物车数量
		bean.logTime = System.currentTimeMillis(); // 添加时间
		return bean;
	}

	/**
	 * Key names match the schema columns, so the result can be passed straight to an insert or
	 * update on the shoppingcart table.
	 */
	public ContentValues transform2ContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(GOODS_NAME, goodsName);
		cv.put(PRICE, price);
		cv.put(MART_PRICE, mart_price);
		cv.put(GOODS_COLOR, goods_color);
		cv.put(GOODS_SIZE, goods_size);
		cv.put(AMOUNT, amount);
		cv.put(GOODS_ID, goods_id);
		cv.put(PRODUCT_ID, product_id);
		cv.put(GOODS_ICONURL, goodsIconUrl);
		cv.put(LOG_TIME, logTime);
		return cv;
	}

	@Override
	public String toString() {
		return "pID[" + goods_id + "]goodsName[" + goodsName + "]price["
				+ price + "]amount[" + amount + "]goodsIconUrl[" + goodsIconUrl
				+ "]logTime[" + Tools.formateTime(logTime) + "]";
	}
}
