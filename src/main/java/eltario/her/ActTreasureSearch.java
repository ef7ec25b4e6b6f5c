/*
 * Runs the product search screen. A search box with clear, search and voice buttons sits above a
 * floating cloud of hot keywords, and the cloud is swapped for a goods list once results arrive.
 * Searches, list taps and paging each start a URL fetch tagged with a request code. inflateByJson
 * parses the JSON and posts messages so that handleMessage changes views through the handler made
 * in onCreate. Opening a product chains three fetches (details, images, comments) keyed by
 * goods_idSelected, then starts ActTreasureDetail with all three JSON strings.
 */
package eltario.her;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import eltario.her.adapter.GoodsListAdapter;
import eltario.her.bean.GoodsBean;
import eltario.her.ui.KeywordsFlow;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

/**
 * One instance serves as the listener for view clicks, list item clicks, list scrolling and the
 * speech-choice dialog, so each callback must tell its sources apart by identity or type.
 */
public class ActTreasureSearch extends ParentActivity implements View.OnClickListener,
		JsonInflater, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		DialogInterface.OnClickListener{
	private SoftApplication application;
	private LayoutInflater inflater;
	private Handler handler;
	private LinearLayout layoutBody,layoutSearch;
	private URLImageManager urlImgMag;
	private Button btnClean, btnGoSearch;
	private EditText extSearch;
	private ListView listGoods;
	private GoodsListAdapter listAdapter;
	/**
	 * keywords is the current term and is reused by every later page request. The three json
	 * fields collect the detail-chain responses, and goods_idSelected is set by the row tap that
	 * starts that chain.
	 */
	private String keywords,jsonDetail,jsonImage,jsonComment,goods_idSelected;
	/**
	 * Set when a first page comes back full (more than 17 rows), set again before each page
	 * request, and cleared when a page request returns a code other than 1.
	 */
	private boolean hasMore;
	/**
	 * Replaced by a new Vector on each search with results, and appended to by UPDATE_LIST. The
	 * list adapter is built over this exact reference, so a new search needs a new adapter.
	 */
	private Vector<GoodsBean> goodsBeans;
	/**
	 * lastItem is the index just past the last visible row, taken from onScroll. page is 1-based
	 * and reset to 1 by every new search.
	 */
	private int lastItem, page = 1;
	private RadioButton btnHomeTreasure,btnTreasureSearch,btnShoppingcart,btnAccount,btnMore;
	private Dialog dialogShutdown;
	private TextView txtView;
	private Button btnTitlebarRight,btnExitShutdown,btnCancelShutdown;
	private KeywordsFlow keywordsFlow;
	/**
	 * feedKeywordsFlow reads exactly the first seven entries, so this array must keep at least
	 * seven.
	 */
	public static final String[] hotWords = { "香水","防晒","护发","保湿","新品","抗衰","美白"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		application = (SoftApplication)getApplication();
		Tools.countShoppingcartNum(this, application);
		urlImgMag=application.getURLImageManager();
		// May be null. It only pre-fills the search box; no search starts until the user asks for
		// one.
		keywords=getIntent().getStringExtra("query");
		// The handler uses this activity as its callback on the thread running onCreate. Results
		// posted from fetch callbacks are therefore handled on the UI thread.
		handler = new Handler(this);
		initViewsHandler();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Every message, matched here or not, is also passed to super.handleMessage. The
		// loading-dialog and fetch-failure codes are not handled in this switch.
		switch (msg.what) {
		case Const.REFRESH_NETWORK_IMG:
			ImageView imgView=(ImageView)msg.obj;
			// A missing tag becomes the four-letter text "null", which the length test (above 4)
			// skips.
			String tagStr=String.valueOf(imgView.getTag());
			if(tagStr!=null&&tagStr.length()>4){				
				Bitmap bitmap=urlImgMag.isUrlLoaded(tagStr, true);
				imgView.setImageBitmap(bitmap);
			}
			listAdapter.notifyDataSetChanged();
			break;
		case Const.UPDATE_LIST:
			// The adapter holds the same Vector as goodsBeans, so the appended page shows after
			// the notify.
			goodsBeans.addAll((Vector<GoodsBean>)msg.obj);
			listAdapter.notifyDataSetChanged();
			break;
		case Const.LIST_END:
			Tools.showToast(this, "没有更多的数据");
			break;
		// Posted when the first-page response has code 0.
		case Const.ACT$TREASURESEARCH_EMPTY:
			Animation shake = AnimationUtils.loadAnimation(ActTreasureSearch.this, R.anim.shake);
		    findViewById(R.id.searchEdit).startAnimation(shake);
		    findViewById(R.id.btn_seach).startAnimation(shake);
			Tools.showToast(this,getString(R.string.searchResultEmpty));
			break;
		case Const.ACT$TREASURESEARCH_INFLATE:
			inflateGridView();
			break;
		// Last step of the detail chain, reached after the comments response arrives. The keyword,
		// page and list are handed to the application before the screen is left.
		case Const.ACT$TREASURESEARCH_NEWBODYVIEW:
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			application.setSearchStruct(keywords,page,goodsBeans);
			Intent intent = new Intent(this, ActTreasureDetail.class);
			intent.putExtra("jsonDetail", jsonDetail);
			intent.putExtra("jsonImage", jsonImage);
			intent.putExtra("jsonComment", jsonComment);
			intent.putExtra("goods_id", goods_idSelected);
			intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
			// If ActTreasureDetail is already in the task, the activities above it are cleared
			// instead of a second copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			break;
		// Posted when the search response has a non-zero code but an empty results array.
		case 605:
			Tools.showToast(this,getString(R.string.searchEmpty));
			break;
		}
		return super.handleMessage(msg);
	}
	
	private void initViewsHandler() {
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		inflater=getLayoutInflater();
		initTitlebar();
		initActionBar();
		// Inflated without a parent, so the layout params passed to addView below decide its size.
		RelativeLayout laySearchInput = (RelativeLayout) inflater.inflate(R.layout.search_input, null);
		layoutSearch = (LinearLayout)inflater.inflate(R.layout.search_animation_layout,null);
		keywordsFlow=(KeywordsFlow)layoutSearch.findViewById(R.id.keywordsFlow);
		keywordsFlow.setDuration(800l);
		keywordsFlow.setOnItemClickListener(this);
		feedKeywordsFlow(keywordsFlow, hotWords);
		keywordsFlow.go2Show(KeywordsFlow.ANIMATION_IN);
		btnClean = (Button) laySearchInput.findViewById(R.id.btnClearEdit);
		btnClean.setOnClickListener(this);
		// Hidden until text exists. afterTextChanged then shows it while the box is non-empty and
		// hides it when the box is emptied.
		btnClean.setVisibility(View.INVISIBLE);
		extSearch = (EditText) laySearchInput.findViewById(R.id.searchEdit);
		extSearch.setBackgroundDrawable(Tools.newSelector(this,R.drawable.search_input_normal, -1, -1, -1));
		extSearch.setText(keywords);
		extSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0 && s != null) {
					btnClean.setVisibility(View.VISIBLE);
				} else 
					btnClean.setVisibility(View.INVISIBLE);
			}
		});
		btnGoSearch = (Button) laySearchInput.findViewById(R.id.btn_seach);
		btnGoSearch.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_search_normal, R.drawable.btn_search_selected, R.drawable.btn_search_selected, R.drawable.btn_search_normal));
		btnGoSearch.setOnClickListener(this);
		btnSpeech = (Button)laySearchInput.findViewById(R.id.searchBtnSpeech);
		btnSpeech.setBackgroundDrawable(Tools.newSelector(this, R.drawable.speech_normal, R.drawable.speech_selected, R.drawable.speech_selected, -1));
		btnSpeech.setOnClickListener(this);
		// The input row is full width and only as tall as its content, while the keyword cloud
		// added next fills the rest of the body.
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutBody.setOrientation(LinearLayout.VERTICAL);
		layoutBody.addView(laySearchInput, layParams);
		LinearLayout.LayoutParams layParamsKeyWord = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		layParamsKeyWord.gravity=Gravity.CENTER;
		layoutBody.addView(layoutSearch, layParamsKeyWord);
	}

	private void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr) {
		// The fixed count of seven means arr must hold at least seven strings, or the loop throws
		// ArrayIndexOutOfBoundsException; any extra entries are ignored.
		for (int i = 0; i < 7; i++) {
			String tmp = arr[i];
			keywordsFlow.feedKeyword(tmp);
		}
	}
	

	private void initActionBar(){
		btnHomeTreasure=(RadioButton)findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);
		btnTreasureSearch=(RadioButton)findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		btnTreasureSearch.setChecked(true);
		btnShoppingcart=(RadioButton)findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		btnAccount=(RadioButton)findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		btnMore=(RadioButton)findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);
		TextView txtIcon=(TextView)findViewById(R.id.txtIcon);
		// The cart count badge stays hidden unless the application says to show it.
		if(application.getIsNeed2ShowShoppingNum()){
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
		}
	}

	/**
	 * Runs on ACT$TREASURESEARCH_INFLATE after a search with results. It removes any earlier list
	 * and the keyword cloud, then builds a fresh adapter and ListView over the current goodsBeans.
	 */
	private void inflateGridView() {
		if (listGoods != null)
			layoutBody.removeView(listGoods);
		layoutBody.removeView(layoutSearch);
		layoutBody.setOrientation(LinearLayout.VERTICAL);
		listAdapter = new GoodsListAdapter(this, handler, goodsBeans,
				GoodsListAdapter.TYPE_TREASURE, keywords);
		listGoods = new ListView(this);
		listGoods.setAdapter(listAdapter);
		listGoods.setOnItemClickListener(this);
		listGoods.setVisibility(View.VISIBLE);
		// A transparent cache hint keeps the list from painting a solid colour behind rows while
		// scrolling.
		listGoods.setCacheColorHint(Color.TRANSPARENT);
		listGoods.setOnScrollListener(this);
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutBody.addView(listGoods, layParams);
	}

	/**
	 * A null or empty keyword only shakes the input and shows a hint. Otherwise it clears the old
	 * list and its image cache, resets page to 1 and requests page 1 of 18 rows. For example,
	 * tapping 防晒 sends keyword, page=1 and size=18 to goodslist.json, and the reply returns tagged
	 * ACT$TREASURESEARCH_SEARCH.
	 */
	private void go2Search(String keyword) {
		Tools.hideKeyboard(this);
		if (keyword!=null && keyword.length() > 0) {
			if(layoutBody.indexOfChild(listGoods)>=0){
				layoutBody.removeView(listGoods);
				urlImgMag.clearCache();
			}
			handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
			keywords=keyword;
			page=1;
			HashMap<String,String> map = application.getBaseShoppingUrlParams();
			// The single-argument encode uses the platform default charset.
			map.put("keyword", URLEncoder.encode(keyword));
			map.put("page", String.valueOf(page));
			// 18 rows per page; the checks for more than 17 elsewhere mean "a full page came
			// back".
			map.put("size", String.valueOf(18));
			String url=Tools.getUrlSubfix(map);
			url=Tools.getUrl(Tools.getUrlShopping("goodslist.json"),url);
			startURLDataThread(url, Const.ACT$TREASURESEARCH_SEARCH);
		} else {
			Animation shake = AnimationUtils.loadAnimation(ActTreasureSearch.this, R.anim.shake);
		    findViewById(R.id.searchEdit).startAnimation(shake);
		    findViewById(R.id.btn_seach).startAnimation(shake);
			Tools.showToast(this,getString(R.string.pleaseInputSearchKeyword));
		}
	}

	private void initTitlebar() {
		txtView = (TextView) findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.search);
		btnTitlebarRight = (Button) findViewById(R.id.titlebarBtnRight);
		btnTitlebarRight.setText(R.string.search);
		btnTitlebarRight.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onClick(View v) {
		// The first chain handles search-screen controls and the second handles the bottom bar and
		// keywords. Both chains run for every click.
		if (v == btnGoSearch) {
			go2Search(extSearch.getText().toString());
		} else if (v == btnExitShutdown) {
			// Raising the exit flag makes onResume finish any instance of this screen that resumes
			// while the flag is set.
			application.setIsExit(true);
			dialogShutdown.dismiss();
			application.setIsExit(true);
			finish();
		} else if (v == btnCancelShutdown) {
			dialogShutdown.dismiss();
		} else if (v == btnGoSearch) {
			go2Search(extSearch.getText().toString());
		} else if (v == btnClean) {
			btnClean.setVisibility(View.INVISIBLE);
			extSearch.setText("");
		} else if (v==btnSpeech){
			startVoiceRecognitionActivity();
		}
		// Each bottom-bar button starts its screen without animation and finishes this one.
		// overridePendingTransition(0, 0) also suppresses the closing transition. The search
		// button restarts this screen fresh, dropping any results.
		if(v==btnHomeTreasure){
			Intent intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}else if(v==btnTreasureSearch){
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}else if(v==btnShoppingcart){
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}else if(v==btnAccount){
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}else if(v==btnMore){
			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}else if ((v instanceof TextView)&&!(v instanceof Button)) {
			String kw = ((TextView) v).getText().toString();
			extSearch.setText(kw);
			go2Search(kw);
		}
	}
	
	private Button btnSpeech;
	private String[] arrSpeechKeyword;

	// 捕获语音
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * Queries for a matching activity before starting the recogniser. When none is installed it
	 * shows a hint dialog, because starting the intent would throw ActivityNotFoundException.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
		List<ResolveInfo> listResolveInfo=getPackageManager().queryIntentActivities(intent, 0);
		if(listResolveInfo==null||listResolveInfo.size()==0){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.speechRecognition);
			builder.setMessage(R.string.speechErrorHint);
			builder.setPositiveButton(R.string.ensure, null);
			Dialog dialog=builder.create();
			dialog.show();
		}else
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The candidates are copied into arrSpeechKeyword so the choice dialog's onClick can index
		// them by the chosen position.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			ArrayList<String> arrResults = intent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			int size=arrResults.size();
			arrSpeechKeyword=new String[size];
			for(int i=0;i<size;i++){
				arrSpeechKeyword[i]=arrResults.get(i);
			}
			arrResults.clear();
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.searchSpeechHint);
			builder.setItems(arrSpeechKeyword, this);
			builder.create().show();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	private String goodsIconUrlSelected;
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		goodsIconUrlSelected=goodsBeans.elementAt(position).imgPath;
		goods_idSelected=goodsBeans.elementAt(position).goods_id;
		HashMap<String,String> map = application.getBaseShoppingUrlParams();
		map.put("goodsid", String.valueOf(goods_idSelected));
		String url=Tools.getUrlSubfix(map);
		url=Tools.getUrl(Tools.getUrlShopping("goodsinfo.json"),url);
		startURLDataThread(url, Const.ACT$TREASURE_GOODSDETAIL);
	}

	/**
	 * Branches on the request code that started the fetch. Any exception, such as bad JSON or a
	 * missing key, ends in FETCH_SERVER_FAIL.
	 */
	@Override
	public void inflateByJson(int type, String jsonStr, int what) {
		try {
			if (what == Const.ACT$TREASURESEARCH_SEARCH) {// 搜索
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				JSONObject obj=new JSONObject(jsonStr);
				int code=obj.getInt("code");
				// Code 0 means no matches, so the input shakes and a toast is shown.
				if(code==0){
					Message msg = new Message();
					msg.what=Const.ACT$TREASURESEARCH_EMPTY;
					handler.sendMessage(msg);
					return;
				}else{
					JSONArray arrJson=obj.getJSONArray("results");
					if(arrJson.length()>=1){
						int size=arrJson.length();
						goodsBeans = new Vector<GoodsBean>();
						for(int i=0;i<size;i++){
							JSONObject objGoods=arrJson.getJSONObject(i);
							GoodsBean bean = new GoodsBean();
							bean.name = objGoods.getString("name");
							bean.goods_id = objGoods.getString("goods_id");
							bean.imgPath = objGoods.getString("image");
							bean.price = objGoods.getDouble("price");
							// First-page results have no separate marked price, so it copies the
							// selling price.
							bean.mark_price=bean.price;
							goodsBeans.add(bean);
						}
						// Exactly one full page of 18 sets hasMore; 12 rows would leave it
						// unchanged. The scroll check also requires more than 17 loaded rows, so a
						// short first page never pages further even if hasMore is still true from
						// an earlier search.
						if (goodsBeans.size() > 17)
							hasMore = true;
						handler.sendEmptyMessage(Const.ACT$TREASURESEARCH_INFLATE);
						return;
					}else{
						Message msg = new Message();
						msg.what=605;
						handler.sendMessage(msg);
					}
				}
			} else if(what==Const.ACT$TREASURE_GOODSDETAIL){// 进入商品详情
				// Detail step. On success the raw JSON is kept and the image request for the same
				// goods id follows.
				JSONObject obj=new JSONObject(jsonStr);
				int code=obj.getInt("code");
				if(code==0){
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					Message msg = new Message();
					msg.what=Const.FETCH_SERVER_FAIL;
					handler.sendMessage(msg);
					return;
				}else{
					jsonDetail=jsonStr;
					HashMap<String,String> map = application.getBaseShoppingUrlParams();
					map.put("goodsid", String.valueOf(goods_idSelected));
					String url=Tools.getUrlSubfix(map);
					url=Tools.getUrl(Tools.getUrlShopping("goodsimage.json"),url);
					startURLDataThread(url, Const.ACT$TREASURE_IMAGE);
				}
			}else if(what==Const.ACT$TREASURE_IMAGE){
				// Stored before the code check. Only code 1 moves on to the comments request.
				jsonImage=jsonStr;
				JSONObject obj=new JSONObject(jsonStr);
				int code=obj.getInt("code");
				if(code==1){
					HashMap<String,String> map = application.getBaseShoppingUrlParams();
					map.put("goodsid", String.valueOf(goods_idSelected));
					String url=Tools.getUrlSubfix(map);
					url=Tools.getUrl(Tools.getUrlShopping("goodscomment.json"),url);
					startURLDataThread(url, Const.ACT$GOODS_COMMENT);
				}else{
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
				}
			}else if(what==Const.ACT$GOODS_COMMENT){
				// The comment response is stored as it is, without checking its code, and closes
				// the chain.
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				jsonComment=jsonStr;
				Message msg = new Message();
				msg.what=Const.ACT$TREASURESEARCH_NEWBODYVIEW;
				handler.sendMessage(msg);
			}else if(what==Const.UPDATE_LIST){
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				JSONObject objList=new JSONObject(jsonStr);
				int code=objList.getInt("code");
				if(code==1){
					JSONArray arrJson=objList.getJSONArray("results");
					int size=arrJson.length();
					Vector<GoodsBean> more = new Vector<GoodsBean>();
					for(int i=0;i<size;i++){
						JSONObject obj=arrJson.getJSONObject(i);
						GoodsBean bean = new GoodsBean();
						bean.name = obj.getString("name");
						bean.goods_id = obj.getString("goods_id");
						bean.imgPath = obj.getString("image");
						bean.price=Tools.Price2Double(obj.getString("price"), ",");
						more.add(bean);
					}
					handler.sendMessage(handler.obtainMessage(what, more));
				}else{
					// Any code other than 1 stops further paging until the next page request sets
					// hasMore again.
					hasMore = false;
					Message msg=new Message();
					msg.what=Const.LIST_END;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back asks for confirmation instead of leaving and consumes the key. The dialog's buttons
		// are stored in fields so onClick can recognise them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialogShutdown = new Dialog(this, R.style.myDialogStyle);
			dialogShutdown.setContentView(R.layout.dialog_body_custom);
			dialogShutdown.setTitle(R.string.hint);
			((TextView) dialogShutdown.findViewById(android.R.id.title)).setTextColor(Color.BLACK);
			TextView txtHint = (TextView) dialogShutdown.findViewById(R.id.dialogBodyText);
			txtHint.setTextSize(20);
			txtHint.setText(R.string.app_messg03);
			btnExitShutdown = (Button) dialogShutdown.findViewById(R.id.dialogBtnOK);
			btnCancelShutdown = (Button) dialogShutdown.findViewById(R.id.dialogBtnCancel);
			btnExitShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnCancelShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnExitShutdown.setText(R.string.str_ok);
			btnCancelShutdown.setText(R.string.cancel);
			btnExitShutdown.setBackgroundDrawable(Tools.newSelector(ActTreasureSearch.this, R.drawable.btn_normal,R.drawable.btn_selected, R.drawable.btn_selected, -1));
			btnCancelShutdown.setBackgroundDrawable(Tools.newSelector(ActTreasureSearch.this,R.drawable.btn_normal, R.drawable.btn_selected,R.drawable.btn_selected, -1));
			btnExitShutdown.setOnClickListener(this);
			btnCancelShutdown.setOnClickListener(this);
			dialogShutdown.show();
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, rows 10 to 17 visible gives firstVisibleItem 10, 8 visible, so lastItem is
		// 18.
		lastItem = firstVisibleItem + visibleItemCount;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Tells the adapter whether a fling is in progress.
		case SCROLL_STATE_FLING:
			listAdapter.setFling(true);
			break;
		case SCROLL_STATE_IDLE:
			listAdapter.setFling(false);
			// When scrolling settles, redraws rows shown during the fling.
			listAdapter.notifyDataSetChanged();
			// Loads the next page only with the last row visible, hasMore set and at least one
			// full page loaded. For example, with 18 rows and the last visible position at 17 (the
			// count minus 1), page 2 is requested.
			if(view.getLastVisiblePosition()==view.getCount()-1&&hasMore&&goodsBeans.size()>17){
				handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
				// Incremented before the request and not rolled back when LIST_END arrives.
				page+=1;
				updateGridViews(page);
			}
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			listAdapter.setFling(false);
			break;
		}
	}
	/**
	 * Repeats the original keyword with the given page. hasMore stays true until the reply says
	 * otherwise, and setSelection keeps the last visible row in place while the page loads.
	 */
	private void updateGridViews(int page){
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		HashMap<String,String> map = application.getBaseShoppingUrlParams();
		map.put("keyword", String.valueOf(URLEncoder.encode(keywords)));
		map.put("size", String.valueOf(18));
		map.put("page", String.valueOf(page));
		String url=Tools.getUrlSubfix(map);
		url=Tools.getUrl(Tools.getUrlShopping("goodslist.json"),url);
		startURLDataThread(url, Const.UPDATE_LIST);
		hasMore=true;
		listGoods.setSelection(lastItem-1);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(arrSpeechKeyword!=null){
			// The bounds test skips any index outside the stored candidates.
			if(arrSpeechKeyword.length>which){
				extSearch.setText(arrSpeechKeyword[which]);
				go2Search(extSearch.getText().toString());
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if (application.getIsExit()) {
			finish();
		}
	}
}
