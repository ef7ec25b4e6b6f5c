/*
 * Lets a logged-in user change the account password and routes the bottom action bar and back key
 * to other screens. onCreate reads the shared AccountBean and builds the form, and the modify
 * button checks the three fields against that bean before sending a uppwd.json request through
 * startURLDataThread. The reply comes back through inflateByJson, which only posts messages to the
 * handler, so any UI change happens in handleMessage. A successful change saves the new password
 * into the bean and returns to the account screen; a rejected one opens a dialog with the server's
 * message.
 */
package eltario.her;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.db.AccountBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;

/*
 * 修改账户密码<p>
 */

public class ActAccountPasswordModify extends ParentActivity implements View.OnClickListener, JsonInflater {
	/**
	 * btnModityAgin is the OK button of the failure dialog; it is rebuilt each time showPWFailHint
	 * runs.
	 */
	private Button btnCancel, btnModify, btnModityAgin, btnTitlebarRight;
	private EditText extPasswordOld;
	private EditText extPasswordNew, extPasswordConfirm;
	private SoftApplication application;
	private RadioButton btnHome$Treasure, btnTreasureSearch, btnShoppingcart, btnAccount, btnMore;
	private Handler handler;
	private TextView txtTitleView;
	private Dialog diaPWdityFail;
	/**
	 * Kept as fields so inflateByJson can copy passwordNew into the bean once the server confirms
	 * the change.
	 */
	private String passwordOld, passwordNew;
	/**
	 * Shared account record; its password field is the value the old-password input is checked
	 * against before any request is sent.
	 */
	private AccountBean bean;
	private LinearLayout layoutBody;
	private LayoutInflater inflater;
	private CheckBox cbx1ShowPassWord;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_act_body);

		application = (SoftApplication) getApplication();
		bean = application.getAccountBean();
		Tools.countShoppingcartNum(this, application);
		// Handler(this) uses this activity as the callback, so every message sent through it
		// reaches handleMessage below.
		handler = new Handler(this);
		initViews();
	}

	/*
	 * Handler消息接收处理
	 * @see eltario.her.ParentActivity#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Posted by inflateByJson after the server answers with code 1 and the bean already holds
		// the new password.
		case Const.ACT$ACCOUNT_PASSWORD_MODIFY:
			Tools.showToast(this, getString(R.string.accountPasswordModifySuccess));

			Intent intentOK = new Intent(this, ActAccount.class);
			intentOK.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentOK);
			finish();
			this.overridePendingTransition(0, 0);
			break;
		// Posted by inflateByJson with msg.obj set to the server's results.message text.
		case Const.ACT$ACCOUNT_PASSWORD_MODIFY_FAIL:
			showPWFailHint();
			((TextView) diaPWdityFail.findViewById(R.id.dialogBodyText)).setText(msg.obj.toString());
			break;
		default:
			break;
		}
		// Every message, including the two handled above, is also passed on to the parent, so its
		// own cases such as the loading-dialog messages still run.
		return super.handleMessage(msg);
	}

	/*
	 * 初始化控件
	 */
	private void initViews() {
		initTitlebar();
		initActionBar();
		inflater = getLayoutInflater();
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		// The form is inflated without a parent and attached to layoutBody at the end of
		// initViews, with the margins set there.
		View parentView = inflater.inflate(R.layout.account_password_change, null);

		cbx1ShowPassWord = (CheckBox) parentView.findViewById(R.id.actAccountCbxShowPassword);

		extPasswordOld = (EditText) parentView.findViewById(R.id.accountPasswordOld);
		extPasswordOld.setBackgroundDrawable(Tools.newSelector(this, R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));

		extPasswordNew = (EditText) parentView.findViewById(R.id.accountPasswordNew);
		extPasswordNew.setBackgroundDrawable(Tools.newSelector(this, R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));

		extPasswordConfirm = (EditText) parentView.findViewById(R.id.accountPasswordConfirm);
		extPasswordConfirm.setBackgroundDrawable(Tools.newSelector(this, R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));

		btnModify = (Button) parentView.findViewById(R.id.accountPasswordModify);
		btnModify.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal,
				R.drawable.btn_selected, R.drawable.btn_selected, R.drawable.btn_normal));
		btnModify.setOnClickListener(this);
		btnModify.setTextSize(Const.BUTTON_TEXT_SIZE);

		btnCancel = (Button)parentView.findViewById(R.id.accountPasswordCancel);
		btnCancel.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal,
				R.drawable.btn_selected, R.drawable.btn_selected, R.drawable.btn_normal));
		btnCancel.setOnClickListener(this);
		btnCancel.setTextSize(Const.BUTTON_TEXT_SIZE);

		cbx1ShowPassWord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The buttonView check matters because the same listener type could be attached
				// elsewhere; only this checkbox toggles visibility, and it changes all three
				// fields together.
				if (isChecked && buttonView == cbx1ShowPassWord) {
					// TYPE_TEXT_VARIATION_VISIBLE_PASSWORD shows the characters; the else branch
					// switches back to masked password input.
					extPasswordOld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					extPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					extPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					extPasswordOld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					extPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					extPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 20, 10, 0);
		layoutBody.addView(parentView, params);
	}

	/*
	 * showPWFailHint()方法—— 弹出修改密码失败的对话框
	 */
	private void showPWFailHint() {
		// A new Dialog is built on each call, so earlier instances are not reused and the field
		// always refers to the latest one.
		diaPWdityFail = new Dialog(this, R.style.myDialogStyle);
		diaPWdityFail.setContentView(R.layout.dialog_body_address);
		diaPWdityFail.setTitle(R.string.hint);
		TextView txtFail = (TextView) diaPWdityFail.findViewById(R.id.dialogBodyText);
		txtFail.setText(R.string.modify_fail);
		txtFail.setTextSize(17);

		btnModityAgin = (Button) diaPWdityFail.findViewById(R.id.dialogBtnOK);
		btnModityAgin.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal,
				R.drawable.btn_selected, R.drawable.btn_selected, -1));
		btnModityAgin.setOnClickListener(this);
		btnModityAgin.setText(getString(R.string.ensure));
		btnModityAgin.setTextColor(Color.BLACK);

		// The failure path can follow a network request, so the loading dialog is dismissed before
		// the hint is shown.
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		diaPWdityFail.show();
	}

	/*
	 * 初始化标题栏
	 */
	private void initTitlebar() {
		txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountModifyPassword);
		btnTitlebarRight = (Button) findViewById(R.id.titlebarBtnRight);
		// Set to INVISIBLE rather than GONE, so the button still takes up its place in the title
		// bar.
		btnTitlebarRight.setVisibility(View.INVISIBLE);
	}

	/*
	 * 初始化ActionBar中的按钮
	 */
	private void initActionBar() {
		btnHome$Treasure = (RadioButton) findViewById(R.id.barBtnHome);
		btnHome$Treasure.setOnClickListener(this);

		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);

		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);

		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		// The account tab is checked because this screen belongs to the account section.
		btnAccount.setChecked(true);

		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);

		TextView txtIcon = (TextView) findViewById(R.id.txtIcon);
		// The cart badge appears only when the application flag is set; its count comes from the
		// application as well.
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
		}
	};

	/*
	 * 点击事件处理
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			Tools.hideKeyboard(this);
			
			// The back-home flag decides where cancel goes; it is cleared before leaving so the
			// next screen does not act on it again.
			if (application.getIsNeed2BackHome()) {
				application.setIsNeed2BackHome(false);
				Intent intent = new Intent(this, ActHome.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				this.overridePendingTransition(0, 0);
				finish();
			} else {
				Intent intent = new Intent(this, ActAccount.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				this.overridePendingTransition(0, 0);
			}
		}
		else if (v == btnModify) {
			// All three inputs are trimmed, so spaces at either end never count toward the
			// six-character minimum.
			passwordOld = extPasswordOld.getText().toString().trim();
			passwordNew = extPasswordNew.getText().toString().trim();
			String passwordConfirm = extPasswordConfirm.getText().toString().trim();
			HashMap<String, String> map = new HashMap<String, String>();
			// The request is sent only if the old password has at least 6 characters and equals
			// bean.password, and the new and confirm values have at least 6 characters and match.
			// Example: bean password "abc123", inputs "abc123", "qwerty1", "qwerty1" passes and is
			// sent.
			if (passwordOld != null && passwordOld.length() >= 6 && passwordOld.equals(bean.password) && passwordNew != null
					&& passwordNew.length() >= 6 && passwordConfirm != null && passwordConfirm.length() >= 6
					&& passwordNew.equals(passwordConfirm)) {
				map.put("userid", String.valueOf(application.getAccountBean().userID));
				// Both passwords are URL-encoded because they become query parameters in the URL
				// that Tools.getUrlSubfix builds.
				map.put("pwd", URLEncoder.encode(passwordOld));
				map.put("newpwd", URLEncoder.encode(passwordNew));

				String urlString = Tools.getUrlSubfix(map);
				urlString = Tools.getUrl(Tools.getUrlShopping("uppwd.json"), urlString);
				handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
				// 801 is the thread ID that comes back as threadID in inflateByJson, where it is
				// copied into the server-error message.
				startURLDataThread(urlString, 801);

				Tools.hideKeyboard(this);
			} else if (passwordOld.length() == 0 || passwordNew.length() == 0 || passwordConfirm.length() == 0) {
				Tools.showToast(this, getString(R.string.passswordNull));
			} else if (!passwordOld.equals(bean.password)) {
				showPWFailHint();
			} else {
				Tools.showToast(this, getString(passwordNew.length() < 6 ? R.string.pleaseInputValidPassWord
						: R.string.pleaseInputValidPassWordConfirm));
			}
		}
		else if (v == btnModityAgin) {
			// Closes only the failure dialog and leaves the form as it is, so the user can edit
			// the fields and try again.
			diaPWdityFail.dismiss();
		} else if (v == btnHome$Treasure) {
			application.setIsNeed2BackHome(false);
			Intent intentHome = new Intent(this, ActHome.class);
			intentHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentHome);
			finish();
			this.overridePendingTransition(0, 0);
		} else if (v == btnTreasureSearch) {
			application.setIsNeed2BackHome(false);
			Intent intentSearch = new Intent(this, ActTreasureSearch.class);
			intentSearch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentSearch);
			finish();
			this.overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			application.setIsNeed2BackHome(false);
			Intent intentShoppingcart = new Intent(this, ActShoppingcart.class);
			intentShoppingcart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentShoppingcart);
			finish();
			this.overridePendingTransition(0, 0);
		} else if (v == btnAccount) {
			application.setIsNeed2BackHome(false);
			Intent intentAccount = new Intent(this, ActAccount.class);
			intentAccount.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentAccount);
			finish();
			this.overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			application.setIsNeed2BackHome(false);
			Intent intentMore = new Intent(this, ActMore.class);
			intentMore.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentMore);
			finish();
			this.overridePendingTransition(0, 0);
		}
	}

	/*
	 * JsonInflater接口回调方法
	 * 
	 * @see eltario.her.util.JsonInflater#inflateByJson(int,
	 * java.lang.String, int)
	 */
	@Override
	public void inflateByJson(int dataType, String json, int threadID) {
		// The loading dialog is dismissed before the result is checked, so it closes on success,
		// server rejection and error alike.
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		if (dataType == JsonInflater.TYPE_OK) {
			try {
				JSONObject jObject = new JSONObject(json);
				int code = jObject.getInt("code");
				// Only code 1 counts as success; any other code is treated as a rejection whose
				// text is read from results.message.
				if (code == 1) {
					bean.password = passwordNew;
					// Writing the updated bean back keeps the local check at the modify button in
					// step with the new password.
					application.setAccountBean(bean);
					Message msg = new Message();
					msg.what = Const.ACT$ACCOUNT_PASSWORD_MODIFY;
					handler.sendMessage(msg);

				} else {
					String failHint = jObject.getJSONObject("results").getString("message");
					Message msg = new Message();
					msg.what = Const.ACT$ACCOUNT_PASSWORD_MODIFY_FAIL;
					msg.obj = failHint;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (dataType == JsonInflater.TYPE_NETWORK_ERROR) {
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if (dataType == JsonInflater.TYPE_SERVER_ERROR) {
			Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			// The thread ID goes in arg1, so the server-error handling can tell which request
			// failed.
			msg.arg1 = threadID;
			handler.sendMessage(msg);
		}
	}

	/*
	 * 拦截返回键事件
	 * 
	 * @see android.app.Activity#onKeyDown(int,
	 * android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the same two routes as the cancel button, and returning true stops the
		// default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (application.getIsNeed2BackHome()) {
				application.setIsNeed2BackHome(false);
				Intent intent = new Intent(this, ActHome.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				this.overridePendingTransition(0, 0);
				finish();
			} else {
				Intent intent = new Intent(this, ActAccount.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				this.overridePendingTransition(0, 0);
				finish();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			this.overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// The shared exit flag lets this screen close itself when it comes back to the foreground
		// after the app has been told to exit.
		if (application.getIsExit()) {
			finish();
		}
	}
}
