/*
 * Shows a five-row menu of help topics inside the shared body layout and swaps it for a scrolling
 * detail page when a row is tapped. onCreate refreshes the cart count, then initMoreView builds
 * the title bar, the bottom tab bar and the rows. onClick handles three kinds of view: the rows,
 * which open detail pages; the tab bar, which switches screens; and the quit dialog buttons.
 * viewBody and scrollView are each inflated once and moved in and out of layoutBody, so their text
 * is rewritten on every switch rather than rebuilt. iCount records whether a detail page is open,
 * which lets onKeyDown choose between restoring the menu and asking whether to quit.
 */
package eltario.her;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import eltario.her.util.Const;
import eltario.her.util.Tools;

public class ActMore extends ParentActivity implements View.OnClickListener {

    private LayoutInflater inflater;
    private View viewBody;
    private LinearLayout layoutBody;
    // 通用详情界面
    private ScrollView scrollView;
    /**
     * Both live inside scrollView and are reused for all five topics, so each row branch in
     * onClick must overwrite both texts.
     */
    private TextView txtDetailTitle, txtDetail;
    /**
     * Rebuilt on every back press made while the menu is showing. Until the first such press, this
     * field and the two dialog buttons below stay null.
     */
    private Dialog dialogShutdown;
    private Button btnExitShutdown, btnCancelShutdown;
    // actionbar
    private RadioButton btnHome, btnTreasureSearch, btnShoppingcart, btnAccount,
            btnMore;
    /**
     * Zero while the menu list is shown; a row tap raises it to 1, and a back press lowers it only
     * when it equals 1.
     */
    private int iCount;
    /**
     * Holds the state shared with other screens: the cart badge values read in initActionBar and
     * the exit flag set by the quit dialog.
     */
    private SoftApplication application;

