/*
 * Shows a form for writing a comment on the goods item whose ID the application holds, sends it as
 * a saveComment.json request, and routes the action-bar tabs to other screens. When the user is
 * logged in, the name field is prefilled and the account's userID is sent; otherwise the user ID
 * is -1. inflateByJson turns the server reply into handler messages, and handleMessage either
 * closes the screen on success or shows a toast on failure.
 */
package eltario.her;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;

public class ActMakeComment extends ParentActivity implements View.OnClickListener {

	private RadioButton btnAccount, btnHome$Treasure, btnTreasureSearch, btnShoppingcart, btnMore;
	private SoftApplication application;
	private LinearLayout layoutBody;
	private EditText edtName, edtComment;
	private Button btnDoComment;
	private Handler handler;
	/**
	 * Account userID when logged in, or -1 otherwise; it is sent as the user_id parameter.
	 */
	private long user_id;
	/**
	 * Stored as fields when the button is pressed, after trimming.
	 */
	private String name, comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		application = (SoftApplication) getApplication();
		Tools.countShoppingcartNum(this, application);
		handler = new Handler(this);
		initView();
	}

	private void initView() {
		initActionBar();
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		LayoutInflater inflater = getLayoutInflater();
		View commentView = inflater.inflate(R.layout.comment_layout, null);

		edtName = (EditText) commentView.findViewById(R.id.edt_comment_name);
		edtComment = (EditText) commentView.findViewById(R.id.edt_comment);
		btnDoComment = (Button) commentView.findViewById(R.id.do_comment);
		btnDoComment.setOnClickListener(this);
		btnDoComment.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));
		// Only the name is prefilled for logged-in users; the field stays editable and its current
		// text is what gets sent.
		if (application.isLogin()) {
			edtName.setText(application.getAccountBean().name);
			user_id = application.getAccountBean().userID;
		} else {
			user_id = -1;
		}
		layoutBody.addView(commentView);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// On success the loading dialog is dismissed, a flag asking for a comment refresh is set
		// in the shared application, and the screen closes without animation.
		case Const.ACT$DO_COMMENT_SUCCESS:
			Tools.showToast(this, getString(R.string.do_comment_success));
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			application.setNeed2ReflreshComment(true);
			finish();
			this.overridePendingTransition(0, 0);
			break;
		case Const.ACT$DO_COMMENT_SUCCESS_FAIL:
			Tools.showToast(this, getString(R.string.do_comment_fail));
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	/*
	 * 初始化ActionBar中的按钮
	 */
	private void initActionBar() {
		btnHome$Treasure = (RadioButton) findViewById(R.id.barBtnHome);
		btnHome$Treasure.setOnClickListener(this);
		// The home tab is shown as checked while this screen is open.
		btnHome$Treasure.setChecked(true);

		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);

		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);

		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);

		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);

		TextView txtIcon = (TextView) findViewById(R.id.txtIcon);
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
		}
	};

	@Override
	public void onClick(View v) {
		if (v == btnDoComment) {
			name = edtName.getText().toString().trim();
			comment = edtComment.getText().toString().trim();
			// Both fields must hold at least one character after trimming; the name is checked
			// first, so if both are empty only the name toast appears.
			if (name != null && name.length() >= 1) {
				if (comment != null && comment.length() >= 1) {

					// The base parameters come from the application, and the comment-specific keys
					// are added to them.
					HashMap<String, String> map = application.getBaseShoppingUrlParams();
					// Name and content are URL-encoded because they are sent as query parameters;
					// user_id and goods_id are added as they are.
					map.put("user_name", URLEncoder.encode(name));
					map.put("user_id", String.valueOf(user_id));
					map.put("content", URLEncoder.encode(comment));
					map.put("goods_id", application.getGoodsID());

					String urlSubfix = Tools.getUrlSubfix(map);
					String url = Tools.getUrl(Tools.getUrlShopping("saveComment.json"), urlSubfix);
					// Const.ACT$DO_COMMENT is the thread ID that inflateByJson checks before
					// reporting success.
					startURLDataThread(url, Const.ACT$DO_COMMENT);
					handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
				} else {
					Tools.showToast(this, getString(R.string.do_comment_null));
				}
			} else {
				Tools.showToast(this, getString(R.string.do_comment_name_null));
			}
		} else {
			if (v == btnHome$Treasure) {
				Intent intentHome = new Intent(this, ActHome.class);
				intentHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intentHome);
				finish();
				this.overridePendingTransition(0, 0);
			} else if (v == btnTreasureSearch) {
				Intent intentSearch = new Intent(this, ActTreasureSearch.class);
				intentSearch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intentSearch);
				finish();
				this.overridePendingTransition(0, 0);
			} else if (v == btnShoppingcart) {
				Intent intentShoppingcart = new Intent(this, ActShoppingcart.class);
				intentShoppingcart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intentShoppingcart);
				finish();
				this.overridePendingTransition(0, 0);
			} else if (v == btnAccount) {
				Intent intentAccount = new Intent(this, ActAccount.class);
				intentAccount.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intentAccount);
				finish();
				this.overridePendingTransition(0, 0);
			} else if (v == btnMore) {
				Intent intentMore = new Intent(this, ActMore.class);
				intentMore.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intentMore);
				finish();
				this.overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	public void inflateByJson(int DataType, String JsonStr, int threadID) {
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		if (DataType == JsonInflater.TYPE_OK) {
			try {
				JSONObject json = new JSONObject(JsonStr);
				int code = json.getInt("code");
				if (code == 1) {
					// Only a code 1 reply for the ACT$DO_COMMENT thread posts success; a code 1
					// reply for any other thread ID sends nothing.
					switch (threadID) {
					case Const.ACT$DO_COMMENT:
						Message msg = new Message();
						msg.what = Const.ACT$DO_COMMENT_SUCCESS;
						handler.sendMessage(msg);
						break;

					}

				} else {
					// Any code other than 1 shows the generic failure toast; no server message is
					// read.
					handler.sendEmptyMessage(Const.ACT$DO_COMMENT_SUCCESS_FAIL);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			if (DataType == JsonInflater.TYPE_NETWORK_ERROR) {
				handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);

			} else if (DataType == JsonInflater.TYPE_SERVER_ERROR) {
				Message msg = new Message();
				msg.what = Const.NETWORK_SERVERERROR;
				// The thread ID goes in arg1 so the server-error handling can tell which request
				// failed.
				msg.arg1 = threadID;
				handler.sendMessage(msg);

			}
		}
	}
}
