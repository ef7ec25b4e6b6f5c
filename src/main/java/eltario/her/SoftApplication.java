/*
 * Process-wide state shared by all screens: navigation flags, the cart badge, the current goods
 * id, the last search, the pending settlement and the logged-in account. At startup it restores a
 * saved account from the database, but only if that account is marked for auto-login.
 * setAccountBean and clearAccount keep the account table in step with the in-memory account. It
 * also builds the common request parameter maps, which carry the channel, the client type and, for
 * statistics requests, a device id and its encoded form.
 */
package eltario.her;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Vector;

import eltario.her.bean.GoodsBean;
import eltario.her.bean.ScreenBean;
import eltario.her.bean.SettleBean;
import eltario.her.db.AccountBean;
import eltario.her.db.DBHelper;
import eltario.her.util.ObfuseTableBase64;
import eltario.her.util.URLImageManager;

/**
 * 全局的应用程序对象：保存各界面共用的状态
 */
public class SoftApplication extends Application {
	/** 渠道号 */
	public static final String CHANNEL = "her";
	/** 客户端类型：Android */
	public static final String FROM = "3";

	private boolean isExit;
	/**
	 * Only this flag starts true; the other flags start at Java's default of false.
	 */
	private boolean isFristRun = true;
	private boolean isNeed2BackHome;
	private boolean isNeed2ShowRegister;
	private boolean need2Register;
	private boolean need2Settle;
	private boolean need2Suggestion;
	private boolean need2ReflreshComment;
	// 购物车角标
	private boolean isNeed2ShowShoppingNum;
	/**
	 * Badge count. It is written together with isNeed2ShowShoppingNum by setIsNeed2ShowShoppingNum
	 * and is meaningful only when that flag is true.
	 */
	private int shoppingNumCount;

	private String goodsID;
	// 搜索状态
	private String searchKeyword;
	/**
	 * The keyword, page and results are always written together by setSearchStruct.
	 */
	private int searchPage;
	private Vector<GoodsBean> searchGoodsBeans;

