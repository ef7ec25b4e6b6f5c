/*
 * Owns the her.db SQLite file and performs all reads and writes for the cart, favourites, account,
 * address and recently viewed tables. Each instance is bound to one tableName, which receives
 * every insert, update, delete and clear; the query helpers name their table explicitly. Callers
 * must therefore build it with the table they intend to change. openWritableDatabase or
 * openReadableDatabase must run before other methods, because they set the sqlDb every operation
 * uses, and close releases it. The add methods first query for an existing row, then either insert
 * the bean or update that row.
 */
package eltario.her.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Vector;

public class DBHelper extends SQLiteOpenHelper {
	// DB ---------------------------------------------------------------------
	/**
	 * 数据库
	 */
	public static final String DB_SHOPPINGCART = "her.db";
	public static final int DB_VERSION = 1;
	/**
	 * The null column hack
	 */
	public static final String DB_NULL_COLUMN = "NULL_COLUMN";
	public static final String ASC = "ASC";
	public static final String DESC = "DESC";

	/**
	 * 货品ID
	 */
	public static final String GOODS_ID = "g_id";
	/**
	 * 货品名称
	 */
	public static final String GOODS_NAME = "goods_name";
	/**
	 * 货品价格
	 */
	public static final String GOODS_PRICE = "goods_price";
	/**
	 * 货品图片
	 */
	public static final String GOODS_ICONURL = "goods_thumb";
	/**
	 * 产品ID
	 */
	public static final String PRODUCT_ID = "p_id";
	/**
	 * 产品属性
	 */
	public static final String PRODUCT_DESC = "desc";
	/**
	 * 产品数量
	 */
	public static final String PRODUCT_AMOUNT = "amount";

	/**
	 * Target of insertItem, every update and delete method, clearAllRecord and dropTable.
	 */
	private String tableName;

	// ------------------------------------------------------------------------

	private SQLiteDatabase sqlDb;

	public DBHelper(Context context, String tableName) {
		super(context, DB_SHOPPINGCART, null, DB_VERSION);
		this.tableName = tableName;
		// On first use the file does not exist yet. Opening it writable makes SQLiteOpenHelper run
		// onCreate, which builds all five tables, and the connection is then closed at once.
		File dbFile = context.getDatabasePath(DB_SHOPPINGCART);
		if (!dbFile.exists()) {
			openWritableDatabase();
			close();
		}
	}

	/*
	 * 创建数据表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement uses "create table if not exists", so rerunning onCreate on an existing
		// file leaves present tables and their rows untouched.
		String sql = ShoppingcartBean.sql$createTable();
		db.execSQL(sql);
		sql = CollectionBean.sql$createTable();
		db.execSQL(sql);
		sql = AccountBean.sql$createTable();
		db.execSQL(sql);
		sql = AddressBean.sql$createTable();
		db.execSQL(sql);
		sql = RecentlyViewedBean.sql$createTable();
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table and rebuilds it through onCreate, so all stored rows are lost on a
		// version change.
		String tableName = ShoppingcartBean.TABLE;
		String sql = "drop table if exists " + tableName;
		db.execSQL(sql);

		tableName = CollectionBean.TABLE;
		sql = "drop table if exists " + tableName;
		db.execSQL(sql);

		tableName = AccountBean.TABLE;
		sql = "drop table if exists " + tableName;
		db.execSQL(sql);

		tableName = AddressBean.TABLE;
		sql = "drop table if exists " + tableName;
		db.execSQL(sql);

		tableName = RecentlyViewedBean.TABLE;
		sql = "drop table if exists " + tableName;
		db.execSQL(sql);
		onCreate(db);
	}

	/*
	 * 打开可写数据库
	 */
	public void openWritableDatabase() {
		// Closing first releases any earlier handle, so only one sqlDb is held at a time.
		close();
		sqlDb = getWritableDatabase();
	}

