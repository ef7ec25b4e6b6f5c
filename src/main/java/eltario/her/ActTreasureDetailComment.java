/*
 * Lists one product's comments from the JSON passed in the jsonComment extra, or shows an
 * empty-state picture with a button for writing a comment. onCreate parses the extra into
 * detailBean, and initView then draws either the list or the empty state. The comment buttons open
 * ActMakeComment without finishing this screen. When it returns to the front, onResume fetches
 * goodscomment.json again if the application's refresh flag is set; inflateByJson stores the reply
 * in jsonComment, and handleMessage parses it again and redraws the list. The bottom bar and the
 * search key leave for other screens and finish this one.
 */
package eltario.her;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import eltario.her.adapter.GoodsCommentAdapter;
import eltario.her.bean.CommentBean;
import eltario.her.bean.GoodsDetailBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;

public class ActTreasureDetailComment extends ParentActivity implements View.OnClickListener {
    private LinearLayout layoutBody;
    private GoodsDetailBean detailBean;
    private SoftApplication application;

    /**
     * The most recent comment JSON; a successful refetch replaces it, and it is parsed again on
     * every ACT$REFLRESH_COMMENT message.
     */
    private String jsonComment;

    // 顶部Bar
    private TextView txtTitileView;
    private Button btnTitlebarRight;

    private RadioButton btnAccount, btnHome, btnShoppingcart, btnMore, btnTreasureSearch;

