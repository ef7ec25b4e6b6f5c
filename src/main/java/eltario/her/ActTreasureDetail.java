/*
 * Shows one product's detail screen. onCreate parses the detail, image and comment JSON from the
 * starting Intent into a GoodsDetailBean, records a recently-viewed row for a logged-in user, then
 * builds the gallery, price, description and color/size chooser views from that bean. Tapping a
 * color or size chip updates selectedColorIdx or selectedSizeIdx. The add-to-cart and buy-now
 * actions join those choices into a color/size key, look up the matching product and write a cart
 * row through DBHelper. Buy-now then routes to the cart, the settle screen or a settle-style
 * dialog, whose replies come back through handleMessage. Parsing fills shared fields and flags, so
 * it must finish before any view is built.
 */
package eltario.her;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.adapter.GoodsDetailAdapter;
import eltario.her.bean.CommentBean;
import eltario.her.bean.GoodsDetailBean;
import eltario.her.bean.ProductBean;
import eltario.her.bean.SettleBean;
import eltario.her.db.CollectionBean;
import eltario.her.db.DBHelper;
import eltario.her.db.RecentlyViewedBean;
import eltario.her.db.ShoppingcartBean;
import eltario.her.ui.DialogSettleStyle;
import eltario.her.util.Const;
import eltario.her.util.Tools;

/**
 * Activity that is its own click listener for the buttons, the bottom-bar radio buttons and the
 * color/size chips, and the gallery's item-click listener. onClick tells sources apart by
 * comparing the view with the stored button fields. Only after those checks does it treat a
 * LinearLayout as a chip, read by its Integer tag.
 */