	/*
	 * 打开可读数据库
	 */
	public void openReadableDatabase() {
		close();
		sqlDb = getReadableDatabase();
	}

	/**
	 * Merges by product id. An existing row takes the new logTime and the summed amount, so a
	 * stored amount of 2 plus an added 3 gives 5. An unseen product is inserted as it is.
	 */
	public void addShoppingcart(ShoppingcartBean bean) {
		ShoppingcartBean queryBean = queryShoppingcart(bean.product_id);
		if (queryBean == null) {
			insertItem(bean.transform2ContentValues());
		} else {
			// 更改购物车货品的logTime
			queryBean.logTime = bean.logTime;
			queryBean.amount += bean.amount;
			upgradeShoppingcartBean(queryBean);
		}
	}

	/**
	 * Returns only the first matching row, or null when none match.
	 */
	private ShoppingcartBean queryShoppingcart(String pId) {
		ShoppingcartBean bean = null;
		String line = ShoppingcartBean.sql$selectAllBy(PRODUCT_ID, pId);
		Cursor cursor = sqlDb.rawQuery(line, null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToNext()) {
			bean = ShoppingcartBean.restore(cursor);
		}
		cursor.close();
		return bean;
	}

	// 更新购物车记录
	public int upgradeShoppingcartBean(ShoppingcartBean bean) {
		ContentValues cv = bean.transform2ContentValues();
		String whereClause = PRODUCT_ID + "=?";
		String[] whereArgs = { String.valueOf(bean.product_id) };
		// Returns the number of rows changed, which is 0 when no row has that product id.
		return sqlDb.update(tableName, cv, whereClause, whereArgs);
	}