    // 顶部留言条目
    private ListView listview;
    private GoodsCommentAdapter commentAdapter;
    private Handler handler;
    private Button btnGo2Comment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.l_act_body);
        Intent intent = this.getIntent();
        application = (SoftApplication) getApplication();
        Tools.countShoppingcartNum(this, application);
        jsonComment = intent.getStringExtra("jsonComment");
        detailBean = this.initGoodsDetailBean(jsonComment);
        handler = new Handler(this);
        initView();
    }

    /**
     * A code of 1 parses "results" into comment beans; any other code gives an empty array, so the
     * length check in initView picks the empty state. On a parse exception, arrComment is left at
     * the bean's initial value.
     */
    private GoodsDetailBean initGoodsDetailBean(String jsonComment) {
        GoodsDetailBean bean = new GoodsDetailBean();
        try {
            JSONObject json = new JSONObject(jsonComment);
            int result = json.getInt("code");
            if (result == 1) {// 有留言
                // 获取顶部留言集合
                JSONArray arr = json.getJSONArray("results");
                bean.arrComment = GoodsDetailBean.initComments(arr);
            } else {
                // 没有留言
                bean.arrComment = new CommentBean[] {};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    private void initView() {
        // The title bar must be set up first, because initComment and showCommentEmpty both change
        // the visibility of btnTitlebarRight.
        this.initTitlebar();
        this.initActionBar();
        layoutBody = (LinearLayout) this.findViewById(R.id.layoutBody);
        if (detailBean.arrComment.length > 0) {
            this.initComment();
        } else {
            this.showCommentEmpty();
        }
    }

    private void initComment() {
        View view = getLayoutInflater().inflate(R.layout.l_act_comment_list, null);
        listview = (ListView) view.findViewById(R.id.list_comment_detail);
        commentAdapter = new GoodsCommentAdapter(this, detailBean.arrComment);
        listview.setAdapter(commentAdapter);
        listview.setDivider(null);
        layoutBody.addView(view);
        // With comments on screen, the title-bar button is how the user reaches ActMakeComment.
        btnTitlebarRight.setVisibility(View.VISIBLE);
    }

    private void showCommentEmpty() {
        // Vertical orientation stacks the picture above the button; the title-bar button is
        // hidden, so btnGo2Comment is the only entry point to writing a comment.
        layoutBody.setOrientation(LinearLayout.VERTICAL);
        ImageView imgEmpty = new ImageView(this);
        imgEmpty.setScaleType(ImageView.ScaleType.CENTER);
        imgEmpty.setImageResource(R.drawable.no_comment);
        btnTitlebarRight.setVisibility(View.GONE);

        btnGo2Comment = new Button(this);
        btnGo2Comment.setText(R.string.go2comment);
        btnGo2Comment.setTextColor(Color.BLACK);
        btnGo2Comment.setTextSize(Const.BUTTON_TEXT_SIZE);
        btnGo2Comment.setOnClickListener(this);
        btnGo2Comment.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected,
                R.drawable.btn_selected, R.drawable.btn_normal));
        btnGo2Comment.setVisibility(View.VISIBLE);
        // The button is 200 by 60 pixels, with a 30-pixel top margin, centred; the picture spans
        // the full width with a 20-pixel top margin.
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(200, 60);
        layParams.topMargin = 30;
        
        LinearLayout.LayoutParams layParamsEmpty = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        layParamsEmpty.topMargin = 20;
        layParams.gravity = Gravity.CENTER;
        // The parameters are set on the button itself, because addView(btnGo2Comment) below passes
        // none.
        btnGo2Comment.setLayoutParams(layParams);
        
        layoutBody.addView(imgEmpty, layParamsEmpty);
        layoutBody.addView(btnGo2Comment);
    }

    private void initTitlebar() {
        txtTitileView = (TextView) this.findViewById(R.id.titlebarTitle);
        txtTitileView.setText(R.string.goodsCommentDetail);
        btnTitlebarRight = (Button) this.findViewById(R.id.titlebarBtnRight);
        btnTitlebarRight.setText(this.getString(R.string.comment));
        btnTitlebarRight.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_modify_normal,
                R.drawable.btn_modify_selected, R.drawable.btn_modify_selected, -1));
        btnTitlebarRight.setOnClickListener(this);
    }

    private void initActionBar() {
        btnHome = (RadioButton) this.findViewById(R.id.barBtnHome);
        btnHome.setOnClickListener(this);
        // Marks the home tab as the selected one in the bottom bar.
        btnHome.setChecked(true);
        btnTreasureSearch = (RadioButton) this.findViewById(R.id.barBtnSearch);
        btnTreasureSearch.setOnClickListener(this);
        btnShoppingcart = (RadioButton) this.findViewById(R.id.barBtnShoppingCart);
        btnShoppingcart.setOnClickListener(this);
        btnAccount = (RadioButton) this.findViewById(R.id.barBtnAccount);
        btnAccount.setOnClickListener(this);
        btnMore = (RadioButton) this.findViewById(R.id.barBtnMore);
        btnMore.setOnClickListener(this);
        TextView txtIcon = (TextView) this.findViewById(R.id.txtIcon);
        if (application.getIsNeed2ShowShoppingNum()) {
            txtIcon.setVisibility(View.VISIBLE);
            txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case Const.ACT$REFLRESH_COMMENT:
            //重新初始化「商品留言」数据 
            detailBean = this.initGoodsDetailBean(jsonComment);
            //初期化画面
            layoutBody.removeAllViews();
            this.initComment();
            handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
            break;
        case Const.ACT$REFLRESH_COMMENT_FAIL:
            // After the toast, control falls into default, which only breaks.
            Tools.showToast(this, this.getString(R.string.do_comment_fail));
        default:
            break;
        }
        return super.handleMessage(msg);
    }

    public void onClick(View v) {
        if (v == btnHome) {
            //開始ホーム画面
            Intent intent = new Intent(this, ActHome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnTreasureSearch) {
            //商品検索
            Intent intent = new Intent(this, ActTreasureSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnShoppingcart) {
            //开启购物车界面
            Intent intent = new Intent(this, ActShoppingcart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnAccount) {
            //开启「我的」界面
            Intent intent = new Intent(this, ActAccount.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnMore) {
        	// 直接开启「更多」界面
            Intent intent = new Intent(this, ActMore.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.finish();
            overridePendingTransition(0, 0);
		} else if (v == btnGo2Comment || v == btnTitlebarRight) {
			//开启「商品留言」界面
			Intent intent = new Intent(this, ActMakeComment.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	// 跳转到搜索界面
            Intent intent = new Intent(this, ActTreasureSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.finish();
            overridePendingTransition(0, 0);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the screen with no transition, and the event still goes on to the
            // default key handling.
            this.finish();
            overridePendingTransition(0, 0); 
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onResume() {
        super.onResume();
        // Closes this screen if the shared exit flag was set by the close-app dialog.
        if (application.getIsExit()) {
            this.finish();
        } else if (this.application.getNeed2ReflreshComment()) {
            layoutBody.removeAllViews();
            // The flag is cleared before fetching, so later resumes don't refetch unless it is set
            // again; the product id comes from the application, not from the JSON.
            application.setNeed2ReflreshComment(false);
            HashMap<String, String> map = application.getBaseShoppingUrlParams();
            map.put("goodsid", this.application.getGoodsID());
            String url = Tools.getUrlSubfix(map);
            url = Tools.getUrl(Tools.getUrlShopping("goodscomment.json"), url);
            startURLDataThread(url, Const.ACT$REFLRESH_COMMENT);
            handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
        }
    }

    public void inflateByJson(int flag, String data, int id) {
        if (flag == JsonInflater.TYPE_OK) {
            try {
                JSONObject json = new JSONObject(data);
                int result = json.getInt("code");
                //取得商品留言内容
                if (result == 1) {
                    // jsonComment is replaced before the message is posted, so handleMessage
                    // parses the new reply.
                    if (id == Const.ACT$REFLRESH_COMMENT) {
                    	jsonComment = data;
                        Message msg = new Message();
                        msg.what = Const.ACT$REFLRESH_COMMENT;
                        handler.sendMessage(msg);
                    }
                } else {
                    // On a non-1 code, jsonComment is left unchanged, so ACT$REFLRESH_COMMENT
                    // parses the previous JSON and redraws the old comments while closing the
                    // dialog, and ACT$REFLRESH_COMMENT_FAIL then shows the failure toast.
                    handler.sendEmptyMessage(Const.ACT$REFLRESH_COMMENT);
                    handler.sendEmptyMessage(Const.ACT$REFLRESH_COMMENT_FAIL);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error takes the same path as a non-1 code: the previous comments are
                // redrawn, then the failure toast is shown.
                handler.sendEmptyMessage(Const.ACT$REFLRESH_COMMENT);
                handler.sendEmptyMessage(Const.ACT$REFLRESH_COMMENT_FAIL);
            }
        } else if (flag == JsonInflater.TYPE_NETWORK_ERROR) {
            // Network and server errors are posted for the parent handler; for a server error,
            // arg1 carries the request id.
            handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
        } else if (flag == JsonInflater.TYPE_SERVER_ERROR) {
            Message msg = new Message();
            msg.what = Const.NETWORK_SERVERERROR;
            msg.arg1 = id;
            handler.sendMessage(msg);
        }
    }
}
