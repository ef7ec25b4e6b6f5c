/*
 * Shows the shop's top-level category list and moves on to the sub-category screen when a row is
 * tapped. onCreate requests sort.json through startURLDataThread. The reply arrives in
 * inflateByJson, which parses it into tFirstItems and posts messages that handleMessage acts on,
 * building an animated ListView. A row tap stores its position in selectedIdx and requests
 * secondsort.json. That reply, posted as message 3, opens ActTreasureItem with the raw JSON and a
 * title read from tFirstItems at selectedIdx, so tFirstItems must be filled before any tap is
 * handled. The bottom bar, the back key and the search key move to other screens or ask to close
 * the app.
 */
package eltario.her;

import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.adapter.GoodsItemAdapter;
import eltario.her.adapter.GoodsListAdapter;
import eltario.her.bean.GoodsBean;
import eltario.her.bean.TreasureItemBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;
import eltario.her.util.URLDataThread;

public class ActTreasure extends ParentActivity implements View.OnClickListener, JsonInflater, AdapterView.OnItemClickListener {

	private LinearLayout layoutBody;
	private ListView listTreasure;
	private SoftApplication application;

	private RadioButton btnAccount, btnHome, btnShoppingcart, btnMore, btnTreasureSearch;
	private TextView txtView, txtIcon;

	private Button btnTitlebarRight, btnGoSearch, btnExitShutdown, btnCancelShutdown;
	private EditText extSearch;

	private GoodsItemAdapter listAdapter;
	/**
	 * Filled by inflateByJson from the first reply before ACT$TREASURE_LIST_SUCCESS is posted;
	 * used both for the list adapter and for the title passed on with message 3.
	 */
	private TreasureItemBean[] tFirstItems;
	/**
	 * Position of the last tapped row, set in go2SecondList and read back when the second-level
	 * reply arrives.
	 */
	private int selectedIdx;

	private Handler handler;

	private GoodsListAdapter goodsListAdapter;
	private ListView gridGoods;
	private Vector<GoodsBean> goodsBeans;

	private Dialog dialogShutdown;
	private int page;
	private String keyword;
	private long goods_idSelected;
	private String goodsIconUrlSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		this.application = (SoftApplication) this.getApplication();
		application.getURLImageManager();
		Tools.countShoppingcartNum(this, application);
		// May be null if the intent carries no "query" extra; it is only stored into the
		// application's search state at ACT$TREASURESEARCH_NEWBODYVIEW.
		this.keyword = this.getIntent().getStringExtra("query");
		// The activity is the handler's callback, so every message posted below is handled by
		// handleMessage on the main thread that runs onCreate.
		this.handler = new Handler(this);
		initViews();
		HashMap<String, String> map = this.application.getBaseShoppingUrlParams();
		// The base shopping parameters become a query suffix that is appended to the sort.json
		// URL; the ACT$TREASURE_LIST tag lets inflateByJson tell this reply apart from the
		// second-level one.
		String url = Tools.getUrlSubfix(map); 
		url = Tools.getUrl(Tools.getUrlShopping("sort.json"), url);
		startURLDataThread(url, Const.ACT$TREASURE_LIST);
		// SHOW_LOADING_DIALOG matches no case here, so it is handled only by the parent's
		// handleMessage.
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case Const.REFRESH_NETWORK_IMG:
				goodsListAdapter.notifyDataSetChanged();
				break;
			//该「所有カテゴリー」的二级列表取得完成」的处理
			case 3:
				// Result of the second-level request: the raw JSON is handed over unparsed, and
				// the title comes from the first-level item at selectedIdx; this activity is not
				// finished, so it stays beneath the new screen.
				Intent intent = new Intent(this, ActTreasureItem.class);
				intent.putExtra("json", msg.obj.toString());
				intent.putExtra("title", tFirstItems[this.selectedIdx].itemName);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				break;
			case Const.ACT$TREASURE_LIST_SUCCESS:
				// Each row fades in over 50 ms while sliding down by its own height over 100 ms;
				// with a delay factor of 0.5 on the 100 ms set, each row starts 50 ms after the
				// one above it, so the third row begins at 100 ms.
				AnimationSet set = new AnimationSet(true);
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(50);
				set.addAnimation(animation);
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(100);
				set.addAnimation(animation);
				LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
				listAdapter = new GoodsItemAdapter(this, tFirstItems, 1);
				// A new ListView is created and added on each success message; the 10, 15, 10, 0
				// margins are in pixels.
				listTreasure = new ListView(this);
				listTreasure.setCacheColorHint(Color.TRANSPARENT);
				listTreasure.setDivider(this.getResources().getDrawable(R.drawable.line));
				listTreasure.setDividerHeight(1);
				listTreasure.setAdapter(listAdapter);
				listTreasure.setOnItemClickListener(this);
				listTreasure.setBackgroundResource(R.drawable.dialog_bg);
				listTreasure.setVerticalScrollBarEnabled(false);
				listTreasure.setLayoutAnimation(controller);
				LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layParams.setMargins(10, 15, 10, 0);
				layoutBody.addView(listTreasure, layParams);
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				break;