	private SettleBean settleBean;
	private AccountBean accountBean;
	private URLImageManager urlImageManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// 恢复自动登录的账号
		DBHelper dbHelper = new DBHelper(this, AccountBean.TABLE);
		// A short-lived helper is opened for the single query and closed right after it.
		dbHelper.openReadableDatabase();
		AccountBean bean = dbHelper.queryOnlyAccountBean();
		dbHelper.close();
		// A saved account without auto-login is ignored here, so the user starts logged out.
		if (bean != null && bean.autoLogin == AccountBean.LOGIN_AUTO) {
			accountBean = bean;
		}
	}

	public boolean getIsExit() {
		return isExit;
	}

	public void setIsExit(boolean isExit) {
		this.isExit = isExit;
	}

	public boolean getIsFristRun() {
		return isFristRun;
	}

	public void setIsFristRun(boolean isFristRun) {
		this.isFristRun = isFristRun;
	}

	public boolean getIsNeed2BackHome() {
		return isNeed2BackHome;
	}

	public void setIsNeed2BackHome(boolean isNeed2BackHome) {
		this.isNeed2BackHome = isNeed2BackHome;
	}

	public boolean getIsNeed2ShowRegister() {
		return isNeed2ShowRegister;
	}

	public void setIsNeed2ShowRegister(boolean isNeed2ShowRegister) {
		this.isNeed2ShowRegister = isNeed2ShowRegister;
	}

	public boolean getNeed2Register() {
		return need2Register;
	}

	public void setNeed2Register(boolean need2Register) {
		this.need2Register = need2Register;
	}

	public boolean getNeed2Settle() {
		return need2Settle;
	}

	public void setNeed2Settle(boolean need2Settle) {
		this.need2Settle = need2Settle;
	}

	public boolean getNeed2Suggestion() {
		return need2Suggestion;
	}

	public void setNeed2Suggestion(boolean need2Suggestion) {
		this.need2Suggestion = need2Suggestion;
	}

	public boolean getNeed2ReflreshComment() {
		return need2ReflreshComment;
	}

	public void setNeed2ReflreshComment(boolean need2ReflreshComment) {
		this.need2ReflreshComment = need2ReflreshComment;
	}

	public boolean getIsNeed2ShowShoppingNum() {
		return isNeed2ShowShoppingNum;
	}

	public int getIsNeed2ShowShoppingNumCount() {
		return shoppingNumCount;
	}

	public void setIsNeed2ShowShoppingNum(boolean show, int count) {
		this.isNeed2ShowShoppingNum = show;
		this.shoppingNumCount = count;
	}

	public String getGoodsID() {
		return goodsID;
	}

	public void setGoodsID(String goodsID) {
		this.goodsID = goodsID;
	}

	public void setSearchStruct(String keyword, int page,
			Vector<GoodsBean> goodsBeans) {
		this.searchKeyword = keyword;
		this.searchPage = page;
		this.searchGoodsBeans = goodsBeans;
	}

	public SettleBean getSettleBean() {
		return settleBean;
	}

	public void setSettleBean(SettleBean settleBean) {
		this.settleBean = settleBean;
	}

	/** 登录后为未登录时生成的结算单补上用户id */
	public void complementUserIDofSettleBean(long userID) {
		// Does nothing when no settlement is pending.
		if (settleBean != null) {
			settleBean.u_id = userID;
		}
	}

	/**
	 * Login state depends only on whether accountBean is non-null.
	 */
	public boolean isLogin() {
		return accountBean != null;
	}

	public AccountBean getAccountBean() {
		return accountBean;
	}

	/** 设置当前登录的账号；自动登录的账号保存到数据库 */
	public void setAccountBean(AccountBean bean) {
		this.accountBean = bean;
		// bean must be non-null because autoLogin is read unconditionally. An account without
		// auto-login is kept only in memory and is lost when the process ends.
		if (bean.autoLogin == AccountBean.LOGIN_AUTO) {
			DBHelper dbHelper = new DBHelper(this, AccountBean.TABLE);
			dbHelper.openWritableDatabase();
			dbHelper.addUserAccount(bean);
			dbHelper.close();
		}
	}

	/** 注销：忘记当前及保存的账号 */
	public void clearAccount() {
		this.accountBean = null;
		DBHelper dbHelper = new DBHelper(this, AccountBean.TABLE);
		dbHelper.openWritableDatabase();
		// Deletes every row in the account table, not just the current account.
		dbHelper.clearAllRecord();
		dbHelper.close();
	}

	public URLImageManager getURLImageManager() {
		// Created on first use and reused afterwards.
		if (urlImageManager == null) {
			urlImageManager = URLImageManager.initStaticInstance();
		}
		return urlImageManager;
	}

	public void setDensityValue(Activity activity) {
		ScreenBean.setDensityValue(activity);
	}

	/** 设备标识 */
	public String getIMEI() {
		String id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Uses ANDROID_ID as the device id and falls back to a fixed constant when it is null.
		return id != null ? id : "000000000000000";
	}

	public String getChannel() {
		return CHANNEL;
	}

	/** 每个统计请求都带的参数 */
	public HashMap<String, String> getBaseUrlParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("imei", getIMEI());
		// The cert value is the device id's bytes, taken in the platform default charset and
		// passed through ObfuseTableBase64. getIMEI is looked up a second time for this entry.
		map.put("cert", new String(ObfuseTableBase64.encode(getIMEI()
				.getBytes())));
		map.put("cid", getChannel());
		map.put("from", FROM);
		return map;
	}

	/** 每个商城请求都带的参数 */
	public HashMap<String, String> getBaseShoppingUrlParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Unlike getBaseUrlParams, this map carries no device fields.
		map.put("cid", getChannel());
		map.put("from", FROM);
		return map;
	}
}
