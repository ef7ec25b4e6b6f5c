/*
 * Shows one product's name, price and description text inside the shared body layout, above a
 * bottom tab bar. onCreate reads the three values from the launching Intent into fields, and
 * initView then inflates the detail layout, fills it and wires the tab bar. Each tab, and the
 * search key, replaces this screen with another one without a transition animation. onResume
 * closes the screen whenever the application's exit flag is set.
 */
package eltario.her;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import eltario.her.util.Tools;

// 查看详情界面
public class ActTreasureDetailView extends ParentActivity implements View.OnClickListener {

	/**
	 * Container from l_act_body; the inflated detail layout is appended to it at the end of
	 * initView.
	 */
	private LinearLayout layoutBody;
	private TextView Detailview;
	private TextView txtGoodsName;
	private TextView txtGoodsPrice;
	/**
	 * Description from the "detail_html" extra; after onCreate it is never null or empty because
	 * of the fallback below.
	 */
	private String detail_html;
	private String price;
	private String name;
	private SoftApplication application;
	private TextView DetailWord;

	/** Bottom ActionBar */
	private RadioButton btnHomeTreasure;
	private RadioButton btnTreasureSearch;
	private RadioButton btnShoppingcart;
	private RadioButton btnAccount;
	private RadioButton btnMore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.l_act_body);

		application = (SoftApplication) this.getApplication();

		// Called before initView builds the tab bar, which reads the application's cart-count flag
		// and count.
		Tools.countShoppingcartNum(this, application);

		Intent intent = this.getIntent();
		
		detail_html = intent.getStringExtra("detail_html");
		// A missing or empty description is replaced with a placeholder, so the detail field never
		// shows blank.
		if (detail_html == null || detail_html.length() < 1) {
			detail_html = "无";
		}
		// Either extra may be absent; a missing name shows as empty text.
		price = intent.getStringExtra("goods_price");
		name = intent.getStringExtra("goods_name");
		this.initView();
	}

	public void initView() {
		this.initActionBar();
		this.layoutBody = (LinearLayout) this.findViewById(R.id.layoutBody);
		View view = this.getLayoutInflater().inflate(
				R.layout.l_act_detail_view, null);
		Detailview = (TextView) view.findViewById(R.id.web_view);
		txtGoodsName = (TextView) view.findViewById(R.id.detail_goods_name);
		txtGoodsPrice = (TextView) view.findViewById(R.id.detail_goods_price);
		DetailWord = (TextView) view.findViewById(R.id.detail_name);
		// setFakeBoldText draws the heading and, below, the product name with synthetic bold
		// instead of switching to a bold typeface.
		TextPaint  tmp = DetailWord.getPaint(); 
	        tmp.setFakeBoldText(true); 
		txtGoodsName.setText(name);
		TextPaint tp = txtGoodsName.getPaint(); 
	        tp.setFakeBoldText(true); 
		// String.valueOf on a null price yields the four characters "null", not an empty string.
		txtGoodsPrice.setText(String.valueOf(price));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		// The description is set as a plain String, so any markup it holds appears as literal text
		// rather than being rendered.
		Detailview.setText(detail_html);
				Detailview.setTextColor(Color.BLACK);
		// The params make the inflated view span the full width and centre it horizontally.
		layoutBody.addView(view, params);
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

		TextView txtIcon = (TextView) this.findViewById(R.id.txtIcon);

		// The cart badge keeps its layout state unless the application asks for a count; then it
		// shows it, e.g. a count of 3 becomes "3".
		if (this.application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(this.application
					.getIsNeed2ShowShoppingNumCount()));
		}
	}

	/**
	 * 处理ActionBar上item点击的事件
	 */
	public void onClick(View v) {
		// Each branch opens the chosen screen, finishes this one so it leaves the back stack, and
		// passes 0,0 to overridePendingTransition so the switch is not animated.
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

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without animation and consumes the key; search opens the search
		// screen and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();

			this.overridePendingTransition(0, 0);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(this, ActTreasureSearch.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);
			this.finish();

			this.overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	
	protected void onResume() {
		super.onResume();

		// With the exit flag set, this screen closes itself as soon as it returns to the
		// foreground.
		if (this.application.getIsExit()) {
			this.finish();
		}
	}

}