	public int deleteShoppingcartBean(ShoppingcartBean bean) {
		String[] whereArgs = { String.valueOf(bean.product_id) };
		String whereClause = ShoppingcartBean.getSelectionLineByPrimaryKey();

		return sqlDb.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Matches an address by its logTime and user id. If it already exists, the passed bean is
	 * stamped with the current time and written over the old row. That makes it the first entry in
	 * the newest-first lists, and the caller's bean is modified in the process.
	 */
	public void addAddressBean(AddressBean bean, long u_id) {
		AddressBean queryBean = queryAddressBean(bean.logTime, u_id);
		if (queryBean == null) {
			insertItem(bean.transform2ContentValues());
		}
		// 当queryBean不为空时，将这条数据作为当前修改的数据，并移到最前面
		else {
			long oldLogTime = queryBean.logTime;
			bean.logTime = System.currentTimeMillis();
			upgradeAddressBean(bean, oldLogTime, u_id);
		}
	}

	private AddressBean queryAddressBean(long logTime, long u_id) {
		AddressBean bean = null;
		String line = AddressBean.sql$selectAllBy(AddressBean.LOG_TIME,
				logTime, AddressBean.USER_ID, u_id);
		Cursor cursor = sqlDb.rawQuery(line, null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToNext()) {
			bean = AddressBean.restore(cursor);
		}
		cursor.close();
		return bean;
	}

	// 更新地址数据
	public int upgradeAddressBean(AddressBean bean, long oldPrimaryKey,
			long u_id) {
		ContentValues cv = bean.transform2ContentValues();
		// The user id is spliced into the clause while the old logTime is bound, which lets the
		// update move the row to its new primary key.
		String whereClause = AddressBean.USER_ID + "=" + u_id + " and "
				+ AddressBean.LOG_TIME + "=?";
		String[] whereArgs = { String.valueOf(oldPrimaryKey) };
		return sqlDb.update(tableName, cv, whereClause, whereArgs);
	}

	public Vector<AddressBean> getAllAddressBeans(String u_id) {
		Vector<AddressBean> beans = new Vector<AddressBean>();
		// Returns addresses newest first, because the list is ordered by logTime descending.
		Cursor cursor = getCollection$AddressList(AddressBean.TABLE,
				AddressBean.LOG_TIME, DESC, u_id);
		AddressBean bean = null;
		while (cursor.moveToNext()) {
			bean = AddressBean.restore(cursor);
			beans.add(bean);
		}
		cursor.close();
		return beans;
	}

	/**
	 * 获取最新的用户地址<br>
	 * 
	 * @param u_id
	 * @return 返回一个最新使用的地址
	 */
	public AddressBean getNewsAddressBean(String u_id) {
		Cursor cursor = getCollection$AddressList(AddressBean.TABLE,
				AddressBean.LOG_TIME, DESC, u_id);
		AddressBean bean = null;
		// On an empty result moveToFirst fails and reading the row throws. The catch leaves bean
		// null, so a null result means the user has no address.
		try {
			cursor.moveToFirst();
			bean = AddressBean.restore(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return bean;
	}

	/**
	 * 返回某用户的、按指定字段排序的数据列表 <br>
	 * 
	 * @param table
	 *            表名
	 * @param column
	 *            排序字段
	 * @param sort
	 *            排序方式
	 * @param user_id
	 *            ：用户id
	 */
	public Cursor getCollection$AddressList(String table, String column,
			String sort, String user_id) {
		// Every table passed here needs a column named user_id; the address, collection and
		// recently viewed tables all use that name, which is why their lists share this query. The
		// user id is inserted unquoted, so it must be a numeric string.
		String line = "select * from " + table + " where "
				+ AddressBean.USER_ID + "=" + user_id + " order by " + column
				+ " " + sort;
		return sqlDb.rawQuery(line, null);
	}

	// 删除地址
	public int deleteAddressBean(AddressBean bean) {
		String[] whereArgs = { String.valueOf(bean.logTime) };
		String whereClause = AddressBean.getSelectionLineByPrimaryKey();
		return sqlDb.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Returns 1 when a new row was inserted and 0 when an existing row only had its viewTime
	 * refreshed. The lookup may also evict the user's oldest row before the insert.
	 */
	public int addRecentlyViewed(RecentlyViewedBean bean, long user_id) {
		RecentlyViewedBean queryBean = queryRcentlyViewed(bean.goods_id,
				String.valueOf(user_id));
		if (queryBean == null) {
			insertItem(bean.transform2ContentValues());
			return 1;
		} else {
			// 仅仅需要更新viewTime
			queryBean.viewTime = bean.viewTime;
			upgradeRecentlyViewedBean(queryBean, String.valueOf(user_id));
			return 0;
		}
	}

	// 更新最近浏览记录
	private int upgradeRecentlyViewedBean(RecentlyViewedBean bean,
			String user_id) {
		ContentValues cv = bean.transform2ContentValues();
		// Follows the collection update: the user id is spliced into the clause and g_id is bound.
		String whereClause = RecentlyViewedBean.USER_ID + "=" + user_id
				+ " and " + RecentlyViewedBean.GOODS_ID + "=?";
		String[] whereArgs = { String.valueOf(bean.goods_id) };
		return sqlDb.update(tableName, cv, whereClause, whereArgs);
	}

	/**
	 * 按照gID查询 <br>
	 * 不存在时，若该用户的记录已达10条，则删除最早的一条
	 * 
	 * @return 已经存在时返回该记录，不存在时返回null
	 */
	private RecentlyViewedBean queryRcentlyViewed(String gID, String user_id) {
		RecentlyViewedBean bean = null;
		RecentlyViewedBean found = null;
		String line = RecentlyViewedBean.sql$selectAllBy(
				RecentlyViewedBean.GOODS_ID, gID, RecentlyViewedBean.USER_ID,
				user_id);
		Cursor cursor = sqlDb.rawQuery(line, null);
		int count = cursor.getCount();
		// When the item exists, the loop leaves found holding the last matching row; the composite
		// key allows at most one.
		if (count > 0) {
			while (cursor.moveToNext()) {
				found = RecentlyViewedBean.restore(cursor);
			}
			cursor.close();
			return found;
		} else {
			// The per-user query is ordered by view_time descending, so moveToLast reaches the
			// oldest view. With ten rows stored, viewing a new item deletes the oldest, and the
			// insert that follows keeps the count at ten.
			line = RecentlyViewedBean.sql$selectAllBy(
					RecentlyViewedBean.USER_ID, user_id);
			cursor.close();
			cursor = sqlDb.rawQuery(line, null);
			count = cursor.getCount();
			// 按浏览时间降序排列，最后一条为最早浏览的记录
			if (count >= 10 && cursor.moveToLast()) {
				found = RecentlyViewedBean.restore(cursor);
				// The delete clause takes its user from RecentlyViewedBean's static user_id, not
				// from this method's user_id argument.
				deleteRecentlyViewedBean(found);
			}
		}
		cursor.close();
		// Only the found branch returns a bean; this path returns null, so addRecentlyViewed
		// inserts.
		return bean;
	}

	/**
	 * 删除最近浏览的数据
	 * 
	 * @param bean
	 *            :RecentlyviewedBean
	 * @return 成功返回1 失败返回0
	 */
	public int deleteRecentlyViewedBean(RecentlyViewedBean bean) {
		String[] whereArgs = { String.valueOf(bean.goods_id) };
		String whereClause = RecentlyViewedBean.getSelectionLineByPrimaryKey();
		return sqlDb.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * 删除该用户的全部最近浏览数据
	 * 
	 * @param u_id
	 *            :用户id
	 * @return 删除的行数
	 */
	public int deleteRecentlyViewedByUser(String u_id) {
		// u_id is bound as an argument, so no quoting is applied to it here.
		String[] whereArgs = { u_id };
		String whereClause = RecentlyViewedBean.getSelectionLineByUserId();
		return sqlDb.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Uses the same contract as addRecentlyViewed, 1 for an insert and 0 for a refresh, but
	 * favourites have no count limit.
	 */
	public int addCollection(CollectionBean bean, long user_id) {
		CollectionBean queryBean = queryCollection(bean.goods_id,
				String.valueOf(user_id));
		if (queryBean == null) {
			insertItem(bean.transform2ContentValues());
			return 1;
		} else {
			// 仅仅需要更新logTime
			queryBean.logTime = bean.logTime;
			upgradeCollectionbean(queryBean, String.valueOf(user_id));
			return 0;
		}
	}

	private CollectionBean queryCollection(String gID, String user_id) {
		CollectionBean bean = null;
		String line = CollectionBean.sql$selectAllBy(CollectionBean.GOODS_ID,
				String.valueOf(gID), CollectionBean.USER_ID, user_id);
		Cursor cursor = sqlDb.rawQuery(line, null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToNext()) {
			bean = CollectionBean.restore(cursor);
		}
		cursor.close();
		return bean;
	}

	// 更新收藏夹
	private int upgradeCollectionbean(CollectionBean bean, String user_id) {
		ContentValues cv = bean.transform2ContentValues();
		String whereClause = CollectionBean.USER_ID + "=" + user_id + " and "
				+ CollectionBean.GOODS_ID + "=?";
		String[] whereArgs = { String.valueOf(bean.goods_id) };
		return sqlDb.update(tableName, cv, whereClause, whereArgs);
	}

	// 删除收藏夹记录
	public int deleteCollectionBean(CollectionBean bean) {
		// The user comes from CollectionBean's static user_id, set by the last bean created or
		// restored.
		String[] whereArgs = { String.valueOf(bean.goods_id) };
		String whereClause = CollectionBean.getSelectionLineByPrimaryKey();
		return sqlDb.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Keeps a single account row. If any row exists, it is overwritten with the new bean by
	 * matching its old name, so the primary key itself may change.
	 */
	public void addUserAccount(AccountBean bean) {
		AccountBean queryBean = queryOnlyAccountBean();
		if (queryBean == null) {
			insertItem(bean.transform2ContentValues());
		} else {
			upgradeAccountBean(queryBean.name, bean);
		}
	}

	/**
	 * Returns whichever row the query yields first, or null when the table is empty.
	 */
	public AccountBean queryOnlyAccountBean() {
		AccountBean bean = null;
		String line = AccountBean.sql$selectAll();
		Cursor cursor = sqlDb.rawQuery(line, null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToNext()) {
			bean = AccountBean.restore(cursor);
		}
		cursor.close();
		return bean;
	}

	// 更新账户数据
	public int upgradeAccountBean(String oldName, AccountBean bean) {
		ContentValues cv = bean.transform2ContentValues();
		String whereClause = AccountBean.USER_NAME + "=?";
		String[] whereArgs = { String.valueOf(oldName) };
		return sqlDb.update(tableName, cv, whereClause, whereArgs);
	}

	// 获取按指定字段排序的整表列表
	public Cursor getAllOrderedList(String table, String orderbyColumn,
			String order) {
		// Applies no user filter; the shopping cart is listed this way for all users together.
		String line = "select * from " + table + " order by " + orderbyColumn
				+ " " + order;
		return sqlDb.rawQuery(line, null);
	}

	public void clearAllRecord() {
		// Removes every row but keeps the table.
		String sql = "delete from " + tableName;
		sqlDb.execSQL(sql);
	}

	// 删除数据库表
	public void dropTable() {
		// Later operations on this table fail until it is created again; onCreate runs only for a
		// new file or after an upgrade.
		String sql = "drop table '" + tableName + "'";
		sqlDb.execSQL(sql);
	}

	public long insertItem(ContentValues values) {
		// Returns the new row id, or -1 when SQLite rejects the row, for example on a duplicate
		// primary key.
		return sqlDb.insert(tableName, DB_NULL_COLUMN, values);
	}

	@Override
	public void close() {
		// sqlDb is still null if no open method has run; the check avoids a NullPointerException.
		if (sqlDb != null)
			sqlDb.close();
		// SQLiteOpenHelper自身的close（）
		super.close();
	}

	public Vector<ShoppingcartBean> getAllShoppingcartBeans() {
		// Ordered by logTime descending, so the most recently changed cart item comes first.
		Cursor cursor = getAllOrderedList(ShoppingcartBean.TABLE, ShoppingcartBean.LOG_TIME, DESC);
		Vector<ShoppingcartBean> beans = new Vector<ShoppingcartBean>();
		ShoppingcartBean tmp = null;
		while (cursor.moveToNext()) {
			tmp = ShoppingcartBean.restore(cursor);
			// Null results from restore are skipped.
			if (tmp != null) {
				beans.add(tmp);
			}
		}
		cursor.close();
		return beans;
	}

	public Vector<CollectionBean> getAllCollectionBeans(String user_id) {
		Cursor cursor = getCollection$AddressList(CollectionBean.TABLE,
				CollectionBean.LOG_TIME, DESC, user_id);
		Vector<CollectionBean> beans = new Vector<CollectionBean>();
		CollectionBean bean = null;
		while (cursor.moveToNext()) {
			bean = CollectionBean.restore(cursor);
			beans.add(bean);
		}
		cursor.close();
		return beans;
	}

	public Vector<RecentlyViewedBean> getAllRecentlyViewedBean(String user_id) {
		Cursor cursor = getCollection$AddressList(RecentlyViewedBean.TABLE,
				RecentlyViewedBean.VIEW_TIME, DESC, user_id);
		Vector<RecentlyViewedBean> beans = new Vector<RecentlyViewedBean>();
		RecentlyViewedBean bean = null;
		while (cursor.moveToNext()) {
			bean = RecentlyViewedBean.restore(cursor);
			beans.add(bean);
		}
		cursor.close();
		return beans;
	}
}
