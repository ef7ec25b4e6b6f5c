/*
 * Holds app-wide constants. Most are integer codes that screens send through a Handler, as
 * DialogSettleStyle does with sendEmptyMessage, and they are mostly grouped in blocks of hundreds
 * per screen. The rest are string keys, network timeouts and a shared one-decimal number format.
 * Every member is static final; DECIMAL_FORMAT is the one object, and the rest are primitives or
 * strings.
 */
package eltario.her.util;

import java.text.DecimalFormat;

import eltario.her.R;

public class Const {
	//欢迎界面
	public static final int ACT$WELCOMT_START_ANIMATION = 101;
	public static final int ACT$WELCOMT_GO2_ACT$MAIN = 102;
	
	//主页面
	public static final int ACT$HOME_INFLATE = 201;
	public static final int ACT$HOME_LOAD_DATA = 202;
	public static final int ACT$HOME_DISMISS_LOADING_CIRCLE = 203;
	public static final int ACT$HOME_LOAD_DETAIL = 204;
	
	//捞宝页面
	//获取主页面数据
	public static final int ACT$TREASURE_FRIST_DATA = 301;
	public static final int ACT$TREASURE_SECONDARY_DATA = 302;

	public static final int ACT$TREASURE_UPDATE_LIST = 303;//刷新列表
	public static final int ACT$TREASURE_GOODSDETAIL = 304;
	public static final int ACT$TREASURE_LIST_SUCCESS = 308;
	
	public static final int LIST_END = 307;
	public static final int UPDATE_LIST = 305;
	public static final int UPDATE_LIST_ERROR = 306;
	
	public static final int ACT$TREASURE_LIST = 300;
	public static final int ACT$TREASURE_IMAGE = 309;
	/**
	 * DialogSettleStyle sends this from its buy-without-login button. It must stay different from
	 * 707, which the same dialog's login button sends.
	 */
	public static final int ACT$TREASURE_BUY_WITOUTLOGIN = 313;
	public static final int NO_SUCH_LIST = 311;
	public static final int ACT$TREASURE_GOODSLIST = 312;
	//评论
	public static final int ACT$GOODS_COMMENT = 310;
	
	//实时更新点击详细到账号中心的标识
	public static final String GOODS_ID = "goods_id";
	public static final String CAT_ID = "cat_id";
	public static final String GALLERY_IMGS = "galleryImgs";
	public static final String GALLERY_IDX = "galleryIdx";
	public static final String GOODSICONURL = "goodsIconUrl";
	
	public static final long INVALIDE_TAG = -1;
	/**
	 * The value comes from a generated drawable resource id, not a literal.
	 */
	public static final int TAG_ADAPTER = R.drawable.icon;
	/**
	 * The small codes 0 to 5 are split among the image, loading, body-switch and upgrade constants
	 * in this class. Together with 11 to 15 and 21 to 23, they sit below the screen blocks, which
	 * start at 101.
	 */
	public static final int REFRESH_NETWORK_IMG = 0;
	/*清除缓存图片*/
	public static final int CLEAR_CACHE_IMG = 1601;
	public static final int SHOW_LOADING_DIALOG = 2;
	public static final int NETWORK_CONNECT_TIMEOUT = 60000; // 连接超时60s
	/**
	 * Uses the same millisecond unit and the same value as the connection timeout above.
	 */
	public static final int NETWORK_READ_TIMEOUT = 60000;
	public static final int DISMISS_LOADING_DIALOG = 1;
	
	/**
	 * Five consecutive codes, one for each body section.
	 */
	public static final int BODY_HOME$TREASURE = 11;
	public static final int BODY_SEARCH = 12;
	public static final int BODY_SHOPPINGCART = 13;
	public static final int BODY_ACCOUNT = 14;
	public static final int BODY_MORE = 15;
	
