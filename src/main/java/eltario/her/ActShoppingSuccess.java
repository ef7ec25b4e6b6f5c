/*
 * Shows the order confirmation after checkout, using the order id and total passed in the
 * launching Intent, with the part from the full-width colon onward drawn in red. One button
 * returns to the home screen; the other, shown only to logged-in users, requests the order list
 * through startURLDataThread. The response arrives in inflateByJson, which posts messages to
 * handler, and handleMessage then opens ActAccountOrder with the JSON. The bottom tab bar switches
 * screens and finishes this one, and onResume finishes it when the application exit flag is set.
 */
package eltario.her;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import eltario.her.ui.DialogCacheClear;
import eltario.her.ui.DialogCacheClearComfirm;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;

/**
 * 购物成功界面
 */
public class ActShoppingSuccess extends ParentActivity implements
        View.OnClickListener, JsonInflater {
    private RadioButton btnHome, btnTreasureSearch;
    private RadioButton btnAccount, btnShoppingcart, btnMore;

    private SoftApplication application;
    private LinearLayout layoutBody;
    private TextView txtOrder, txtPrice;
    private Button btnGo2Look, btnGo2Order;
    /**
     * Falls back to 0.0 when the Intent has no "amount" extra.
     */
    private double amount;
    private String orderid;
    /**
     * Built with this activity as its Handler.Callback, so posted messages are handled in
     * handleMessage on the thread that ran onCreate, the UI thread.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_act_body);
        application = (SoftApplication) getApplication();
        Intent intent = getIntent();
        amount = intent.getDoubleExtra("amount", 0.0);
        orderid = intent.getStringExtra("orderid");
        handler = new Handler(this);
        initView();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 无可用网络
            case Const.NETWORK_NOUSEFUL:
                Tools.showToast(ActShoppingSuccess.this,
                        getString(R.string.noUserfulNetworkHint));
                break;
            case Const.NETWORK_SERVERERROR:
                Tools.showToast(ActShoppingSuccess.this,
                        getString(R.string.serverConnectionError));
                break;
            case Const.ACT$ACCOUNT_MY_ORDER:// 订单
                Intent intent = new Intent(ActShoppingSuccess.this,
                        ActAccountOrder.class);
                // The raw response JSON goes to ActAccountOrder unparsed, together with an
                // "stitle" extra of "y". CLEAR_TOP removes any activities above an existing
                // ActAccountOrder in the task.
                intent.putExtra("json", msg.obj.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                String sTitle = "y";
                bundle.putString("stitle",
                        sTitle);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                ActShoppingSuccess.this.finish();
                handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
                overridePendingTransition(0, 0);
                break;
            case Const.CLEAR_CACHE_IMG:// 清除缓存完毕
                // Once the image cache is cleared, a confirm dialog opens and receives the same
                // handler.
                DialogCacheClearComfirm dl = new DialogCacheClearComfirm(
                        ActShoppingSuccess.this, R.style.myDialogStyle);
                dl.setHanlder(handler);
                dl.show();
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Builds the tab bar and the confirmation body, then adds the body to layoutBody last.
     */
    public void initView() {
        initActionBar();
        layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
        View view = getLayoutInflater().inflate(R.layout.l_act_order_success,
                null);
        txtOrder = (TextView) view.findViewById(R.id.order_id);
        txtPrice = (TextView) view.findViewById(R.id.order_price);
        txtOrder.setText(this.getString(R.string.order_success_id, orderid));
        // 改变字体颜色
        String tmpOrder = txtOrder.getText().toString();
        // The formatted text must contain the full-width colon "：". If it is missing, indexOf
        // returns -1 and setSpan throws. For example, in the text "Order：A1" the colon is at index
        // 5, so red covers indices 5 to 7, including the colon itself.
        int orderIdx = tmpOrder
                .indexOf("：");
        SpannableStringBuilder styOrder = new SpannableStringBuilder(tmpOrder);
        styOrder.setSpan(new ForegroundColorSpan(Color.RED), orderIdx,
                tmpOrder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txtOrder.setText(styOrder);

        txtPrice.setText(this.getString(R.string.order_success_price,
                Tools.formatePrice(amount)));
        // 改变字体颜色
        String tmpPrice = txtPrice.getText().toString();
        // Follows the same colon rule as the order line, applied to the formatted price.
        int priceIdx = tmpPrice
                .indexOf("：");
        SpannableStringBuilder styPirce = new SpannableStringBuilder(tmpPrice);
        styPirce.setSpan(new ForegroundColorSpan(Color.RED), priceIdx,
                tmpPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txtPrice.setText(styPirce);
        btnGo2Look = (Button) view.findViewById(R.id.btn_go2look);
        btnGo2Order = (Button) view.findViewById(R.id.btn_go2order);
        btnGo2Look.setBackgroundDrawable(Tools.newSelector(this,
                R.drawable.btn_normal, R.drawable.btn_selected,
                R.drawable.btn_selected, -1));
        btnGo2Look.setOnClickListener(this);
        btnGo2Order.setBackgroundDrawable(Tools.newSelector(this,
                R.drawable.btn_normal, R.drawable.btn_selected,
                R.drawable.btn_selected, -1));
        btnGo2Order.setOnClickListener(this);
        // The order button is hidden for guests. Because of this, the click branch can read the
        // account bean's userID without a login check.
        if (!application.isLogin()) {
            btnGo2Order.setVisibility(View.GONE);
        }
        layoutBody.addView(view);
    }

    /**
     * Checks the shopping cart tab, not the current screen's own tab, so the bar shows that this
     * screen belongs to the cart flow.
     */
    private void initActionBar() {
        // actionbar_home按钮
        btnHome = (RadioButton) findViewById(R.id.barBtnHome);
        btnHome.setOnClickListener(this);
        // actionbar_treasure按钮
        btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
        btnTreasureSearch.setOnClickListener(this);
        // actionbar_shoppingcart按钮
        btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
        btnShoppingcart.setOnClickListener(this);
        btnShoppingcart.setChecked(true);
        // actionbar_account按钮
        btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
        btnAccount.setOnClickListener(this);
        btnMore = (RadioButton) findViewById(R.id.barBtnMore);
        btnMore.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnGo2Look) {
            // 跳转到前页
            Intent intent = new Intent(application, ActHome.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActShoppingSuccess.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnGo2Order) {
            // Shows the loading dialog before the request starts; inflateByJson dismisses it
            // whatever the outcome.
            handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
            // Starts from the application's base shopping parameters and adds userid and from=3.
            // The URL is myorder.json followed by the query suffix built from this map.
            HashMap<String, String> map = application.getBaseShoppingUrlParams();
            map.put("userid", String.valueOf(application.getAccountBean().userID));
            map.put("from",
                    String.valueOf(3));
            String url = Tools.getUrlSubfix(map);
            url = Tools.getUrl(
                    Tools.getUrlShopping("myorder.json"),
                    url);
            // ACT$ACCOUNT_MY_ORDER is the request code that inflateByJson and handleMessage match
            // to recognise this reply.
            startURLDataThread(url, Const.ACT$ACCOUNT_MY_ORDER);
        } else if (v == btnHome) {
            Intent intent = new Intent(ActShoppingSuccess.this, ActHome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActShoppingSuccess.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnTreasureSearch) {
            Intent intent = new Intent(ActShoppingSuccess.this,
                    ActTreasureSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActShoppingSuccess.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnShoppingcart) {
            Intent intent = new Intent(ActShoppingSuccess.this,
                    ActShoppingcart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActShoppingSuccess.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnAccount) {
            Intent intent = new Intent(ActShoppingSuccess.this,
                    ActAccount.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActShoppingSuccess.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnMore) {
            Intent intent = new Intent(ActShoppingSuccess.this, ActMore.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActShoppingSuccess.this.finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 跳转到前页
            Intent intent = new Intent(ActShoppingSuccess.this, ActShoppingcart.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Search also opens the cart, finishes this screen, then falls through to super.
            Intent intent = new Intent(ActShoppingSuccess.this,
                    ActShoppingcart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActShoppingSuccess.this.finish();
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void inflateByJson(int type, String jsonStr, int what) {
        handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
        // 返回数据有效则进行解析
        if (type == JsonInflater.TYPE_OK) {
            if (what == Const.ACT$ACCOUNT_MY_ORDER) {
                try {
                    Message msg = new Message();
                    msg.obj = jsonStr;
                    msg.what = Const.ACT$ACCOUNT_MY_ORDER;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type == JsonInflater.TYPE_NETWORK_ERROR) {
            // 不可用网络
            handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
        } else if (type == JsonInflater.TYPE_SERVER_ERROR) {
            // 网络超时，数据异常等原因无法得到响应数据
            Message msg = new Message();
            msg.what = Const.NETWORK_SERVERERROR;
            msg.arg1 = what;
            handler.sendMessage(msg);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuMemoery) {
            // 图片缓存详情，清除时以1601交回本界面
            DialogCacheClear dl = new DialogCacheClear(
                    ActShoppingSuccess.this, R.style.myDialogStyle);
            dl.setCacheHandler(handler);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (application.getIsExit()) {
            this.finish();
        }
    }

}
