/*
 * Lists the subcategories of one product category; tapping one fetches its first page of goods and
 * opens the goods list screen with the result. onCreate parses the category JSON from the Intent
 * into beans that back the list adapter, then builds the title bar, the animated list and the
 * bottom tab bar. A tap stores the chosen row in fields and starts a URL request. inflateByJson
 * receives the answer and posts message 3 on success, and handleMessage reads the stored fields to
 * launch the next screen.
 */
package eltario.her;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.adapter.GoodsItemAdapter;
import eltario.her.bean.TreasureItemBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;

public class ActTreasureItem extends ParentActivity implements JsonInflater,
		AdapterView.OnItemClickListener, DialogInterface.OnClickListener, View.OnClickListener {

	private LinearLayout linearBody;

	private TextView txtView;
	private Button btnTitlebarRight;

	private ListView listTreasure;

	private GoodsItemAdapter listAdapter;

	/**
	 * One bean per row, in the order of the "results" array, so an index here equals a list
	 * position.
	 */
	private TreasureItemBean[] tSecondaryItems;

	private Handler handler;
	private SoftApplication application;
	private String title;
	/**
	 * Row last tapped; handleMessage uses it to title the next screen, so it is set before the
	 * request starts.
	 */
	private int selectedIdx;

	/**
	 * Ids from the last tap, forwarded as extras to the goods list screen.
	 */
	private long parent_id, cat_id;

	/** Bottom ActionBar */
	private RadioButton btnHomeTreasure;
	private RadioButton btnTreasureSearch;
	private RadioButton btnShoppingcart;
	private RadioButton btnAccount;
	private RadioButton btnMore;
	private TextView txtIcon;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.l_act_body);

		Intent intent = this.getIntent();

		this.application = (SoftApplication) this.getApplication();

		Tools.countShoppingcartNum(this, application);

		intent.getLongExtra("type", -1);
		title = intent.getStringExtra("title");
		// A missing title falls back to a default list title.
		if (title == null) {
			title = "商品列表";
		}

		// Parsed before initViews, which hands this array to the adapter.
		tSecondaryItems = this.initSecondary(intent.getStringExtra("json"));

		// Created on the main thread, so messages posted through it are handled there, including
		// those sent from inflateByJson.
		this.handler = new Handler(this);
		this.initViews();
	}

	
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		// Posted by inflateByJson on a good response. msg.obj holds the raw response, which is
		// forwarded unparsed as the "json" extra. setFlags replaces any flags with CLEAR_TOP, and
		// PREVIOUS_IS_TOP is then added. This screen is not finished here, so back returns to it.
		case 3:
			Intent intent = new Intent(this, ActTreasureList.class);
			intent.putExtra("title", this.tSecondaryItems[selectedIdx].itemName);
			intent.putExtra("json", msg.obj.toString());
			intent.putExtra("second_id", cat_id);
			intent.putExtra("parent_id", parent_id);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);

			this.overridePendingTransition(0, 0);

			break;

		// Shows the text carried in msg.obj as a short toast.
		case 4:
			this.showToast(msg.obj.toString());
			break;
		}

		// Every message goes on to ParentActivity, including the loading and failure codes posted
		// by onItemClick and inflateByJson.
		return super.handleMessage(msg);
	}

	/**
	 * Maps each "results" element to a bean: sort_name to itemName, sort_id to cat_id, sortid to
	 * parent_id. On a JSONException the trace is printed and arr is returned as it stands. It is
	 * null if "results" could not be read, or sized but with null slots from the failing element
	 * onward.
	 */
	private TreasureItemBean[] initSecondary(String dataStr) {
		TreasureItemBean[] arr = null;
		try {
			JSONObject jsonObj = new JSONObject(dataStr);
			JSONArray objArr = jsonObj.getJSONArray("results");

			int size = objArr.length();
			arr = new TreasureItemBean[size];
			for (int i = 0; i < size; i++) {
				JSONObject obj = (JSONObject) objArr.get(i);

				TreasureItemBean bean = new TreasureItemBean();

				bean.itemName = obj.getString("sort_name");
				bean.cat_id = obj.getLong("sort_id");
				bean.parent_id = obj.getLong("sortid");

				arr[i] = bean;
			}

			return arr;
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return arr;
	}

	private void initViews() {
		linearBody = (LinearLayout) this.findViewById(R.id.layoutBody);
		this.initTitlebar();
		listAdapter = new GoodsItemAdapter(this, tSecondaryItems, 0);
		listTreasure = new ListView(this);

		// Rows fade in over 50 ms while sliding down from one own height above over 100 ms. The
		// delay 0.5 is a fraction of the set's 100 ms length, so each row starts about 50 ms after
		// the one before.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		// A transparent cache colour hint keeps the list from painting a solid colour behind rows
		// while scrolling over its background drawable.
		listTreasure.setCacheColorHint(Color.TRANSPARENT);
		listTreasure.setAdapter(listAdapter);

		listTreasure.setBackgroundResource(R.drawable.dialog_bg);

		listTreasure.setDivider(this.getResources()
				.getDrawable(R.drawable.line));
		listTreasure.setDividerHeight(1);

		listTreasure.setVerticalScrollBarEnabled(false);

		listTreasure.setOnItemClickListener(this);

		listTreasure.setLayoutAnimation(controller);

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		this.initActionBar();

		// Margins are raw pixels, not density-independent units.
		layParams.rightMargin = 3;
		layParams.leftMargin = 3;
		layParams.topMargin = 5;

		listTreasure.setLayoutParams(layParams);
		linearBody.addView(listTreasure, layParams);

	}

	private void initActionBar() {
		this.btnHomeTreasure = (RadioButton) this.findViewById(R.id.barBtnHome);
		this.btnHomeTreasure.setOnClickListener(this);

		this.btnTreasureSearch = (RadioButton) this
				.findViewById(R.id.barBtnSearch);
		this.btnTreasureSearch.setOnClickListener(this);

		this.btnShoppingcart = (RadioButton) this
				.findViewById(R.id.barBtnShoppingCart);
		this.btnShoppingcart.setOnClickListener(this);

		this.btnAccount = (RadioButton) this.findViewById(R.id.barBtnAccount);
		this.btnAccount.setOnClickListener(this);
		this.btnAccount.setChecked(true);

		this.btnMore = (RadioButton) this.findViewById(R.id.barBtnMore);
		this.btnMore.setOnClickListener(this);

		txtIcon = (TextView) this.findViewById(R.id.txtIcon);

		// The badge is shown only when the application asks for a cart count; otherwise it keeps
		// its layout state.
		if (this.application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(this.application
					.getIsNeed2ShowShoppingNumCount()));
		}
	}

	private void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

	private void initTitlebar() {
		this.txtView = (TextView) this.findViewById(R.id.titlebarTitle);
		txtView.setText(title);

		this.btnTitlebarRight = (Button) this
				.findViewById(R.id.titlebarBtnRight);
		btnTitlebarRight.setText(R.string.search);

		btnTitlebarRight.setVisibility(View.VISIBLE);

		btnTitlebarRight.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_normal, R.drawable.btn_normal));

		btnTitlebarRight.setVisibility(View.GONE);

	}

	
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Index and parent id are stored before the request so handleMessage can build the next
		// screen once the answer arrives.
		this.selectedIdx = position;
		// Shows the loading dialog; inflateByJson posts the matching dismiss.
		this.handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		this.parent_id = this.tSecondaryItems[position].parent_id;

		// id is whatever the adapter reports for this row, not a value read from the bean.
		cat_id = id;

		HashMap<String, String> map = this.application
				.getBaseShoppingUrlParams();
		// Example: a row with id 57 and parent_id 12 adds secondid=57, sortid=12, size=18 and
		// page=1 to the application's base parameters, and the query is then appended to the
		// goodslist.json URL.
		map.put("secondid", String.valueOf(id));
		// parent_id is narrowed to int before being formatted.
		map.put("sortid", String
				.valueOf((int) this.tSecondaryItems[position].parent_id));
		map.put("size", String.valueOf(18));
		map.put("page", String.valueOf(1));

		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodslist.json"), url);

		// The answer to this request is handled in inflateByJson, this class's JsonInflater
		// callback.
		this.startURLDataThread(url, Const.ACT$TREASURE_LIST);

	}

	
	public void inflateByJson(int type, String jsonStr, int what) {
		// Dismissing first closes the loading dialog on every outcome below.
		this.handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		if (type == JsonInflater.TYPE_OK) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// Success means "code" equals 1. The launch is posted as message 3 instead of
				// being done here, so it runs on the handler's thread. Any other code, or a parse
				// error, posts FETCH_SERVER_FAIL.
				if (jsonObj.getInt("code") == 1) {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = jsonStr;
					this.handler.sendMessage(msg);
				} else {
					this.handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					this.handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
			}
		} else {
			// A network error posts NETWORK_NOUSEFUL. A server error posts NETWORK_SERVERERROR
			// with the request's what value in arg1. Any other type posts nothing beyond the
			// dismiss.
			if (type == JsonInflater.TYPE_NETWORK_ERROR) { // error
				this.handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
			} else if (type == JsonInflater.TYPE_SERVER_ERROR) { // 正在下载...
				Message msg = new Message();
				msg.what = Const.NETWORK_SERVERERROR;
				msg.arg1 = what;

				this.handler.sendMessage(msg);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without a transition and returns false without calling super.
		// Every other key reaches super, and search first opens the search screen and closes this
		// one.
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();

			this.overridePendingTransition(0, 0);
		} else {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				Intent intent = new Intent(this, ActTreasureSearch.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				this.startActivity(intent);
				this.finish();

				this.overridePendingTransition(0, 0);
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	
	/**
	 * Dialog button clicks are ignored.
	 */
	public void onClick(DialogInterface dialog, int which) {

	}

	public void onClick(View v) {
		// Each tab opens its screen, finishes this one and suppresses the transition animation.
		if (v == this.btnHomeTreasure) {
			Intent intent = new Intent(this, ActHome.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);
			this.finish();

			this.overridePendingTransition(0, 0);
		} else if (v == this.btnTreasureSearch) {
			Intent intent = new Intent(this, ActTreasureSearch.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);
			this.finish();

			this.overridePendingTransition(0, 0);
		} else if (v == this.btnShoppingcart) {
			Intent intent = new Intent(this, ActShoppingcart.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);
			this.finish();

			this.overridePendingTransition(0, 0);
		} else if (v == this.btnAccount) {
			Intent intent = new Intent(this, ActAccount.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);
			this.finish();

			this.overridePendingTransition(0, 0);
		} else if (v == this.btnMore) {
			Intent intent = new Intent(this, ActMore.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);
			this.finish();

			this.overridePendingTransition(0, 0);
		}
	}

	
	protected void onResume() {
		super.onResume();

		// Besides the exit check, the cart badge is refreshed on every return, so a count changed
		// on another screen shows here; with the flag off, the badge keeps its last state.
		if (this.application.getIsExit()) {
			this.finish();
		} else if (this.application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(this.application
					.getIsNeed2ShowShoppingNumCount()));
		}
	}

}