			case Const.ACT$TREASURESEARCH_EMPTY://search result is empty
				// The hint text travels in msg.obj, so the sender must set it.
				String failedHint = msg.obj.toString();
				Tools.showDialog(this, this.getString(R.string.searchResultEmpty), failedHint, R.drawable.infoicon);
				break;

			case Const.ACT$TREASURESEARCH_NEWBODYVIEW:
				// The current keyword, page and result list are saved in the application before
				// this screen finishes, so that later screens can read them back.
				application.setSearchStruct(this.keyword, this.page, this.goodsBeans);
				Intent goodsIntent = new Intent(this, ActTreasureDetail.class);
				goodsIntent.putExtra("json", msg.obj.toString());
				goodsIntent.putExtra("goods_id", this.goods_idSelected);
				goodsIntent.putExtra("goodsIconUrl", this.goodsIconUrlSelected);
				goodsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(goodsIntent);
				// Unlike message 3, this path finishes the activity, so back from the detail
				// screen does not return here.
				this.finish();
				overridePendingTransition(0, 0);
				break;

			case 605:
				Tools.showToast(this, this.getString(R.string.searchEmpty));
				break;
		}
		// Every message, whether matched above or not, is also passed on to the parent handler,
		// which is where the loading-dialog and error codes are handled.
		return super.handleMessage(msg);
	}

	/**
	 * Maps each entry of "results" to a bean, with sort_name as itemName and sort_id as cat_id. If
	 * parsing fails before the array is made it returns null; if it fails partway, the later slots
	 * stay null.
	 */
	private TreasureItemBean[] initFirstary(String dataStr){
		TreasureItemBean[] arr = null;
		try{
			JSONObject obj = new JSONObject(dataStr);
			JSONArray objArr = obj.getJSONArray("results");
			int size = objArr.length();
			arr = new TreasureItemBean[size];
			for(int i = 0; i < size; i++){
				obj = (JSONObject)objArr.get(i);
				TreasureItemBean bean = new TreasureItemBean();
				bean.itemName = obj.getString("sort_name");
				bean.cat_id = obj.getLong("sort_id");
				arr[i] = bean;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arr;
	}

	private void initViews() {
		layoutBody = (LinearLayout) this.findViewById(R.id.layoutBody);
		this.getLayoutInflater();
		initActionBar();
		initTitlebar();
	}

	/**
	 * ActionBarを初期化します。
	 */
	private void initActionBar(){
		btnHome = (RadioButton) this.findViewById(R.id.barBtnHome);
		btnHome.setOnClickListener(this);
		btnTreasureSearch = (RadioButton) this.findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		btnShoppingcart = (RadioButton) this.findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		btnAccount = (RadioButton) this.findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		// Marks the account tab as the selected one in the bottom bar.
		btnAccount.setChecked(true);
		btnMore = (RadioButton) this.findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);
		txtIcon = (TextView) this.findViewById(R.id.txtIcon);
		// The cart badge is only ever made visible here or in onResume, never hidden.
		if(this.application.getIsNeed2ShowShoppingNum()){
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(this.application.getIsNeed2ShowShoppingNumCount()));
		}
	}

	/**
	 * 画面タイトルバーを初期化する
	 */
	private void initTitlebar() {
		txtView = (TextView) this.findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.allTreasure);
	}

	@Override
	public void onClick(View v) {
		// The title-bar search button opens the search screen without finishing this one.
		if (v == btnTitlebarRight) {
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			//アプリ閉じます 
		} else if (v == btnExitShutdown) {
			// The exit flag is shared through the application, so onResume in this class and in
			// ActTreasureDetailComment will finish those screens once they come back to the front.
			application.setIsExit(true);
			dialogShutdown.dismiss();

			this.application.setIsExit(true);
			this.finish();
		} else if (v == btnCancelShutdown) {
			dialogShutdown.dismiss();
		} else if (v == btnGoSearch) {//see search result by entering keyword 
			String keyword = extSearch.getText().toString();
			go2Search(keyword);
		} else if(v == btnHome){
			Intent intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if(v == btnTreasureSearch){
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if(v == btnShoppingcart){
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if(v == btnAccount){
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if(v == btnMore){
			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * An empty or null keyword only shows a toast; otherwise any earlier result view is removed
	 * and a search request tagged ACT$TREASURESEARCH_SEARCH is started.
	 */
	private void go2Search(String keyword){
		Tools.hideKeyboard(this);
		if (keyword == null || keyword.length() <= 0) {
			Tools.showToast(this, this.getString(R.string.pleaseInputSearchKeyword));
		} else {
			if (layoutBody.indexOfChild(gridGoods) >= 0) {
				layoutBody.removeView(gridGoods);
			}
			this.handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
			URLDataThread gThread = new URLDataThread(this, this, Tools.getSearchUrl(keyword), Const.ACT$TREASURESEARCH_SEARCH);
			gThread.start();
		}
	}
	
	/**
	 *「カテゴリー」のクリックリスナー
	 */
	public void onItemClick(AdapterView<?> adapterView, View divView, int pos, long id) {
		// The loading dialog shown here is dismissed by inflateByJson just before message 3 is
		// posted.
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		this.go2SecondList(pos, id);
	}
	
	private void go2SecondList(int pos, long id){
		this.selectedIdx = pos;
		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		// The adapter's row id is sent as the sortid parameter of secondsort.json.
		map.put("sortid", String.valueOf(id));
		String url = Tools.getUrlSubfix(map); 
		url = Tools.getUrl(Tools.getUrlShopping("secondsort.json"), url);
		startURLDataThread(url, Const.ACT$TREASURE_SECONDARY_DATA);
	}

	/**
	 * Runs when a request started by this screen finishes. With TYPE_OK, the reply's "code" must
	 * equal 1; for example, code 1 with id ACT$TREASURE_LIST fills tFirstItems, while code 0 leads
	 * to a dismiss followed by FETCH_SERVER_FAIL.
	 */
	public void inflateByJson(int flag, String data, int id) {
		if (flag == JsonInflater.TYPE_OK) {
			try {
				JSONObject json = new JSONObject(data);
				int result = json.getInt("code");
				//取得した「カテゴリー」一覧表示します
				if(result == 1){
					if(id == Const.ACT$TREASURE_LIST){
						// tFirstItems is assigned before the success message is posted, so
						// handleMessage always sees the parsed array.
						tFirstItems = this.initFirstary(data);
						Message msg = new Message();
						msg.what = Const.ACT$TREASURE_LIST_SUCCESS;
						handler.sendMessage(msg);
					}else if(id == Const.ACT$TREASURE_SECONDARY_DATA){
						// The dismiss is queued ahead of message 3, so the dialog closes before
						// the next screen starts.
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						Message msg = new Message();
						msg.what = 3;
						msg.obj = data;
						handler.sendMessage(msg);
					}
				} else{
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (flag == JsonInflater.TYPE_NETWORK_ERROR) {
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if(flag == JsonInflater.TYPE_SERVER_ERROR){
			Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			// The request id travels in arg1, so the parent handler can tell which request failed.
			msg.arg1 = id;
			handler.sendMessage(msg);
		} 
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {//press  back key to close app
			// The confirm dialog is rebuilt on every back press; its two buttons route to onClick,
			// and returning true keeps the default back action from closing the activity.
			dialogShutdown = new Dialog(this, R.style.myDialogStyle);
			dialogShutdown.setContentView(R.layout.dialog_body_custom);
			dialogShutdown.setTitle(R.string.hint);
			TextView txtTitleView = (TextView) dialogShutdown.findViewById(android.R.id.title);
			txtTitleView.setTextColor(Color.BLACK);

			TextView textView = (TextView) dialogShutdown.findViewById(R.id.dialogBodyText);
			textView.setTextSize(20);
			textView.setText(R.string.app_messg03);
			btnExitShutdown = (Button) dialogShutdown.findViewById(R.id.dialogBtnOK);
			btnCancelShutdown = (Button) dialogShutdown.findViewById(R.id.dialogBtnCancel);
			btnExitShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnCancelShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);

			btnExitShutdown.setText(R.string.str_ok);
			btnCancelShutdown.setText(R.string.cancel);

			btnExitShutdown.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected, -1));
			btnCancelShutdown.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected, -1));

			btnExitShutdown.setOnClickListener(this);
			btnCancelShutdown.setOnClickListener(this);

			dialogShutdown.show();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// The search key opens the search screen without finishing this one, then falls
			// through to the default key handling.
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// Closes this screen if the exit flag is set; otherwise it refreshes the cart badge, whose
		// count may have changed while the screen was in the background.
		if(application.getIsExit()){
			this.finish();
		} else if(this.application.getIsNeed2ShowShoppingNum()){
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(this.application.getIsNeed2ShowShoppingNumCount()));
		}
	}
}