	/**
	 * A float, which matches TextView.setTextSize(float).
	 */
	public static final float BUTTON_TEXT_SIZE = 17;
	public static final int NETWORK_NOUSEFUL = 21;
	public static final int NETWORK_SERVERERROR = 22;
	public static final int FETCH_SERVER_FAIL = 23;
	//搜索
	public static final int ACT$TREASURESEARCH_SEARCH = 601;
	public static final int ACT$TREASURESEARCH_EMPTY = 602;
	public static final int ACT$TREASURESEARCH_INFLATE = 603;
	public static final int ACT$TREASURESEARCH_NEWBODYVIEW = 604;
	public static final int ACT$TREASURESEARCH_NOKEYWORD = 605;
	
	//购物车
	public static final int ACT$SHOPPINGCART_REFRESH_AMOUNT = 701;//更新商品数量
	public static final int ACT$SHOPPINGCART_AMOUNT = 702;//更新商品数量
	public static final int ACT$SHOPPINGCART_DELETE = 703;//删除商品
	public static final int ACT$SHOPPINGCART_LOAD_DETAIL = 704;//刷新商品详情
	public static final int ACT$SHOPPINGCART_SETTLE_CHOICE_ADDRESS = 705;//选择购物地址
	public static final int ACT$SHOPPING_SETTLE_STYLE_LOGIN = 706;//登录后进入结算以及购物车无用户状态
	/**
	 * DialogSettleStyle's member-login button sends this code.
	 */
	public static final int ACT$SHOPPING_SETTLE_STYLE_LOGIN_BY_DIALOG = 707;//从对话框进入登录界面
	/**
	 * 751 stays inside the 7xx cart block but outside the run from 701 to 707.
	 */
	public static final int ACT$SHOPPINGDOWN = 751;//下单
	//订单详情
	public static final int ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL = 901;//刷新订单页面
	
	//评论
	public static final int ACT$DO_COMMENT = 501;
	public static final int ACT$DO_COMMENT_SUCCESS = 502;
	public static final int ACT$DO_COMMENT_SUCCESS_FAIL = 503;
	public static final int ACT$REFLRESH_COMMENT = 504;
	public static final int ACT$REFLRESH_COMMENT_FAIL = 505;
	public static final String JSON = "json";
	
	//登陆
	public static final int ACT$ACCOUNT_LOGIN_FAIL = 800;
	public static final int ACT$ACCOUNT_LOGIN = 801;
	public static final int ACT$ACCOUNT_MY_ORDER = 802;
	public static final int ACT$ACCOUNT_REGISTER = 803;
	public static final int ACT$ACCOUNT_REGISTER_BY_FAST = 804;
	public static final int ACT$ACCOUNT_REGISTER_FAIL = 805;
	//搜索收藏
	public static final int ACT$ACCOUNT_COLLECTION_LOAD_DETAIL = 1001;//刷新收藏列表
	//修改个人信息
	public static final int ACT$ACCOUNT_PASSWORD_MODIFY = 1101;
	public static final int ACT$ACCOUNT_PASSWORD_MODIFY_FAIL = 1102;
	//地址
	public static final int ACT$ACCOUNT_ADDRESS_ADD = 1201;
	public static final int ACT$ACCOUNT_ADDRESS_REMOVE = 1202;
	public static final int ACT$ACCOUNT_NEET2BACK = 1203;
	//配送
	public static final int ACT$SHOPPING_SETTLE_SHIPPING = 1303;
	
	//结账
	public static final int ACT$SHOPPING_SETTLE_DO = 1301;
	public static final int ACT$SHOPPING_SETTLE_DO_FAIL = 1302;
	
	//加载帮助数据
	public static final int ACT$HELPABOUT_REFERSH_DETAIL = 1501;
	public static final int ACT$HELPABOUT_REFERSH_END = 1502;
	public static final String TAG = "tag";
	public static final String SHORTCUT = "shortcut";
	public static final String SHORTCUT_AGREE= "agree";
	public static final String PAYMENT = "money";
	
	/*版本更新标识*/
	public static final int LOAD_DATA_FAIL = 4;
	public static final int APP_CHECK_UPGRADE = 5;
	/*功能切换标识*/
	public static final int CHANGE_LINEARBODY = 3;
	
	public static final String ACT$TREASURE_TITLE = "title";
	/**
	 * The pattern 0.0 always shows exactly one decimal: 12.34 gives 12.3 and 7 gives 7.0.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
	
}
