/*
 * Shows a paged, sortable list of goods for one category and opens a chosen good's detail screen.
 * The first page comes as JSON in the launching intent. Later pages and re-sorts are fetched with
 * startURLDataThread; the results come back through inflateByJson and are turned into handler
 * messages that handleMessage acts on. goodsItems is the shared list behind the adapter: parsing
 * appends to it, and a sort click swaps it for an empty Vector before page 1 is fetched again.
 * Opening a detail chains three requests in a fixed order (info, images, comments) before
 * ActTreasureDetail starts with all three responses.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.adapter.GoodsListAdapter;
import eltario.her.bean.GoodsBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

/**
 * 商品列表
 */
public class ActTreasureList extends ParentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, JsonInflater, AbsListView.OnScrollListener, DialogInterface.OnDismissListener{
  	/** 应用程序对像 */
	private SoftApplication application;
	
	/** 读取URL上图片的管理类 */
	private URLImageManager urlImgMag;
	
	/**
	 * Container from l_act_body that receives the inflated viewBody in initViews.
	 */
	private LinearLayout layoutBody;
    	/** 应用程序主页面布局容器 */
	private View viewBody;
	
	/** 页标题 */
	private TextView txtTitleView;
	
	/**
	 * Created in onCreate with this activity as callback, so every message posted here, including
	 * those built from network results, arrives in handleMessage.
	 */
	private Handler handler;
	
	private ListView listGoods;
	
	private GoodsListAdapter listAdapter;
	
    /**
     * Items behind the list adapter; parsed pages are appended here, and a sort click replaces it
     * with an empty Vector.
     */
    private Vector<GoodsBean> goodsItems;
    
    /** 是否还有提装数据 */
    private boolean hasMore;
    
    /** 当前显示的页码 */
    private int page;
    
    /** 标题 */
    private String title;
    
    /** 分类的ID */
    private long parent_id;
    
    /** 二级分类的ID（从二级分类列表进入时） */
    private long second_id;
    
    /** 按时间按钮 */
    private Button btnByTime;
    
    /** 按人气 */
    private Button btnByPopularity;
    
    /** 按价格 */
    private Button btnByPrice;
    
    /** 当前显示最后一个商品的位置 */
    private int lastItem;
    
    /** 排序方式 */
    private int order;
    
	/** 主页Action bar上的“首页”按钮 */
    private RadioButton btnHomeTreasure;
    
	/** 主页Action bar上的“搜索”按钮 */
    private RadioButton btnTreasureSearch;
    
    /** 主页Action bar上的“购物车”按钮 */
    private RadioButton btnShoppingcart;
    
	/** 主页Action bar上的“个人中心”按钮 */
    private RadioButton btnAccount;
    
	/** 主页Action bar上的“更多”按钮 */
    private RadioButton btnMore;
    
    /** titlebar中的button */
    private Button btnTitlebarRight;
    
    /**
     * Id of the tapped good, kept across the three detail requests and passed on to the detail
     * screen.
     */
    private String goods_idSelected;
    
    private String goodsIconUrlSelected;
    
    /**
     * Raw goodsinfo.json response, stored only when its code is 1; jsonImage and jsonComment below
     * hold the next two responses of the same chain.
     */
    private String jsonDetail;
    
    private String jsonImage;
    
    private String jsonComment;
    
    /** Shoppingcart 数字 */
	private TextView txtIcon;