public class ActTreasureDetail extends ParentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/** when showing colors,the limit of count in a line. */
	public static final int MAX_AMOUNT_A_LINE = 2;
	/**
	 * Sizes per row in the size chooser. More sizes than this are laid out in several rows of at
	 * most three chips, and onClick uses the same constant so its index math matches the layout.
	 */
	public static final int MAX_SIZE_A_LINE = 3;
	/**
	 * Tags put on each chip so onClick can tell which chooser a tapped LinearLayout belongs to:
	 * TYPE_COLOR for color chips, TYPE_SIZE for size chips.
	 */
	public static final int TYPE_COLOR = 0;
	public static final int TYPE_SIZE = 1;

	/**
	 * Parsed product data, built once in onCreate and read by every view builder and cart action.
	 * It is never null after onCreate, though its fields keep their defaults from the point where
	 * parsing threw.
	 */
	private GoodsDetailBean detailBean;
	/**
	 * Raw comment JSON kept as received, so the comment button can forward it unchanged to the
	 * comment screen.
	 */
	private String jsonComment;
	/**
	 * Number of parsed comments, shown in the comment button's label; zero when the comment JSON's
	 * code was not 1.
	 */
	private int commentLength;

	/**
	 * Container that receives the inflated detail body in initViews.
	 */
	private LinearLayout layoutBody;
	private LayoutInflater inflater;
	private Gallery gallery;
	/**
	 * Receives the activity's handler at construction; handleMessage redraws it on
	 * REFRESH_NETWORK_IMG.
	 */
	private GoodsDetailAdapter galleryAdapter;
	private TextView txtIconNum;
	/**
	 * True while the WebView shows the full description; the show-more button toggles between that
	 * and shortWords.
	 */
	private boolean isShowMore;

	/**
	 * Toggles the description; its row is hidden when the text is short enough to show in full.
	 */
	private Button btnShowMore;
	private Button btnAdd2Shoppingcart;
	private Button btnCollection;
	private Button btnBuyItNow;
	private TextView btnComment;

	/**
	 * Created afresh by showHintDialog after each successful add. Its two buttons are kept in
	 * btnGo2Settle and btnGo2Look so onClick can match them by identity. Null until the first add.
	 */
	private Dialog dialogHint;
	private Button btnGo2Settle;
	private Button btnGo2Look;

	/**
	 * Bottom-bar buttons; each leaves for another top-level screen and finishes this one.
	 */
	private RadioButton btnHomeTreasure;
	private RadioButton btnTreasureSearch;
	private RadioButton btnAccount;
	private RadioButton btnMore;
	private RadioButton btnShoppingcart;

	private TextView txtTitileView;
	private TextView txtGoodsName;
	private TextView txtGoodsBrand;
	private TextView txtPrice;
	/**
	 * Quantity input, read only when the product has neither a color nor a size choice; hidden
	 * when a color chooser is built.
	 */
	private EditText etxAmount;
	// / hold the parameter passed from the detail
	private String goods_id;
	/**
	 * Quantity of the last cart write: parsed from etxAmount for plain products, set to 1 when a
	 * variant is chosen.
	 */
	private int amount;

	// / the imgPath of the goods to add in the shoppingcart.
	private String goodsIconUrl;

	/**
	 * Whether the cart table held at least one row when last read. buyGoodsNow rereads it before
	 * adding, so there it describes the cart before the new item.
	 */
	private boolean haveGoods;
	/**
	 * Cart rows read from the database; buyGoodsNow appends the new item so a settle bean can be
	 * built from the vector.
	 */
	private Vector<ShoppingcartBean> vecShoppingBean;

	/**
	 * Created in onCreate with the activity as callback, so messages sent to it arrive in
	 * handleMessage on the main thread. It is handed to the gallery adapter and to
	 * DialogSettleStyle.
	 */
	private Handler handler;
	/**
	 * Shared application holding login state, the cart count, the settle bean, the need-to-settle
	 * flag and the exit flag used across this screen.
	 */
	private SoftApplication application;

	/** Brief introduction about the goods detail */
	private String shortWords;
	/**
	 * Shows the description as HTML through loadDataWithBaseURL, so markup in the content field is
	 * rendered.
	 */
	private WebView webDetail;
	/**
	 * Assigned only in onCreate for the recently-viewed write; the cart and collection methods
	 * open their own local DBHelper.
	 */
	private DBHelper dbHelper;

	/**
	 * Per-property scratch arrays filled in initGoodsDetailBean. tmpColor and tmpSize hold the
	 * parts before and after the slash of each property name, and tmpProduct_id holds its
	 * property_id. Duplicates are later overwritten with an empty string.
	 */
	private String[] tmpColor;
	private String[] tmpSize;
	/**
	 * Deduplicated product ids, or the scratch array itself when no dedupe runs.
	 */
	private String[] product_id;
	private String[] tmpProduct_id;
	/**
	 * Deduplicated sizes and colors that also become detailBean.arrSize and arrColor;
	 * add2Collection indexes them with the selected chip indexes.
	 */
	private String[] size;
	private String[] color;
	/**
	 * Raw property names, one per entry in the detail JSON's property array, for example a color
	 * and a size joined by a slash.
	 */
	private String[] sizeColor;
	/**
	 * Counts of entries blanked as duplicates during parsing; each final array gets length minus
	 * its count.
	 */
	private int countProduct_id;
	private int countSize;
	private int countColor;

	/** Whether shows the color choice body. */
	private boolean hasColorChoice = true;
	/** Whether shows the size choice body. */
	private boolean hasSizeChoice = true;
	/**
	 * Index into detailBean.arrColor of the chosen chip; -1 means nothing is chosen.
	 * createColorsBody sets it to 0 when it builds the first chip, so a color starts preselected.
	 */
	private int selectedColorIdx = -1;
	/**
	 * Index into detailBean.arrSize of the chosen chip; -1 until createSizesBody preselects the
	 * first size.
	 */
	private int selectedSizeIdx = -1;

	/**
	 * Label beside the quantity box; hidden together with it when a color chooser is shown.
	 */
	private TextView TxtAmount;
	
	/**
	 * Parses the Intent extras into detailBean before initViews, because the view builders read
	 * detailBean, the choice flags and the parsed arrays. initGoodsDetailBean replaces goods_id
	 * with the goodsid in the JSON. So the application keeps the Intent's id while the
	 * recently-viewed row and the cart rows use the parsed one. The handler is created before
	 * initViews because createDetailBody hands it to the gallery adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		application = (SoftApplication) getApplication();

		// count the shoppingcart num
		Tools.countShoppingcartNum(this, application);
		Intent intent = getIntent();
		goods_id = intent.getStringExtra("goods_id");
		application.setGoodsID(goods_id);
		goodsIconUrl = intent.getStringExtra("goodsIconUrl");
		detailBean = initGoodsDetailBean(intent.getStringExtra("jsonDetail"),
				intent.getStringExtra("jsonImage"),
				intent.getStringExtra("jsonComment"));
		// Reads the cart table now, so haveGoods reflects whether the cart was empty on entry.
		haveGoods = initShoppingcartBeans();
		// once he login,we record the goods as recently viewed.
		if (application.isLogin()) {
			// Recently-viewed rows are stored under the logged-in user's id, so this runs only
			// after login; the database is closed right after the single insert.
			dbHelper = new DBHelper(this, "recentlyviewed");
			dbHelper.openWritableDatabase();

			RecentlyViewedBean bean = RecentlyViewedBean
					.createRecentlyViewedBean(String.valueOf(goods_id),
							detailBean.name, detailBean.price, goodsIconUrl,
							application.getAccountBean().userID);

			dbHelper.addRecentlyViewed(bean,
					application.getAccountBean().userID);
			dbHelper.close();
		}

		handler = new Handler(this);

		initViews();
	}

	/**
	 * Callback for messages on the handler. REFRESH_NETWORK_IMG redraws the gallery. The two
	 * settle codes leave this screen: buying without login opens the settle screen, and choosing
	 * to log in from the dialog sets the need-to-settle flag and opens the account screen. Every
	 * message is then passed to the parent's handleMessage, whose result is returned.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Const.REFRESH_NETWORK_IMG: {
			// Locks the adapter while notifying, so code elsewhere that synchronizes on the same
			// adapter cannot run during the refresh.
			synchronized (galleryAdapter) {
				galleryAdapter.notifyDataSetChanged();
			}
		}
			break;
		case Const.ACT$TREASURE_BUY_WITOUTLOGIN: {
			Intent intent = new Intent(this, ActShoppingcartSettle.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
			break;
		// This case has no break and falls through into default, which only breaks.
		case Const.ACT$SHOPPING_SETTLE_STYLE_LOGIN_BY_DIALOG: {
			application.setNeed2Settle(true);
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * generate the GoodsDetailBean by String json.
	 */
	private GoodsDetailBean initGoodsDetailBean(String jsonDetail,
			String jsonImage, String jsonComment) {
		// Fills the bean from three JSON strings. On a JSONException the trace is printed and the
		// bean is returned filled only up to the failing key, with later fields at their defaults.
		GoodsDetailBean bean = new GoodsDetailBean();

		JSONObject obj;

		try {
			// Stored before any parsing, so the comment screen gets the raw text even if a later
			// step throws.
			this.jsonComment = jsonComment;
			JSONObject objImage = new JSONObject(jsonImage);
			obj = new JSONObject(jsonDetail);
			JSONObject objComment = new JSONObject(jsonComment);
			JSONObject detailObj = obj.getJSONObject("results");
			// Overwrites the goods_id taken from the Intent with the id in the detail JSON.
			this.goods_id = detailObj.getString("goodsid");

			bean.brand = detailObj.getString("bname");
			bean.name = detailObj.getString("name");
			bean.desc = detailObj.getString("content");
			bean.price = detailObj.getDouble("price");
			bean.mark_price = detailObj.getDouble("mart_price");

			// A zero in either price is replaced by the other. Example: price 0 with mart_price 99
			// gives 99 for both; if both are zero, both stay zero.
			if (bean.mark_price == 0.0) {
				bean.mark_price = bean.price;
			}

			if (bean.price == 0.0) {
				bean.price = bean.mark_price;
			}
			bean.arrGalleryImgPath = GoodsDetailBean
					.initGalleryImgPath(objImage.getJSONArray("results"));

			// Each property entry is one sellable variant with a property_name and a property_id.
			JSONArray objProducts = detailObj.getJSONArray("property");
			int length = objProducts.length();
			sizeColor = new String[length];
			tmpProduct_id = new String[length];
			tmpColor = new String[length];
			tmpSize = new String[length];

			if (length > 0) {
				for (int i = 0; i < length; i++) {

					JSONObject objData = objProducts.getJSONObject(i);

					// An empty property_name on any entry marks the product as having no variants.
					// Both choice flags are cleared, the scratch arrays are dropped and the loop
					// stops, so no chooser is built and the quantity box stays visible.
					if (objData.getString("property_name").equals("")) {
						hasSizeChoice = false;
						hasColorChoice = false;

						tmpProduct_id = null;
						tmpSize = null;
						tmpColor = null;
						sizeColor = null;
						break;
					}
					sizeColor[i] = objData.getString("property_name");

					tmpProduct_id[i] = objData.getString("property_id");

				}

			} else {
				// An empty property array likewise leaves the product without choosers.
				hasSizeChoice = false;
				hasColorChoice = false;
			}

			// Holds the slash position of the last entry examined; the dedupe test below uses it
			// to check that this entry had a slash.
			int idx = -1;

			if (sizeColor != null) {
				for (int i = 0; i < length; i++) {
					idx = sizeColor[i].indexOf("/");
					// A name with a slash after its first character splits into color and size:
					// Red/M gives color Red and size M. A name without a slash, or starting with
					// one, becomes a whole color. It also drops the size array, which switches the
					// product to color-only choice.
					if (idx > 0) {

						String color = sizeColor[i]
								.substring(0, sizeColor[i].indexOf("/"));

						String size = sizeColor[i].substring(
								sizeColor[i].indexOf("/") + 1,
								sizeColor[i].length());

						tmpColor[i] = color;
						if (tmpSize != null)
							tmpSize[i] = size;
					} else {
						tmpColor[i] = sizeColor[i];
						// Once tmpSize is null, later slash names store only their color because
						// of the null check above.
						tmpSize = null;

						hasColorChoice = true;
						hasSizeChoice = false;

					}
				}

				// Dedupe runs only for two or more variants whose size array survived and whose
				// last name had a slash; otherwise the scratch arrays are used as they are.
				if (length > 1 && idx != -1 && tmpSize != null) {

					// Blanks every later repeat of a size. Example: sizes M, L, M become M, L,
					// empty; countSize becomes 1 and size becomes [M, L].
					for (int i = 0; i < length; i++) {

						for (int num = i + 1; num < length; num++) {
							String str = tmpSize[i];

							if (str.equals(tmpSize[num])) {

								tmpSize[num] = "";
							}
						}
					}

					for (int i = 0; i < length; i++) {

						// Blanked slots hold the same empty literal, so the reference test matches
						// them; equals also matches empty strings from elsewhere.
						if (tmpSize[i] == ""
								|| tmpSize[i].equals("")) {
							countSize++;
						}
					}

					// Copies the surviving entries in order into an array of length minus the
					// blanks; with no blanks the scratch array itself is reused.
					if (countSize != 0) {

						size = new String[length - countSize];
						int s = 0;
						for (int i = 0; i < length; i++) {

							if (!(tmpSize[i] == "")
									&& !tmpSize[i].equals("")) {

								size[s] = tmpSize[i];
								s++;
							}

						}
					} else {
						size = new String[length];
						size = tmpSize;
					}

					// Colors are deduplicated the same way: Red, Red, Blue become Red, empty, Blue
					// and then [Red, Blue]. Chip i in the color chooser therefore maps to
					// color[i].
					for (int i = 0; i < length; i++) {

						for (int num = i + 1; num < length; num++) {
							String str = tmpColor[i];

							if (str.equals(tmpColor[num])) {

								tmpColor[num] = "";
							}
						}
					}

					for (int i = 0; i < length; i++) {

						if (tmpColor[i] == ""
								|| tmpColor[i].equals("")) {
							countColor++;
						}
					}
					if (countColor != 0) {

						color = new String[length - countColor];
						int s = 0;
						for (int i = 0; i < length; i++) {

							if (!(tmpColor[i] == "")
									|| !tmpColor[i].equals("")) {

								color[s] = tmpColor[i];
								s++;
							}

						}
					} else {
						color = new String[length];
						color = tmpColor;

					}

					// Property ids go through the same dedupe to give product_id.
					for (int i = 0; i < length; i++) {

						for (int num = i + 1; num < length; num++) {
							String str = tmpProduct_id[i];

							if (str.equals(tmpProduct_id[num])) {

								tmpProduct_id[num] = "";
							}
						}
					}

					for (int i = 0; i < length; i++) {

						if (tmpProduct_id[i] == ""
								|| tmpProduct_id[i].equals("")) {
							countProduct_id++;
						}
					}

					if (countProduct_id != 0) {

						product_id = new String[length - countProduct_id];
						int s = 0;

						for (int i = 0; i < length; i++) {

							if (!(tmpProduct_id[i] == "")
									|| !tmpProduct_id[i]
											.equals("")) {

								product_id[s] = tmpProduct_id[i];
								s++;
							}

						}
					} else {
						product_id = new String[length];
						product_id = tmpProduct_id;
					}

				} else {

					size = new String[length];
					color = new String[length];
					product_id = new String[length];
					product_id = tmpProduct_id;
					size = tmpSize;
					color = tmpColor;

				}

				// Sizes are set on the bean only when a size array exists, so arrSize stays null
				// for color-only products and createDetailBody skips the size chooser.
				bean.arrColor = color;
				if (size != null) {
					bean.arrSize = size;
				}

			}
			// arrProduct is built from the full property array, apart from the dedupe, and is
			// later searched by findProductBean with a color/size key.
			bean.arrProduct = GoodsDetailBean.initProducts(detailObj
					.getJSONArray("property"));

			// A comment code other than 1 gives an empty array, so commentLength becomes zero.
			if (objComment.getInt("code") == 1) {
				bean.arrComment = GoodsDetailBean.initComments(objComment
						.getJSONArray("results"));
			} else {
				bean.arrComment = new CommentBean[0];
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bean;
	}

	/**
	 * Sets up the title and bottom bar, then adds the inflated detail body into layoutBody at full
	 * width, centered.
	 */
	private void initViews() {
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		inflater = getLayoutInflater();

		initTitlebar();
		initActionBar();

		View viewBody = createDetailBody();
		LayoutParams layParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layParams.gravity = Gravity.CENTER;

		layoutBody.addView(viewBody, layParams);
	}

	/**
	 * Wires the five bottom-bar buttons to onClick with Home checked. The cart-count badge is
	 * shown only when the application says a count should be shown.
	 */
	private void initActionBar() {
		btnHomeTreasure = (RadioButton) findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);
		btnHomeTreasure.setChecked(true);

		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);

		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);

		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);

		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);

		txtIconNum = (TextView) findViewById(R.id.txtIcon);
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIconNum.setVisibility(View.VISIBLE);
			txtIconNum.setText(String.valueOf(application
					.getIsNeed2ShowShoppingNumCount()));
		}
	}

	private void initTitlebar() {
		txtTitileView = (TextView) findViewById(R.id.titlebarTitle);
		txtTitileView.setText(R.string.goodsDetail);
	}

	/**
	 * Inflates the detail layout and fills it from detailBean. It needs handler and inflater set,
	 * and the choice flags and arrays already parsed. It resets isShowMore to false to match the
	 * shortened text it loads first.
	 */
	private View createDetailBody() {
		isShowMore = false;
		View viewBody = inflater.inflate(R.layout.treasure_goods_detail, null);

		gallery = (Gallery) viewBody.findViewById(R.id.goodsGallery);
		galleryAdapter = new GoodsDetailAdapter(this, handler,
				detailBean.arrGalleryImgPath);
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemClickListener(this);
		btnShowMore = (Button) viewBody.findViewById(R.id.showMore);
		btnShowMore.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.show_more_normal, R.drawable.show_more_selected,
				R.drawable.show_more_selected, -1));
		btnShowMore.setOnClickListener(this);
		// With more than one image the gallery opens on the second image, index 1.
		if (detailBean.arrGalleryImgPath != null
				&& detailBean.arrGalleryImgPath.length > 1) {
			gallery.setSelection(1);
		}
		gallery.setSpacing(5);

		txtGoodsName = (TextView) viewBody.findViewById(R.id.goodsName);
		txtGoodsName.setText(detailBean.name);

		webDetail = (WebView) viewBody.findViewById(R.id.txtDetail);
		webDetail.setBackgroundColor(Color.TRANSPARENT);// / 0 means transparent
		txtGoodsName.getPaint().setFakeBoldText(true);
		txtGoodsBrand = (TextView) viewBody.findViewById(R.id.goodsBrand);
		txtGoodsBrand.setText("品牌:" + detailBean.brand);
		txtPrice = (TextView) viewBody.findViewById(R.id.goodsPrice);
		txtPrice.setText(detailBean.getShowPrice());

		/*
		 * price text color = red
		 */
		String priceText = txtPrice.getText().toString();
		// The red span starts just after the first colon of the shown price text. With no colon,
		// indexOf gives -1, so the span starts at 0 and covers the whole text.
		int idPrice = priceText.indexOf(":") + 1;
		SpannableStringBuilder styPRICE = new SpannableStringBuilder(priceText);
		styPRICE.setSpan(new ForegroundColorSpan(Color.RED), idPrice,
				priceText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		txtPrice.setText(styPRICE);

		etxAmount = (EditText) viewBody.findViewById(R.id.goodsAmounts);
		etxAmount.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));

		TxtAmount = (TextView) viewBody.findViewById(R.id.Txt_amount);

		// With a color chooser the quantity box and its label are hidden, and the cart actions
		// then use quantity 1. The size chooser is added only if sizes were parsed.
		if (hasColorChoice) {
			createColorsBody(viewBody, detailBean.arrColor);

			if (detailBean.arrSize != null)
				createSizesBody(viewBody, detailBean.arrSize);

			etxAmount.setVisibility(View.GONE);
			TxtAmount.setVisibility(View.GONE);
		}

		btnAdd2Shoppingcart = (Button) viewBody
				.findViewById(R.id.goodsAdd2ShoppingCart);
		btnAdd2Shoppingcart.setOnClickListener(this);
		btnCollection = (Button) viewBody.findViewById(R.id.goodsAdd2Collection);
		btnCollection.setOnClickListener(this);
		btnAdd2Shoppingcart.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));
		
		btnCollection.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));
		
		btnBuyItNow = (Button) viewBody.findViewById(R.id.buy_it_now);
		btnBuyItNow.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));

		btnBuyItNow.setTextSize(Const.BUTTON_TEXT_SIZE);
		btnBuyItNow.setOnClickListener(this);
		btnComment = (TextView) viewBody.findViewById(R.id.goodsComment);
		btnComment.setBackgroundDrawable(Tools.newSelector(this, -1,
				R.drawable.comment_selected, R.drawable.comment_selected, -1));
		btnComment.setOnClickListener(this);

		// An empty description is replaced by a fixed placeholder before it is measured and
		// loaded.
		if (detailBean.desc.equals("")) {
			detailBean.desc = "无";
		}

		long wordLength = detailBean.desc.length();
		View view = viewBody.findViewById(R.id.showMoreView);
		// Only descriptions longer than 250 characters are shortened, since that test implies the
		// one above 150. Example: 300 characters load the first 150 plus three dots, 153 in all,
		// and show-more stays visible. 200 characters load in full and the show-more row is
		// hidden.
		if (wordLength > 150 && wordLength > 250) {

			shortWords = detailBean.desc.substring(0, 150) + "...";
			webDetail.loadDataWithBaseURL("about:bank", shortWords,
					"text/html", "utf-8", null);
		} else {
			view.setVisibility(View.GONE);
			webDetail.loadDataWithBaseURL("about:bank", detailBean.desc,
					"text/html", "utf-8", null);
		}

		// The count fills the format string of the comment button's label.
		commentLength = detailBean.arrComment.length;
		btnComment.setText(getString(R.string.goodsComment,
				String.valueOf(commentLength), 1));

		return viewBody;
	}

	/***
	 * 设置 颜色的布局
	 * 
	 * @param viewBody
	 * @param arrColor
	 */
	private void createColorsBody(View viewBody, String[] arrColor) {
		// Builds one clickable chip per color inside goodsColorsBody and preselects the first. Up
		// to MAX_AMOUNT_A_LINE colors go in one horizontal row directly under tmpBody. More colors
		// are split into ceil(n/2) rows: 5 colors give rows [0,1], [2,3], [4]. onClick relies on
		// this nesting depth to find a chip's position.
		LinearLayout goodsColorBody = (LinearLayout) viewBody
				.findViewById(R.id.goodsColorsBody);

		goodsColorBody.setOrientation(LinearLayout.VERTICAL);
		TextView txt = (TextView) goodsColorBody.findViewById(R.id.choiceColor);
		txt.setVisibility(View.VISIBLE);
		txt.setText(getString(R.string.choiceWhat, getString(R.string.color), 1));

		// A null or empty list hides the whole color section and clears hasColorChoice, which the
		// cart actions read.
		if (arrColor == null || arrColor.length == 0) {
			hasColorChoice = false;
			goodsColorBody.setVisibility(View.GONE);
		} else {
			LinearLayout tmpBody = new LinearLayout(this);

			tmpBody.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			LayoutParams layParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			layParams.rightMargin = 10;
			layParams.bottomMargin = 5;
			hasColorChoice = true;

			if (arrColor.length <= MAX_AMOUNT_A_LINE) {
				tmpBody.setOrientation(LinearLayout.HORIZONTAL);
				for (int i = 0; i < arrColor.length; i++) {
					
					LinearLayout layColor = (LinearLayout) inflater.inflate(
							R.layout.treasure_size_color, null);
					layColor.setTag(TYPE_COLOR);
					TextView tmpTxt = (TextView) layColor
							.findViewById(R.id.treasureDetailText);
					tmpTxt.setText(arrColor[i]);
					layColor.setOnClickListener(this);

					if (i == 0) {
						selectedColorIdx = i;
						hasColorChoice = true;
						layColor.setBackgroundDrawable(Tools.newSelector(this,
								R.drawable.checkbox_selected,
								R.drawable.checkbox_selected,
								R.drawable.checkbox_selected, -1));
					} else
						layColor.setBackgroundDrawable(Tools.newSelector(this,
								R.drawable.checkbox_normal,
								R.drawable.checkbox_selected,
								R.drawable.checkbox_selected, -1));

					tmpBody.addView(layColor, layParams);
				}
			} else {
				tmpBody.setOrientation(LinearLayout.VERTICAL);
				int idx;
				// Multiplying by 1.0 makes the division floating-point, so ceil rounds a partial
				// last row up.
				int row = (int) Math.ceil(arrColor.length * 1.0 / MAX_AMOUNT_A_LINE);
				for (int i = 0; i < row; i++) {
					LinearLayout rowLay = new LinearLayout(this);
					rowLay.setOrientation(LinearLayout.HORIZONTAL);

					for (int k = 0; k < MAX_AMOUNT_A_LINE; k++) {
						// Flat index of the chip is row times two plus column; the break ends the
						// last, partial row.
						idx = i * MAX_AMOUNT_A_LINE + k;
						if (idx >= arrColor.length)
							break;
						
						LinearLayout layColor = (LinearLayout) inflater.inflate(
								R.layout.treasure_size_color, null);
						layColor.setTag(TYPE_COLOR);
						TextView tmpTxt = (TextView) layColor
								.findViewById(R.id.treasureDetailText);
						tmpTxt.setText(arrColor[idx]);
						layColor.setOnClickListener(this);

						// Only flat index 0 gets the selected background; the others get the
						// normal background with a selected pressed state.
						if (idx == 0) {
							selectedColorIdx = idx;
							hasColorChoice = true;
							layColor.setBackgroundDrawable(Tools.newSelector(
									this, R.drawable.checkbox_selected,
									R.drawable.checkbox_selected,
									R.drawable.checkbox_selected, -1));
						} else
							layColor.setBackgroundDrawable(Tools.newSelector(
									this, R.drawable.checkbox_normal,
									R.drawable.checkbox_selected,
									R.drawable.checkbox_selected, -1));

						rowLay.addView(layColor, layParams);
					}
					tmpBody.addView(rowLay, layParams);
				}
			}

			goodsColorBody.addView(tmpBody);
		}
	}

	/***
	 * 设置 大小的布局
	 * 
	 * @param viewBody
	 * @param arrSize
	 */
	private void createSizesBody(View viewBody, String[] arrSize) {

		// Same layout as the color chooser, but with three sizes per row: 7 sizes give rows
		// [0,1,2], [3,4,5], [6]. The first size is preselected.
		LinearLayout goodsSizesBody = (LinearLayout) viewBody
				.findViewById(R.id.goodsSizesBody);
		goodsSizesBody.setOrientation(LinearLayout.VERTICAL);
		TextView txt = (TextView) goodsSizesBody.findViewById(R.id.choiceSize);
		txt.setVisibility(View.VISIBLE);
		txt.setText(getString(R.string.choiceWhat, getString(R.string.size), 1));

		// A null or empty list hides the size section and clears hasSizeChoice.
		if (arrSize == null || arrSize.length == 0) {
			hasSizeChoice = false;
			goodsSizesBody.setVisibility(View.GONE);
		} else {
			LinearLayout tmpBody = new LinearLayout(this);
			tmpBody.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));

			LayoutParams layParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layParams.rightMargin = 10;
			layParams.bottomMargin = 5;

			hasSizeChoice = true;
			if (arrSize.length <= MAX_SIZE_A_LINE) {
				tmpBody.setOrientation(LinearLayout.HORIZONTAL);
				for (int i = 0; i < arrSize.length; i++) {
					LinearLayout laySize = (LinearLayout) inflater.inflate(
							R.layout.treasure_size_color, null);
					laySize.setTag(TYPE_SIZE);
					TextView tmpTxt = (TextView) laySize
							.findViewById(R.id.treasureDetailText);
					tmpTxt.setText(arrSize[i]);
					laySize.setOnClickListener(this);

					if (i == 0) {
						selectedSizeIdx = i;
						hasSizeChoice = true;
						laySize.setBackgroundDrawable(Tools.newSelector(this,
								R.drawable.checkbox_selected,
								R.drawable.checkbox_selected,
								R.drawable.checkbox_selected, -1));
					} else
						laySize.setBackgroundDrawable(Tools.newSelector(this,
								R.drawable.checkbox_normal,
								R.drawable.checkbox_selected,
								R.drawable.checkbox_selected, -1));

					tmpBody.addView(laySize, layParams);
				}
			} else {
				tmpBody.setOrientation(LinearLayout.VERTICAL);
				int idx;
				int row = (int) Math.ceil(arrSize.length * 1.0 / MAX_SIZE_A_LINE);
				for (int i = 0; i < row; i++) {
					LinearLayout rowLay = new LinearLayout(this);
					rowLay.setOrientation(LinearLayout.HORIZONTAL);

					for (int k = 0; k < MAX_SIZE_A_LINE; k++) {
						// Row i, column k maps to i*3+k; the break stops at the end of the array.
						idx = i * MAX_SIZE_A_LINE + k;
						if (idx >= arrSize.length)
							break;
						LinearLayout laySize = (LinearLayout) inflater.inflate(
								R.layout.treasure_size_color, null);
						laySize.setTag(TYPE_SIZE);
						TextView tmpTxt = (TextView) laySize
								.findViewById(R.id.treasureDetailText);
						tmpTxt.setText(arrSize[idx]);
						laySize.setOnClickListener(this);

						if (idx == 0) {
							selectedSizeIdx = idx;
							hasSizeChoice = true;
							laySize.setBackgroundDrawable(Tools.newSelector(
									this, R.drawable.checkbox_selected,
									R.drawable.checkbox_selected,
									R.drawable.checkbox_selected, -1));
						} else
							laySize.setBackgroundDrawable(Tools.newSelector(
									this, R.drawable.checkbox_normal,
									R.drawable.checkbox_selected,
									R.drawable.checkbox_selected, -1));

						rowLay.addView(laySize, layParams);
					}
					tmpBody.addView(rowLay, layParams);
				}
			}

			goodsSizesBody.addView(tmpBody);
		}
	}

	/**
	 * Dispatches clicks by identity against the stored buttons. Bar buttons start their target
	 * screen without animation and finish this one, while the comment button keeps this screen
	 * open. Any other LinearLayout is treated as a color or size chip.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnAdd2Shoppingcart) {

			add2ShoppingCart();
		} else if (v == btnCollection) {
			if (application.isLogin())
				add2Collection();
			else {
				Tools.showToast(this, getString(R.string.pleaseLoginFirst));
			}
		} else if (v == btnGo2Settle) {
			// dialogHint stays null until the first successful add, hence the check.
			if (dialogHint != null)
				dialogHint.dismiss();

			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnGo2Look) {
			if (dialogHint != null)
				dialogHint.dismiss();

		} else if (v == btnComment) {
			Intent intent = new Intent(ActTreasureDetail.this,
					ActTreasureDetailComment.class);
			intent.putExtra("jsonComment", jsonComment);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnBuyItNow) {
			buyGoodsNow();
		} else if (v == btnHomeTreasure) {
			Intent intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnTreasureSearch) {
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnAccount) {

			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShowMore) {

			// Toggles the WebView between the shortened and the full description.
			if (isShowMore) {
				webDetail.loadDataWithBaseURL("about:bank", shortWords,
						"text/html", "utf-8", null);
				isShowMore = false;
			} else {
				webDetail.loadDataWithBaseURL("about:bank", detailBean.desc,
						"text/html", "utf-8", null);
				isShowMore = true;
			}

		} else if (v instanceof LinearLayout) {
			// The chip's Integer tag, set when it was built, picks the chooser and the row width
			// used below.
			int type = (Integer) v.getTag();
			int size = 0;// 布局的数量
			LinearLayout layBody;// 显示颜色或者尺寸的布局
			LinearLayout rowBody;// 显示颜色或尺寸的布局
			View tmpView;
			int idx;
			int tmpIdx = 0;

			if (type == TYPE_COLOR) {
				

				// Uses the same length test as createColorsBody to know the nesting. With one row,
				// the chip's parent holds every chip; with several rows, its grandparent holds the
				// rows.
				if (detailBean.arrColor.length <= MAX_AMOUNT_A_LINE) {
					layBody = (LinearLayout) v.getParent();// / 取得父布局
					size = layBody.getChildCount();

					// Every chip in the row is redrawn: the tapped one gets the selected
					// background and the others the normal one. The tapped chip's position becomes
					// tmpIdx.
					for (int i = 0; i < size; i++) {

						tmpView = layBody.getChildAt(i);
																
						if (tmpView == v) {
							tmpIdx = i;
							tmpView.findViewById(R.id.layout_colorsize)
									.setBackgroundDrawable(
											Tools.newSelector(this,
													R.drawable.checkbox_selected,
													R.drawable.checkbox_selected,
													R.drawable.checkbox_selected,
													-1));
						} else {
							tmpView.findViewById(R.id.layout_colorsize)
									.setBackgroundDrawable(
											Tools.newSelector(this,
													R.drawable.checkbox_normal,
													R.drawable.checkbox_selected,
													R.drawable.checkbox_selected,
													-1));
						}
					}
				} else {
					layBody = (LinearLayout) v.getParent().getParent();
					int row = layBody.getChildCount();
					for (int i = 0; i < row; i++) {
						rowBody = (LinearLayout) layBody.getChildAt(i);
						size = rowBody.getChildCount();
						for (int k = 0; k < size; k++) {
							// Recomputes the flat index as the builder did: for colors, row 2
							// column 1 gives index 5.
							idx = i * MAX_AMOUNT_A_LINE + k;

							tmpView = rowBody.getChildAt(k);
							if (tmpView == v) {
								tmpIdx = idx;
								tmpView.findViewById(R.id.layout_colorsize)
										.setBackgroundDrawable(
												Tools.newSelector(
														this,
														R.drawable.checkbox_selected,
														R.drawable.checkbox_selected,
														R.drawable.checkbox_selected,
														-1));
							} else {
								tmpView.findViewById(R.id.layout_colorsize)
										.setBackgroundDrawable(
												Tools.newSelector(
														this,
														R.drawable.checkbox_normal,
														R.drawable.checkbox_selected,
														R.drawable.checkbox_selected,
														-1));
							}
						}
					}
				}
			} else if (type == TYPE_SIZE) {
				// Sizes follow the same logic with three chips per row.
				if (detailBean.arrSize.length <= MAX_SIZE_A_LINE) {
					layBody = (LinearLayout) v.getParent();
																		
					size = layBody.getChildCount();
					for (int i = 0; i < size; i++) {

						tmpView = layBody.getChildAt(i);
																
						if (tmpView == v) {
							tmpIdx = i;
							tmpView.findViewById(R.id.layout_colorsize)
									.setBackgroundDrawable(
											Tools.newSelector(this,
													R.drawable.checkbox_selected,
													R.drawable.checkbox_selected,
													R.drawable.checkbox_selected,
													-1));
						} else {
							tmpView.findViewById(R.id.layout_colorsize)
									.setBackgroundDrawable(
											Tools.newSelector(this,
													R.drawable.checkbox_normal,
													R.drawable.checkbox_selected,
													R.drawable.checkbox_selected,
													-1));
						}
					}
				} else {
					layBody = (LinearLayout) v.getParent().getParent();
					int row = layBody.getChildCount();

					for (int i = 0; i < row; i++) {
						rowBody = (LinearLayout) layBody.getChildAt(i);
						size = rowBody.getChildCount();
						for (int k = 0; k < size; k++) {
							// For sizes, row 2 column 1 gives index 7.
							idx = i * MAX_SIZE_A_LINE + k;

							tmpView = rowBody.getChildAt(k);
							if (tmpView == v) {
								tmpIdx = idx;
								tmpView.findViewById(R.id.layout_colorsize)
										.setBackgroundDrawable(
												Tools.newSelector(
														this,
														R.drawable.checkbox_selected,
														R.drawable.checkbox_selected,
														R.drawable.checkbox_selected,
														-1));
							} else {
								tmpView.findViewById(R.id.layout_colorsize)
										.setBackgroundDrawable(
												Tools.newSelector(
														this,
														R.drawable.checkbox_normal,
														R.drawable.checkbox_selected,
														R.drawable.checkbox_selected,
														-1));
							}
						}
					}
				}
			}

			// tmpIdx starts at 0, so the stored index is 0 if the tapped view was not found among
			// the chips.
			if (type == TYPE_COLOR) {
				selectedColorIdx = tmpIdx;
			} else if (type == TYPE_SIZE) {
				selectedSizeIdx = tmpIdx;
			}
		}
	}

	/**
	 * 购物车功能
	 */
	private void add2ShoppingCart() {
		// Writes one cart row. Plain products take the quantity from etxAmount and use goods_id as
		// the product id. Variant products build a key from the chosen chips: color/size, color
		// alone or size alone. The key is looked up in detailBean, and the found product's id is
		// stored with quantity 1. After a write the cart badge is refreshed and the hint dialog
		// opens; with missing input only a toast is shown.
		String sizesColors = null;
		String goodsSize = null;
		String goodsColor = null;
		if (!hasColorChoice && !hasSizeChoice) {

			// Empty text and zero or negative amounts are refused with separate toasts before
			// anything is written.
			if ("".equals(etxAmount.getText().toString())) {
				Tools.showToast(this, getString(R.string.etxAmountNull));

			} else {
				amount = Integer.parseInt(etxAmount.getText().toString());
				if (amount <= 0) {
					Tools.showToast(this, getString(R.string.etxAmountZero));
				} else {
					DBHelper dbHelper = new DBHelper(this, "shoppingcart");
					dbHelper.openWritableDatabase();
					ShoppingcartBean tmpBean = ShoppingcartBean
							.createShoppingcartBean(goods_id, goods_id,
									detailBean.name, detailBean.price,
									detailBean.mark_price, amount, goodsSize,
									goodsColor, goodsIconUrl);
					dbHelper.addShoppingcart(tmpBean);
					dbHelper.close();

					Tools.countShoppingcartNum(this, application);
					if (application.getIsNeed2ShowShoppingNum()) {
						txtIconNum.setVisibility(View.VISIBLE);
						txtIconNum.setText(String.valueOf(application
								.getIsNeed2ShowShoppingNumCount()));
					}

					showHintDialog();
				}
			}
		} else {
			ProductBean bean = null;
			// / if there isn't color or size selected,the doChoiceColorAndSize is false.
			boolean doChoiceColorAndSize = true;

			// With both flags set but no parsed sizes, the key is the color alone. Example: Red
			// with M gives the key Red/M, the same form the property_name was split from.
			if (hasColorChoice && hasSizeChoice) {

				if (selectedColorIdx != -1 && selectedSizeIdx != -1) {
					if (detailBean.arrSize != null) {
						sizesColors = detailBean.arrColor[selectedColorIdx]
								+ "/" + detailBean.arrSize[selectedSizeIdx];
						goodsSize = detailBean.arrSize[selectedSizeIdx];
					} else {
						sizesColors = detailBean.arrColor[selectedColorIdx];
					}
					goodsColor = detailBean.arrColor[selectedColorIdx];

				} else {
					doChoiceColorAndSize = false;

				}
			} else if (!hasColorChoice && hasSizeChoice) {
				if (selectedSizeIdx != -1) {
					sizesColors = detailBean.arrSize[selectedSizeIdx];
					goodsSize = detailBean.arrSize[selectedSizeIdx];
				}

				else {
					doChoiceColorAndSize = false;
				}
			} else if (hasColorChoice && !hasSizeChoice) {
				if (selectedColorIdx != -1) {
					sizesColors = detailBean.arrColor[selectedColorIdx];
					goodsColor = detailBean.arrColor[selectedColorIdx];
				} else {
					doChoiceColorAndSize = false;
				}
			}

			// / now the color and size is chosen, we will search the
			// GoodsDetailBean
			// / to find if there is the product.

			if (doChoiceColorAndSize) {
				// findProductBean returns null when no variant has this exact key, and the user is
				// then asked for another combination.
				bean = detailBean.findProductBean(sizesColors);
				if (bean == null) {
					Tools.showToast(this,
							getString(R.string.choiceOtherCombination));
				}
			} else {
				Tools.showToast(this, getString(R.string.choiceColorSizeHint));
			}
			if (bean != null) {
				amount = 1;
				DBHelper dbHelper = new DBHelper(this, "shoppingcart");
				dbHelper.openWritableDatabase();
				ShoppingcartBean tmpBean = ShoppingcartBean
						.createShoppingcartBean(goods_id, bean.product_id,
								detailBean.name, detailBean.price,
								detailBean.mark_price, amount, goodsSize,
								goodsColor, goodsIconUrl);
				dbHelper.addShoppingcart(tmpBean);
				dbHelper.close();

				Tools.countShoppingcartNum(this, application);
				if (application.getIsNeed2ShowShoppingNum()) {
					txtIconNum.setVisibility(View.VISIBLE);
					txtIconNum.setText(String.valueOf(application
							.getIsNeed2ShowShoppingNumCount()));
				}

				showHintDialog();
			}
		}
	}

	/**
	 * fetch data from shoppingcart.DB to a Vector<ShoppingcartBean> and store
	 * in vecShoppingBean
	 */
	private boolean initShoppingcartBeans() {
		// Reads all cart rows; returns true when at least one row came back, false on null or an
		// empty result.
		vecShoppingBean = new Vector<ShoppingcartBean>();

		DBHelper dbHelper = new DBHelper(this, "shoppingcart");
		dbHelper.openReadableDatabase();
		vecShoppingBean = dbHelper.getAllShoppingcartBeans();
		dbHelper.close();

		return !(vecShoppingBean == null || vecShoppingBean.size() < 1);
	}

	/**
	 * buy it now
	 */
	private void buyGoodsNow() {

		// Adds the current choice to the cart as add2ShoppingCart does, but without the hint
		// dialog, then moves on to checkout. The cart is reread first so haveGoods tells whether
		// other items were already waiting. Any failed check shows a toast and returns before
		// checkout.
		haveGoods = initShoppingcartBeans(); // / init the vecShoppingBean;

		String sizesColors = null;
		String goodsSize = null;
		String goodsColor = null;
		boolean doChoiceColorAndSize = false;
		if (!hasColorChoice && !hasSizeChoice) {
			if ("".equals(etxAmount.getText().toString())) {
				Tools.showToast(this, getString(R.string.etxAmountNull));
				return;
			} else {
				amount = Integer.parseInt(etxAmount.getText().toString());
				if (amount <= 0) {
					Tools.showToast(this, getString(R.string.etxAmountZero));
					return;
				} else {
					DBHelper dbHelper = new DBHelper(this, "shoppingcart");
					dbHelper.openWritableDatabase();

					// / if there isn't goods,then we will create it.
					if (!haveGoods) {
						// When the cart was empty, the vector is replaced with a fresh one, so the
						// settle bean built below holds only this item.
						vecShoppingBean = new Vector<ShoppingcartBean>();
					}

					// The item goes both into the in-memory vector, for the settle bean, and into
					// the database as a separate bean.
					vecShoppingBean.add(ShoppingcartBean
							.createShoppingcartBean(goods_id, goods_id,
									detailBean.name, detailBean.price,
									detailBean.mark_price, amount, goodsSize,
									goodsColor, goodsIconUrl));

					// / then we will store it into DB.
					ShoppingcartBean tmpBean = ShoppingcartBean
							.createShoppingcartBean(goods_id, goods_id,
									detailBean.name, detailBean.price,
									detailBean.mark_price, amount, goodsSize,
									goodsColor, goodsIconUrl);
					dbHelper.addShoppingcart(tmpBean);
					dbHelper.close();

					Tools.countShoppingcartNum(this, application);
					if (application.getIsNeed2ShowShoppingNum()) {
						txtIconNum.setVisibility(View.VISIBLE);
						txtIconNum.setText(String.valueOf(application
								.getIsNeed2ShowShoppingNumCount()));
					}
				}
			}
		} else {

			if (hasColorChoice && hasSizeChoice) {
				if (selectedColorIdx != -1 && selectedSizeIdx != -1) {
					if (detailBean.arrSize != null) {
						sizesColors = detailBean.arrColor[selectedColorIdx]
								+ "/" + detailBean.arrSize[selectedSizeIdx];
						goodsSize = detailBean.arrSize[selectedSizeIdx];
					} else {
						sizesColors = detailBean.arrColor[selectedColorIdx];
					}
					goodsColor = detailBean.arrColor[selectedColorIdx];

					doChoiceColorAndSize = true;
				} else {
					doChoiceColorAndSize = false;

				}
			} else if (!hasColorChoice && hasSizeChoice) {
				if (selectedSizeIdx != -1) {
					sizesColors = detailBean.arrSize[selectedSizeIdx];
					goodsSize = detailBean.arrSize[selectedSizeIdx];
					doChoiceColorAndSize = true;
				}

				else {
					doChoiceColorAndSize = false;
				}
			} else if (hasColorChoice && !hasSizeChoice) {
				if (selectedColorIdx != -1) {
					sizesColors = detailBean.arrColor[selectedColorIdx];
					goodsColor = detailBean.arrColor[selectedColorIdx];
					doChoiceColorAndSize = true;
				} else {
					doChoiceColorAndSize = false;
				}
			}

			if (doChoiceColorAndSize) {
				ProductBean bean = null;
				bean = detailBean.findProductBean(sizesColors);
				if (bean == null) {
					Tools.showToast(this,
							getString(R.string.choiceOtherCombination));
					return;
				}

				if (bean != null) {
					amount = 1;

					DBHelper dbHelper = new DBHelper(this, "shoppingcart");
					dbHelper.openWritableDatabase();
					// / if there isn't goods,then we will create it.
					if (!haveGoods) {
						vecShoppingBean = new Vector<ShoppingcartBean>();
					}
					vecShoppingBean.add(ShoppingcartBean
							.createShoppingcartBean(goods_id, bean.product_id,
									detailBean.name, detailBean.price,
									detailBean.mark_price, amount, goodsSize,
									goodsColor, goodsIconUrl));

					// / then we will store it into DB.
					ShoppingcartBean tmpBean = ShoppingcartBean
							.createShoppingcartBean(goods_id, bean.product_id,
									detailBean.name, detailBean.price,
									detailBean.mark_price, amount, goodsSize,
									goodsColor, goodsIconUrl);
					dbHelper.addShoppingcart(tmpBean);
					dbHelper.close();

					Tools.countShoppingcartNum(this, application);
					if (application.getIsNeed2ShowShoppingNum()) {
						txtIconNum.setVisibility(View.VISIBLE);
						txtIconNum.setText(String.valueOf(application
								.getIsNeed2ShowShoppingNumCount()));
					}
				}
			}

			else {
				Tools.showToast(this, getString(R.string.choiceColorSizeHint));
				return;
			}
		}

		// Checkout routing. If the cart already had items, the user goes to the cart screen.
		// Otherwise a settle bean is built from the single new item. A logged-in user then goes
		// straight to settling with the need-to-settle flag set, while a guest gets the
		// settle-style dialog, whose choice returns through handler.
		SettleBean settleBean;
		if (application.isLogin())// / login,then go2 to the settle activity.
		{

			if (haveGoods) {
				Intent intent = new Intent(this, ActShoppingcart.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				settleBean = SettleBean.initByShoppingcartBeans(vecShoppingBean);
				application.setSettleBean(settleBean);
				if (application.isLogin()) {
					application.setNeed2Settle(true);

					Intent intent = new Intent(this, ActShoppingcartSettle.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					DialogSettleStyle dlgSettleStyle = new DialogSettleStyle(
							ActTreasureDetail.this, R.style.myDialogStyle, handler);
					dlgSettleStyle.show();
				}
			}
		} else// /haven't login.
		{
			if (haveGoods) {
				Intent intent = new Intent(this, ActShoppingcart.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {

				// Guests use the overload that takes a long first argument, passed as 0.
				settleBean = SettleBean.initByShoppingcartBeans(0L, vecShoppingBean);
				application.setSettleBean(settleBean);
				DialogSettleStyle dlgSettleStyle = new DialogSettleStyle(
						ActTreasureDetail.this, R.style.myDialogStyle, handler);
				dlgSettleStyle.show();
			}
		}
	}

	/**
	 * Opens the full-screen gallery at the tapped image, passing every image path.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(this, ActTreasureFullscreenGallery.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("galleryIdx", position);
		intent.putExtra("galleryImgs", detailBean.arrGalleryImgPath);
		startActivity(intent);
	}

	/**
	 * Builds a new hint dialog with go-to-settle and keep-looking buttons, both using this
	 * activity as listener. onClick dismisses it, and the settle button also opens the cart
	 * screen.
	 */
	private void showHintDialog() {
		dialogHint = new Dialog(this, R.style.myDialogStyle);
		dialogHint.setContentView(R.layout.dialog_treasure_detail);
		dialogHint.setTitle(R.string.hint);

		TextView txtTitleText = (TextView) dialogHint
				.findViewById(android.R.id.title);
		txtTitleText.setTextColor(Color.BLACK);

		TextView txtDialogHint = (TextView) dialogHint
				.findViewById(R.id.dialogBodyText);
		txtDialogHint.setText(R.string.addSuccess2Shoppingcart);
		btnGo2Settle = (Button) dialogHint.findViewById(R.id.btnGo2Settle);
		btnGo2Look = (Button) dialogHint.findViewById(R.id.btnGo2Look);

		btnGo2Look.setText(R.string.go2look);
		btnGo2Settle
				.setBackgroundDrawable(Tools.newSelector(this,
						R.drawable.btn_normal, R.drawable.btn_selected,
						R.drawable.btn_selected, R.drawable.btn_normal));
		btnGo2Look.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, R.drawable.btn_normal));
		btnGo2Settle.setText(R.string.go2settle);

		btnGo2Settle.setOnClickListener(this);
		btnGo2Look.setOnClickListener(this);
		btnGo2Look.setTextColor(Color.BLACK);
		btnGo2Settle.setTextColor(Color.BLACK);
		dialogHint.show();
	}

	/**
	 * Saves the product to the user's collection with the chosen color and size. Which ones are
	 * passed depends on which of the parsed color and size arrays exist, and each is indexed by
	 * the chosen chip index. The caller runs this only after login, since it reads the account's
	 * user id. addCollection returning 1 shows the added toast; any other value shows the second
	 * toast.
	 */
	private void add2Collection() {
		DBHelper dbHelper = new DBHelper(this, "collection");
		dbHelper.openWritableDatabase();
		CollectionBean bean;

		if (color == null && size != null) {
			bean = CollectionBean.createCollectionBean(
					String.valueOf(goods_id), detailBean.name,
					detailBean.price, goodsIconUrl,
					application.getAccountBean().userID, null,
					size[selectedSizeIdx]);

		} else if (color != null && size == null) {
			bean = CollectionBean.createCollectionBean(
					String.valueOf(goods_id), detailBean.name,
					detailBean.price, goodsIconUrl,
					application.getAccountBean().userID,
					color[selectedColorIdx], null);

		} else if (color == null && size == null) {
			bean = CollectionBean.createCollectionBean(
					String.valueOf(goods_id), detailBean.name,
					detailBean.price, goodsIconUrl,
					application.getAccountBean().userID, null, null);

		} else {
			bean = CollectionBean.createCollectionBean(
					String.valueOf(goods_id), detailBean.name,
					detailBean.price, goodsIconUrl,
					application.getAccountBean().userID,
					color[selectedColorIdx], size[selectedSizeIdx]);

		}

		int i = dbHelper.addCollection(bean,
				application.getAccountBean().userID);
		dbHelper.close();
		if (i == 1) {
			Tools.showToast(this, getString(R.string.addSuccess));
		} else
			Tools.showToast(this, getString(R.string.addSuccessAgain));
	}

	/**
	 * Back finishes without animation and returns false. Search opens the search screen and
	 * finishes this one. Search and every other non-back key are then passed to the parent's
	 * onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rt = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
		} else {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				Intent intent = new Intent(this, ActTreasureSearch.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
			rt = super.onKeyDown(keyCode, event);
		}
		return rt;
	}

	/**
	 * Finishes the screen when the application's exit flag is set, so coming back here after an
	 * exit request closes it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (application.getIsExit())
			finish();
	}
}