    private TextView txtTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_act_body);
        // getApplication must return a SoftApplication, or this cast throws ClassCastException.
        application = (SoftApplication) getApplication();
        // Runs before the tab bar is built, because initActionBar reads the badge values from
        // application.
        Tools.countShoppingcartNum(ActMore.this, application);
        // 初始化view
        initMoreView();
    }

    /**
     * The same title text is put back by onKeyDown when a detail page closes.
     */
    private void initTitlebar() {
        this.txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
        this.txtTitleView.setText(getString(R.string.more));
    }

    private LinearLayout myMoreLayout;
    private View[] more_view;
    private View[] btnMore_view;
    /**
     * Parallel to myMoreIcon and to the branches in onClick: row i shows strMore[i] with icon
     * myMoreIcon[i], and branch i chooses its topic by the same index, so a reorder must touch all
     * three.
     */
    private int[] strMore = {R.string.mostQA, R.string.moreShoppingHelp,
            R.string.moreAfterSaleService, R.string.aboutHer, R.string.aboutUs};
    private TextView[] txtMore;
    private ImageView[] imgMoreLine, imgMoreLeft;
    private Integer[] myMoreIcon = {R.drawable.most_qa, R.drawable.diliver_way,
            R.drawable.service_help, R.drawable.about_us,
            R.drawable.more_support};

    /**
     * initTitlebar has to run first because it sets txtTitleView, which onClick and onKeyDown
     * later use.
     */
    private void initMoreView() {
        initTitlebar();
        // 获取actionbar并初始化
        initActionBar();
        // 初始化布局
        inflater = getLayoutInflater();
        // 主界面框架
        layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
        // 主界面
        viewBody = inflater.inflate(R.layout.more_layout, null);

        // Kept detached until a row is tapped; the same instance is re-added for every topic.
        scrollView = (ScrollView) getLayoutInflater().inflate(
                R.layout.more_detail, null);
        txtDetailTitle = (TextView) scrollView.findViewById(R.id.moreDetailTitle);
        txtDetail = (TextView) scrollView.findViewById(R.id.moreDetailContent);

        // 对界面元素初始化
        myMoreLayout = (LinearLayout) viewBody.findViewById(R.id.list_more);
        // The fixed count of 5 has to match the five entries in strMore and myMoreIcon, or the
        // loop reads past the end of those arrays.
        this.more_view = new View[5];
        this.btnMore_view = new View[5];
        this.txtMore = new TextView[5];
        this.imgMoreLine = new ImageView[5];
        this.imgMoreLeft = new ImageView[5];
        for (int i = 0; i < 5; ++i) {
            more_view[i] = getLayoutInflater().inflate(
                    R.layout.account_more_item, null);
            // Only the inner btnLayout view is clickable, and onClick finds the tapped row by
            // comparing references against these stored views.
            this.btnMore_view[i] = more_view[i].findViewById(R.id.btnLayout);
            this.btnMore_view[i].setOnClickListener(this);
            this.btnMore_view[i]
                    .setBackgroundDrawable(Tools.newSelector(
                            ActMore.this, -1, R.drawable.bg_focused,
                            R.drawable.bg_focused, -1));
            this.txtMore[i] = (TextView) more_view[i]
                    .findViewById(R.id.listItemTxt);
            this.txtMore[i].setText(strMore[i]);
            this.imgMoreLeft[i] = (ImageView) more_view[i]
                    .findViewById(R.id.listItemIcon);
            this.imgMoreLeft[i].setImageResource(myMoreIcon[i]);
            this.imgMoreLine[i] = (ImageView) more_view[i]
                    .findViewById(R.id.img_line);
            this.imgMoreLine[i].setBackgroundColor(Color.BLACK);
            // The last row gets no divider line below it.
            if (i == 4) {
                this.imgMoreLine[i].setVisibility(View.GONE);
            }
            myMoreLayout.addView(more_view[i]);
        }
        // Margins are in pixels. onKeyDown restores the menu with the same 15/10/10 values, so
        // keep the two places in sync.
        LinearLayout.LayoutParams mylistparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mylistparams.topMargin = 15;
        mylistparams.leftMargin = 10;
        mylistparams.rightMargin = 10;
        layoutBody.addView(viewBody, mylistparams);
    }

    /**
     * actionbar 初始化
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
        // actionbar_account按钮
        btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
        btnAccount.setOnClickListener(this);
        btnMore = (RadioButton) findViewById(R.id.barBtnMore);
        btnMore.setOnClickListener(this);
        btnMore.setChecked(true);

        TextView txtIconNum = (TextView) findViewById(R.id.txtIcon);
        if (application.getIsNeed2ShowShoppingNum()) {
            txtIconNum.setVisibility(View.VISIBLE);
            txtIconNum.setText(String.valueOf(application
                    .getIsNeed2ShowShoppingNumCount()));
        }
    }

    /**
     * The five row branches differ only in their string IDs. Each one clears the body, sets the
     * title bar and detail text, bolds the detail title and attaches scrollView. For example,
     * tapping row 2 shows moreAfterSaleService as both titles with moreAfterSaleServiceDetail as
     * the body.
     */
    @Override
    public void onClick(View v) {
        if (v == btnMore_view[0]) {
            layoutBody.removeAllViews();
            int titleDetailID = R.string.mostQA,
                    titlebarResID = R.string.mostQA,
                    detailID = R.string.mostQADetail;
            // Raises iCount to 1 so the next back press returns to the menu instead of opening the
            // quit dialog.
            ++iCount;
            if (titlebarResID != -1 && titleDetailID != -1 && detailID != -1) {
                txtTitleView.setText(titlebarResID);
                txtDetailTitle.setText(titleDetailID);
                // Changes the view's own paint, so the bold style stays in place for later topics.
                TextPaint tp = txtDetailTitle.getPaint();
                tp.setFakeBoldText(true);
                txtDetail.setText(detailID);
                scrollView.setVerticalScrollBarEnabled(false);
                // scrollView is reused, so without this reset a new topic would open at the
                // previous topic's scroll position.
                scrollView.scrollTo(0, 0);
            }
            // These tighter 3/3/10 pixel margins are used only for detail pages; the menu uses
            // 10/10/15.
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layParams.leftMargin = 3;
            layParams.rightMargin = 3;
            layParams.topMargin = 10;
            layoutBody.addView(scrollView, layParams);
        } else if (v == btnMore_view[1]) {
            layoutBody.removeAllViews();
            int titleDetailID = R.string.moreShoppingHelp, titlebarResID = R.string.moreShoppingHelp, detailID = R.string.moreShoppingHelpDetail;
            ++iCount;
            if (titlebarResID != -1 && titleDetailID != -1 && detailID != -1) {
                txtTitleView.setText(titlebarResID);
                txtDetailTitle.setText(titleDetailID);
                TextPaint tp = txtDetailTitle.getPaint();
                tp.setFakeBoldText(true);
                txtDetail.setText(detailID);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.scrollTo(0, 0);
            }
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layParams.leftMargin = 3;
            layParams.rightMargin = 3;
            layParams.topMargin = 10;
            layoutBody.addView(scrollView, layParams);
        } else if (v == btnMore_view[2]) {
            layoutBody.removeAllViews();
            int titleDetailID = R.string.moreAfterSaleService, titlebarResID = R.string.moreAfterSaleService, detailID = R.string.moreAfterSaleServiceDetail;
            ++iCount;
            if (titlebarResID != -1 && titleDetailID != -1 && detailID != -1) {
                txtTitleView.setText(titlebarResID);
                txtDetailTitle.setText(titleDetailID);
                TextPaint tp = txtDetailTitle.getPaint();
                tp.setFakeBoldText(true);
                txtDetail.setText(detailID);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.scrollTo(0, 0);
            }
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layParams.leftMargin = 3;
            layParams.rightMargin = 3;
            layParams.topMargin = 10;
            layoutBody.addView(scrollView, layParams);
        } else if (v == btnMore_view[3]) {
            /* 关于程序 */
            layoutBody.removeAllViews();
            // Sets the body before the title, unlike the other branches; the end result is the
            // same.
            int titleDetailID = R.string.aboutHer, titlebarResID = R.string.aboutHer, detailID = R.string.about_her_detail;
            ++iCount;
            if (titlebarResID != -1 && titleDetailID != -1 && detailID != -1) {
                txtTitleView.setText(titlebarResID);
                txtDetail.setText(detailID);
                txtDetailTitle.setText(titleDetailID);
                TextPaint tp = txtDetailTitle.getPaint();
                tp.setFakeBoldText(true);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.scrollTo(0, 0);
            }
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layParams.leftMargin = 3;
            layParams.rightMargin = 3;
            layParams.topMargin = 10;
            layoutBody.addView(scrollView, layParams);
        } else if (v == btnMore_view[4]) {
            /* 技术支持 */
            layoutBody.removeAllViews();
            // The title comes from aboutUs while the body text comes from moreSupportDetail.
            int titleDetailID = R.string.aboutUs, titlebarResID = R.string.aboutUs, detailID = R.string.moreSupportDetail;
            ++iCount;
            if (titlebarResID != -1 && titleDetailID != -1 && detailID != -1) {
                txtTitleView.setText(titlebarResID);
                txtDetailTitle.setText(titleDetailID);
                TextPaint tp = txtDetailTitle.getPaint();
                tp.setFakeBoldText(true);
                txtDetail.setText(detailID);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.scrollTo(0, 0);
            }
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layParams.leftMargin = 3;
            layParams.rightMargin = 3;
            layParams.topMargin = 10;
            layoutBody.addView(scrollView, layParams);
        } else if (v == btnExitShutdown) {
            // The exit flag is what other screens, such as ActShoppingSuccess in its onResume,
            // check so they finish as well once they come back to the front.
            application.setIsExit(true);
            dialogShutdown.dismiss();
            application.setIsExit(true);
            ActMore.this.finish();
        } else if (v == btnCancelShutdown) {
            dialogShutdown.dismiss();
        } else if (v == btnHome) {
            // Each tab switch starts its target with no animation and finishes this screen so
            // screens don't stack. overridePendingTransition(0, 0) after finish also suppresses
            // the closing animation.
            Intent intent = new Intent(ActMore.this, ActHome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActMore.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnTreasureSearch) {
            Intent intent = new Intent(ActMore.this,
                    ActTreasureSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActMore.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnShoppingcart) {
            Intent intent = new Intent(ActMore.this, ActShoppingcart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActMore.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnAccount) {
            Intent intent = new Intent(ActMore.this, ActAccount.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActMore.this.finish();
            overridePendingTransition(0, 0);
        } else if (v == btnMore) {
            // Starts a fresh ActMore, which returns to the menu list with iCount back at 0.
            Intent intent = new Intent(ActMore.this, ActMore.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            ActMore.this.finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (iCount == 1) {
                // Reverses a row tap: puts viewBody back with the menu margins and restores the
                // screen title.
                layoutBody.removeAllViews();
                --iCount;
                LinearLayout.LayoutParams mylistparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                mylistparams.topMargin = 15;
                mylistparams.leftMargin = 10;
                mylistparams.rightMargin = 10;
                layoutBody.addView(viewBody, mylistparams);
                txtTitleView.setText(getString(R.string.more));
            } else {
                // The dialog's buttons are connected to this activity's onClick, which dismisses
                // it or sets the exit flag and finishes.
                dialogShutdown = new Dialog(ActMore.this, R.style.myDialogStyle);
                dialogShutdown.setContentView(R.layout.dialog_body_custom);
                dialogShutdown.setTitle(R.string.hint);
                ((TextView) dialogShutdown.findViewById(android.R.id.title))
                        .setTextColor(Color.BLACK);
                TextView txtHint = (TextView) dialogShutdown
                        .findViewById(R.id.dialogBodyText);
                txtHint.setTextSize(20.0F);
                txtHint.setText(R.string.app_messg03);
                btnExitShutdown = (Button) dialogShutdown
                        .findViewById(R.id.dialogBtnOK);
                btnCancelShutdown = (Button) dialogShutdown
                        .findViewById(R.id.dialogBtnCancel);
                btnExitShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
                btnCancelShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
                btnExitShutdown.setText(R.string.str_ok);
                btnCancelShutdown.setText(R.string.cancel);

                btnExitShutdown
                        .setBackgroundDrawable(Tools
                                .newSelector(
                                        ActMore.this,
                                        R.drawable.btn_normal,
                                        R.drawable.btn_selected,
                                        R.drawable.btn_selected,
                                        R.drawable.btn_normal));
                btnCancelShutdown
                        .setBackgroundDrawable(Tools
                                .newSelector(
                                        ActMore.this,
                                        R.drawable.btn_normal,
                                        R.drawable.btn_selected,
                                        R.drawable.btn_selected,
                                        R.drawable.btn_normal));
                btnExitShutdown.setOnClickListener(this);
                btnCancelShutdown.setOnClickListener(this);
                dialogShutdown.show();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // This branch does not return, so the key event still reaches super.onKeyDown.
            Intent intent = new Intent(ActMore.this,
                    ActTreasureSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

}