    /**
     * Builds the screen from intent data. initGoodsItems runs before handler is assigned, so on an
     * empty first page it skips its error message; initViews runs last because it needs title and
     * goodsItems.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.l_act_body);
		application = (SoftApplication)getApplication();
		Tools.countShoppingcartNum(this, application);
		urlImgMag = application.getURLImageManager();
		
		Intent intent = getIntent();
		
		title = intent.getStringExtra("title");
		page = 1;
		// Both ids default to 0 when the extra is absent; a second_id of 0 leaves "secondid" out
		// of every list request.
		second_id = intent.getLongExtra("second_id", 0);
		parent_id = intent.getLongExtra("parent_id", 0);
		// The caller passes the first page as JSON, so entering the screen makes no list request;
		// goodsItems is still null here, so a new Vector is returned.
		goodsItems = initGoodsItems(goodsItems, intent.getStringExtra("json"));
		handler = new Handler(this);
		
		// 0 is the order the by-time button sends, and initViews draws that button as selected.
		order = 0;
		
		initViews();
    }
    
	public boolean handleMessage(Message msg){
		switch(msg.what){
			// Result of a sort fetch. onClick replaced goodsItems with a new Vector, so a fresh
			// adapter over the current goodsItems is set instead of notifying the old one.
			case Const.ACT$TREASURE_LIST:{
				//设置listview
				listAdapter = new GoodsListAdapter(this, handler, goodsItems, GoodsListAdapter.TYPE_TREASURE, null);
				listGoods.setAdapter(listAdapter);
			    handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		    	
		    	break;
			}
			// Redraws rows for loaded images only while the adapter is not flinging; when
			// scrolling goes idle, onScrollStateChanged calls notifyDataSetChanged to catch up.
			case Const.REFRESH_NETWORK_IMG:{
			    synchronized(listAdapter){
			    	if(!listAdapter.getFling()){
						try {
		               		runOnUiThread(new Runnable(){
			            			public void run() {
			            				listAdapter.notifyDataSetChanged();
									}
			            		});
						} catch (Exception e) {
							e.printStackTrace();
		                }
			    	}
	
			    	break;
			    }
			}
			// msg.obj is the raw page JSON posted by inflateByJson; its items are appended to the
			// current goodsItems and the list is redrawn.
			case Const.UPDATE_LIST:{
				goodsItems = initGoodsItems(goodsItems, (String)msg.obj);
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			    synchronized(listAdapter){
					try {
	               		runOnUiThread(new Runnable(){
	            			public void run() {
	            				listAdapter.notifyDataSetChanged();
								}
	            		});
					} catch (Exception e) {
						e.printStackTrace();
	                }
					
					break;
			    }
			}
			// The server answered a page request with a code other than 1, so hasMore stays false
			// until a sort click sets it again.
			case Const.LIST_END:{
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				hasMore = false;
	    		Tools.showToast(this, getString(R.string.end_list));
				
				break;
			}
			// Posted only by the comment step in inflateByJson, after jsonDetail, jsonImage and
			// jsonComment have all been set.
			case 3:{
		    	Intent intent = new Intent(this, ActTreasureDetail.class);
		    	intent.putExtra("jsonDetail", jsonDetail);
		    	intent.putExtra("jsonImage", jsonImage);
		    	intent.putExtra("jsonComment", jsonComment);
		    	intent.putExtra("goods_id", goods_idSelected);
		    	intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	startActivity(intent);
				overridePendingTransition(0, 0);
				
				break;
			}
			case Const.ACT$SHOPPINGDOWN:{
				Tools.showToast(this, getString(R.string.shoppingdown));
				
				break;
			}
		}
		// Every message, whether handled above or not, is then passed to
		// ParentActivity.handleMessage, which also receives the loading-dialog and failure codes
		// this class posts.
		return super.handleMessage(msg);
	}
	
	/**
	 * 解析并存储商品信息
	 * @param vDataContainer 存储商品信息的容器
	 * @param dataStr 含有商品信息的字符串
	 */
	private Vector<GoodsBean> initGoodsItems(Vector<GoodsBean> vDataContainer, String dataStr){
		// Appends to vDataContainer, creating it if it is null, and returns it, so each caller
		// reassigns goodsItems from the result.
		try {
			JSONObject json = new JSONObject(dataStr);
			JSONArray arrData = json.getJSONArray("results");
			int size = arrData.length();
			JSONObject obj = null;
			GoodsBean goodsBean = null;
			
			if (vDataContainer == null) vDataContainer = new Vector<GoodsBean>();
			
			// An empty "results" array marks the end of the data: hasMore drops to false and
			// nothing is appended.
			if(size < 1){
				hasMore = false;
				// 在onCreate中调用时handler尚未创建
				if(handler != null){
					Message msg = new Message();
					msg.what = Const.UPDATE_LIST_ERROR;
					handler.sendMessage(msg);
				}
			}else{
				for(int i = 0; i<size; i++){
					obj = arrData.getJSONObject(i);
					goodsBean = new GoodsBean();
					goodsBean.name = obj.getString("name");
					goodsBean.goods_id = obj.getString("goods_id");
					goodsBean.imgPath = obj.getString("image");
					goodsBean.price = obj.getDouble("price");
					goodsBean.mark_price = obj.getDouble("mart_price");
					// Each price falls back to the other. For example, price 0 with mart_price
					// 59.9 gives both 59.9. If both are 0, both stay 0.
					if(goodsBean.mark_price == 0) goodsBean.mark_price = goodsBean.price;
					if(goodsBean.price == 0) goodsBean.price = goodsBean.mark_price;
					vDataContainer.add(goodsBean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Items parsed before the bad entry stay in the container, because the loop adds each
			// one as soon as it is read.
			handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
		}
		
		return vDataContainer;
	}
	
	/** 
	 * 初始化各个控件
	 */
	private void initViews(){
		// Needs title and goodsItems from onCreate. It first sets up the title bar and the action
		// bar from the outer layout, then the list and sort buttons inside viewBody.
		layoutBody = (LinearLayout)this.findViewById(R.id.layoutBody);
		viewBody = this.getLayoutInflater().inflate(R.layout.act_treasure_list_layout, null);
	    initTitlebar();
	    initActionBar();
	    listAdapter = new GoodsListAdapter(this, handler, goodsItems, GoodsListAdapter.TYPE_TREASURE, null);
	    
		listGoods = (ListView)viewBody.findViewById(R.id.treasure_list);
	    
		btnByTime = (Button)viewBody.findViewById(R.id.btn_time);
		btnByTime.setOnClickListener(this);
		// By-time uses the selected drawable in every state to match the starting order 0; the
		// other two sort buttons look normal until pressed.
		btnByTime.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_selected,R.drawable.btn_list_selected,R.drawable.btn_list_selected,R.drawable.btn_list_selected));
		btnByPopularity = (Button)viewBody.findViewById(R.id.btn_popularity);
		btnByPopularity.setOnClickListener(this);
		btnByPopularity.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,R.drawable.btn_list_selected));
		btnByPrice = (Button)viewBody.findViewById(R.id.btn_price);
		btnByPrice.setOnClickListener(this);
		btnByPrice.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,R.drawable.btn_list_selected));
		
		listGoods.setHorizontalScrollBarEnabled(true);
		listGoods.setFastScrollEnabled(true);
		listGoods.setCacheColorHint(Color.TRANSPARENT);
		listGoods.setAdapter(listAdapter);
		listGoods.setOnScrollListener(this);
		listGoods.setOnItemClickListener(this);

		LinearLayout.LayoutParams layParams = new LinearLayout
				.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutBody.setPadding(0, 0, 0, 0);
        layoutBody.addView(viewBody,layParams);
        
        // Runs after onCreate's parsing, so hasMore ends up true even when the first page was
        // empty; paging still needs more than 17 items in onScrollStateChanged.
        hasMore = true;
	}
	
	
	/**
	 * 初始化从Home也继承下来的actionbar。
	 */
	private void initActionBar(){
        
		btnHomeTreasure = (RadioButton)findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);
		// Checked so the home tab shows as active on this screen.
		btnHomeTreasure.setChecked(true);

		btnTreasureSearch = (RadioButton)findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		
		btnShoppingcart = (RadioButton)findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		
		btnAccount = (RadioButton)findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		
		btnMore = (RadioButton)findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);
		
        txtIcon = (TextView)findViewById(R.id.txtIcon);
        
        // The cart badge appears only when the application flag is set; onResume repeats this
        // check on every return to the screen.
        if(application.getIsNeed2ShowShoppingNum()){
        	txtIcon.setVisibility(View.VISIBLE);
        	txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
        }
    }
	
	
	/**
	 * 初始化title bar
	 */
	private void initTitlebar(){
		txtTitleView = (TextView)this.findViewById(R.id.titlebarTitle);
		
		txtTitleView.setText(title);

		btnTitlebarRight = (Button)this.findViewById(R.id.titlebarBtnRight);
		btnTitlebarRight.setText(R.string.search);
		btnTitlebarRight.setVisibility(View.VISIBLE);
		btnTitlebarRight.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_normal,R.drawable.btn_selected,R.drawable.btn_normal,R.drawable.btn_normal));
		// Made visible and then hidden, so the search listener wired below only runs if the button
		// is shown again.
		btnTitlebarRight.setVisibility(View.GONE);
		btnTitlebarRight.setOnClickListener(this);
	}
	
	/**
	 * Bar buttons open their screen without animation, and all of them except the title-bar search
	 * button also finish this activity. Each sort button redraws the highlight, resets list, page
	 * and hasMore, and fetches page 1 with its order value: popularity 3, price 1, time 0.
	 */
	public void onClick(View v) {
		if(v == btnTitlebarRight){
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}else if(v == btnHomeTreasure){
			Intent intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}else if(v == btnTreasureSearch){
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}else if(v == btnShoppingcart){
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}else if(v == btnAccount){
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}else if(v == btnMore){
			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}else if(v == btnByPopularity){
			btnByPopularity.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_selected,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			btnByPrice.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			btnByTime.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			// The fetched page fills this empty Vector, and the ACT$TREASURE_LIST message then
			// binds a new adapter to it.
			goodsItems = new Vector<GoodsBean>();
			page = 1;
			hasMore = true;
			
			order =3;
			
			this.go2GoodsList(order);
		}else if(v == btnByPrice){
			btnByPopularity.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			btnByPrice.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_selected,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			btnByTime.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			goodsItems = new Vector<GoodsBean>();
			page = 1;
			hasMore = true;
			
			order = 1;
			
			this.go2GoodsList(order);
		}else if(v == btnByTime){
			btnByPopularity.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			btnByPrice.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_normal,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			btnByTime.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_list_selected,R.drawable.btn_list_selected,R.drawable.btn_list_selected,-1));
			goodsItems = new Vector<GoodsBean>();
			page = 1;
			hasMore = true;
			
			order = 0;
			
			this.go2GoodsList(order);
		}
	}
    
    /**
     * Always asks for page 1 with 18 items. The ACT$TREASURE_LIST tag makes inflateByJson parse
     * the result into goodsItems and handleMessage rebind the adapter. The parameter hides the
     * field; callers pass the field.
     */
    public void go2GoodsList(int order){
    	handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		map.put("sortid", String.valueOf(parent_id));
		if(second_id != 0) map.put("secondid", String.valueOf(second_id));
		map.put("size", String.valueOf(18));
		map.put("page", String.valueOf(1));
		map.put("order",String.valueOf(order));
		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodslist.json"), url);
	    startURLDataThread(url, Const.ACT$TREASURE_LIST);
    }
	
	/**
	 * position indexes goodsItems directly. This is the first of three chained requests, and the
	 * loading dialog stays up until the comment step or a failure.
	 */
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3) {
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		goodsIconUrlSelected = goodsItems.elementAt(position).imgPath;
		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		goods_idSelected = goodsItems.elementAt(position).goods_id;
		map.put("goodsid", String.valueOf(goods_idSelected));
		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodsinfo.json"), url);
		startURLDataThread(url, Const.ACT$TREASURE_GOODSDETAIL);
	}
	
	/**
	 * 读取数据线程返回的解析数据接口
	 * @param type 0未知错误1网络不可用2正确字符串
	 * @param jsonStr 返回的json字符串
	 * @param what 标识符
	 */
	public void inflateByJson(int type, String jsonStr, int what) {
		// Only TYPE_OK responses are parsed. A network error or server error becomes a handler
		// message, and a server error carries the request tag in arg1.
		if(type == JsonInflater.TYPE_OK){
			switch(what){
				// Step one of the detail chain: a code of 1 stores the info and requests
				// goodsimage.json; any other code closes the dialog and reports a failure.
				case Const.ACT$TREASURE_GOODSDETAIL:{
					try {
						JSONObject json = new JSONObject(jsonStr);
						int code = json.getInt("code");
						if(code == 1){
							jsonDetail = jsonStr;
					    	HashMap<String, String> map = application.getBaseShoppingUrlParams();
					    	map.put("goodsid", String.valueOf(goods_idSelected));
					    	String url = Tools.getUrlSubfix(map);
					    	url = Tools.getUrl(Tools.getUrlShopping("goodsimage.json"), url);
							startURLDataThread(url, Const.ACT$TREASURE_IMAGE);
						}else{
							handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
							handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
					break;
				}
				// A paging response with code 1 is handed on raw, so parsing and appending happen
				// in handleMessage. Any other code ends paging through LIST_END.
				case Const.UPDATE_LIST:{
					try {
						JSONObject json = new JSONObject(jsonStr);
						int code = json.getInt("code");
						if(code == 1){
				    		handler.sendMessage(handler.obtainMessage(Const.UPDATE_LIST, jsonStr));
						}else{
                        	handler.sendEmptyMessage(Const.LIST_END);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
					
			    	break;
			    }
		    	// Sort results are parsed here without checking "code"; a response without
		    	// "results" takes the JSONException path in initGoodsItems.
		    	case Const.ACT$TREASURE_LIST:{
			    	goodsItems = initGoodsItems(goodsItems, jsonStr);
		    		handler.sendEmptyMessage(Const.ACT$TREASURE_LIST);
					
			    	break;
			    }
				// Step two of the detail chain: stores the images and requests goodscomment.json
				// for the same goods_idSelected.
				case Const.ACT$TREASURE_IMAGE:{
					try {
						JSONObject json = new JSONObject(jsonStr);
						int code = json.getInt("code");
						if(code == 1){
							jsonImage = jsonStr;
					    	HashMap<String, String> map = application.getBaseShoppingUrlParams();
					    	map.put("goodsid", String.valueOf(goods_idSelected));
					    	String url = Tools.getUrlSubfix(map);
					    	url = Tools.getUrl(Tools.getUrlShopping("goodscomment.json"), url);
							startURLDataThread(url, Const.ACT$GOODS_COMMENT);
						}else{
							handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
							handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
					break;
				}
				// The last step stores the comments without checking their code, then posts
				// message 3 to start the detail screen.
				case Const.ACT$GOODS_COMMENT:{
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

					jsonComment = jsonStr;
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}
		    }
		}else if(type == JsonInflater.TYPE_NETWORK_ERROR){
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		}else if(type == JsonInflater.TYPE_SERVER_ERROR){
			Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			msg.arg1 = what;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 在当前界面点击返回时执行
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back clears the shared image cache, finishes, and returns false without calling super.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	urlImgMag.clearCache();
	    	this.finish();
	    	overridePendingTransition(0, 0);
	    	
	        return false;
	    }else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * For example, firstVisibleItem 12 with 6 rows visible gives lastItem 18, and updateGridViews
	 * later selects row 17.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount;
	}

	/**
	 * The fling flag tells the adapter to hold redraws during fast scrolls. When scrolling stops
	 * on the last row with hasMore set and more than 17 items, the next page is requested. For
	 * example, an 18-item first page moves on to page 2, but a 10-item page never does.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState){
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
		  		listAdapter.setFling(false);
			    listAdapter.notifyDataSetChanged();
			    if(view.getLastVisiblePosition() == view.getCount()-1){
			    	if(hasMore&& (goodsItems.size()>17)){
			    	    page++;
				    	updateGridViews(page);
			    	}
			    }
		    	break;
		  	}
		  	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		  		listAdapter.setFling(false);
		  	
		  		break;
		  	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		  		listAdapter.setFling(true);
		  
		  		break;
		}
	}
	
	/**
	* 读取更多信息 并更新其gridView的内容
	*/
	private void updateGridViews(int page){
		// The UPDATE_LIST tag makes the response append to goodsItems. hasMore stays true until
		// LIST_END or an empty page clears it. Selecting lastItem - 1 keeps the last visible row
		// in place.
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		map.put("sortid", String.valueOf(parent_id));
		if(second_id != 0) map.put("secondid", String.valueOf(second_id));
		map.put("size", String.valueOf(18));
		map.put("page", String.valueOf(page));
		map.put("order",String.valueOf(order));
		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodslist.json"), url);
	    startURLDataThread(url, Const.UPDATE_LIST);
	    hasMore = true;
	    listGoods.setSelection(lastItem - 1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the application's exit flag is set this screen closes at once; otherwise the cart
		// badge is refreshed.
		if(application.getIsExit()){
			this.finish();
		}else if(application.getIsNeed2ShowShoppingNum()){
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
		}
	}
}
