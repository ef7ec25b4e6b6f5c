/*
 * Runs the account tab, showing a login form, a registration form or the logged-in account menu in
 * layoutBody, chosen by flags on the SoftApplication and by login state. It handles login, full
 * registration, quick registration by phone number and the order-list request. Each request goes
 * out through startURLDataThread with a what tag. The reply comes back to inflateByJson, which
 * parses the JSON and posts messages to handler. handleMessage then makes the screen changes and
 * starts other activities on the main thread. A successful registration is followed at once by a
 * login with the same credentials. A successful login stores an AccountBean in the application
 * before the SETTLE message picks the next screen.
 */
package eltario.her;

import static eltario.her.util.Tools.countShoppingcartNum;
import static eltario.her.util.Tools.newSelector;
import static eltario.her.util.Tools.showToast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.db.AccountBean;
import eltario.her.db.DBHelper;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.ObfuseTableBase64;
import eltario.her.util.OtherThread;
import eltario.her.util.Tools;

/**
 * Receives the JSON replies to its own requests through JsonInflater. It is also the click
 * listener for every button it creates, including those inside its dialogs. Form fields are
 * reassigned whenever a form is inflated, so onClick always compares against the form currently
 * shown.
 */
public class ActAccount extends ParentActivity implements View.OnClickListener,
		JsonInflater, DialogInterface.OnDismissListener {

	/**
	 * SETTLE, REGISTER and MYorder tag requests passed to startURLDataThread and come back as the
	 * what argument of inflateByJson. SETTLE, MYorder, LOGIN and REGISTER_FAIL are also the
	 * handler message codes switched on in handleMessage.
	 */
	private final static int SETTLE = 801;
	private final static int REGISTER = 803;
	private final static int LOGIN = 800;
	private final static int MYorder = 802;
	private final static int REGISTER_FAIL = 805;

	private SoftApplication application;
	private LayoutInflater inflater;
	private Handler handler;

	private LinearLayout layoutBody, mylistLayout;
	private ImageView imgViewLeft[];

	private TextView txtTitleView;

	private View viewBody;
	private EditText ext1Username, ext1Password;
	private EditText ext2Username, ext2Password, ext2Email, ext2PasswordConfirm,ext2PhoneNo;
	private CheckBox cbx1AutoLogin, cbx1ShowPassWord;
	private Button btn1Login, btn1Register,btnFastOrder;
	private Button btn2Register,btn2FastRegister;
	/**
	 * Phone number input of the quick-registration section; after validation its text becomes the
	 * new username.
	 */
	private EditText extFastRegister;
	private Button btnBack;

	private Dialog dialogShutdown;
	private Dialog dialogClearCookies;
	private Button btnExitShutdown, btnCancelShutdown,btnClearCache,btnClearCacheCancel;
	private Button go2PasswordChange,go2Account;
	/**
	 * Row labels for the logged-in menu: favorites, my orders, address management, password change
	 * and log out. Their index order must match myPicAccount and the btnAccount_view index checks
	 * in onClick.
	 */
	private String[] strAccount = { "我的收藏", "我的订单", "地址管理", "密码修改", "注销登录" };
	private Integer[] myPicAccount = { R.drawable.account_favorite,
			R.drawable.account_my_order, R.drawable.user_address_manage,
			R.drawable.account_password_modify, R.drawable.login_out };
	/**
	 * The per-row arrays are created only by inflateLogin. Until then btnAccount_view is null, and
	 * onClick tests for that before indexing it.
	 */
	private TextView[] txtAccountOpt;
	private View[] account_view;
	private View[] btnAccount_view;
	private ImageView[] imgLine;
	/**
	 * Id read by getFastUserID, or -1 when none is stored; any other value makes inflateLogout
	 * show the fast-order section.
	 */
	private long fastUserID;

	private RadioButton btnHome$Treasure;
	private RadioButton btnTreasureSearch;
	private RadioButton btnShoppingcart;
	private RadioButton btnAccount;
	private RadioButton btnMore;
	/**
	 * Credentials captured at click time and read again when the reply arrives. The login reply
	 * copies userName and password into the AccountBean, a registration reply resends them to
	 * login, and showHintDialog displays them.
	 */
	private String userName;
	private String password;
	private String email;
	private String cellPhone;
	private String passwordConfirm;
	/**
	 * Set when registration succeeds so that the chained login stores autoLogin = 1 whatever the
	 * checkbox says. It is cleared as soon as that login succeeds.
	 */
	private boolean loginByRegister;
	/**
	 * Set just before a quick-registration request and consumed by the SETTLE case to show the
	 * credentials dialog. It is reset on registration failure, so a later ordinary login does not
	 * show the dialog.
	 */
	private boolean register_by_fast;
	private Dialog dialogHint;
	/**
	 * These two flags make inflateLogin run at most once per activity instance. hadLogin goes
	 * false inside inflateLogin, and firstLogin goes false only in the SETTLE branch that calls
	 * it.
	 */
	private boolean firstLogin =true;
	private boolean hadLogin =true;
	/**
	 * True while the registration form is shown. The back key uses it to return to the login form,
	 * and initViews uses it to keep an already chosen registration form.
	 */
	private boolean isRegister =false;

	/**
	 * The Handler is built with this activity as its callback. Every message posted to it, from
	 * any thread, is therefore dispatched to handleMessage on the main thread that runs onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.l_act_body);
		loginByRegister = false;
		application = (SoftApplication) getApplication();
		countShoppingcartNum(this, application); // init shoppingNum
		handler = new Handler(this);
		initViews();
	}

	/**
	 * All view changes caused by network replies happen here, on the main thread. Every message,
	 * including the Const loading and error codes that have no case below, is also passed on to
	 * super.handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case LOGIN:
			Tools.showToast(this, msg.obj.toString());
			break;
		case SETTLE:
			// Leaving the registration state means the back key will show the exit dialog rather
			// than returning to the login form.
			isRegister = false;
			// Precedence: a pending settlement wins, then a quick registration, then building the
			// menu on the first login, and otherwise redisplaying the menu that already exists.
			// With a pending settlement, the new userID is filled into the settle data before this
			// activity hands over to the settle screen and finishes.
			if (application.getNeed2Settle()) {
				application.complementUserIDofSettleBean(
						application.getAccountBean().userID);
				Intent intent = new Intent(this, ActShoppingcartSettle.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else if(register_by_fast){
				register_by_fast = false;
				showHintDialog();
			}else if(firstLogin && hadLogin){
				firstLogin=false;
				inflateLogin();
			}else{
				// Reached only after inflateLogin has already filled viewBody's list, so the view
				// is reused rather than rebuilt. removeAllViews must come first because a view
				// cannot be added while it still has a parent.
				layoutBody.removeAllViews();
				txtTitleView.setText(getString(R.string.my_account, getString(R.string.mine), 1));
				((TextView) viewBody.findViewById(R.id.user_name)).setText(application.getAccountBean().name);
				LinearLayout.LayoutParams mylistparams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mylistparams.topMargin = 15;
				mylistparams.leftMargin = 10;
				mylistparams.rightMargin = 10;
				layoutBody.addView(viewBody, mylistparams);
			}
			break;
		case MYorder:
			Intent intent = new Intent(this, ActAccountOrder.class);
			// The whole reply body is passed on as a string extra, whatever its code value.
			intent.putExtra("json", msg.obj.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		case REGISTER_FAIL:
			Tools.showToast(this, msg.obj.toString());
			break;
		}
		return super.handleMessage(msg);
	}

	private void initViews() {
		inflater = this.getLayoutInflater();

		// initTitlebar must run before any inflate method, because each of them writes
		// txtTitleView.
		initTitlebar();
		initActionBar();
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		// Inflated once per activity. It is shared by inflateLogin and the SETTLE case, which
		// reattach it instead of inflating it again.
		viewBody = inflater.inflate(R.layout.act_account, null);

		//判断是否是注册 check if is register
		if (application.getNeed2Register()) {
			application.setNeed2Register(false);
			inflateRegister();
		} else {
			inflateLogout();
		}
		if (application.isLogin()) {
			inflateLogin();
		} else {
			if (application.getIsNeed2ShowRegister()) {
				application.setIsNeed2ShowRegister(false);
				inflateRegister();
			} else if (!isRegister) {
				inflateLogout();
			}
		}
		
	}

	private void initActionBar() {
		btnHome$Treasure = (RadioButton) findViewById(R.id.barBtnHome);

		btnHome$Treasure.setOnClickListener(this);
		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		// Marks the account tab as the current one.
		btnAccount.setChecked(true);
		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);

		TextView txtIconNum = (TextView) findViewById(R.id.txtIcon);
		// The badge stays in its layout state unless the application flag asks for the cart count
		// to be shown.
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIconNum.setVisibility(View.VISIBLE);
			txtIconNum.setText(String.valueOf(application
					.getIsNeed2ShowShoppingNumCount()));
		}
	}

	/**
	 * matches() requires the whole input to fit the pattern, not just a part of it.
	 */
	public static boolean checkPhone(String phone) {
		Pattern pattern = Pattern
				.compile("^13\\d{9}||14\\d{9}||15\\d{9}||18\\d{9}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}
	
	/**
	 * Shows the username and the generated password from a quick registration. Its two buttons are
	 * handled in onClick through go2Account and go2PasswordChange.
	 */
	private void showHintDialog() {
		dialogHint = new Dialog(this, R.style.myDialogStyle);
		dialogHint.setContentView(R.layout.dialong_fast_register_success);
		dialogHint.setTitle(R.string.hint_success);
		TextView txtName = (TextView)dialogHint.findViewById(R.id.fast_name);
		txtName.setText(userName);
		TextView txtPassWord = (TextView)dialogHint.findViewById(R.id.fast_pw);
		txtPassWord.setText(password);
		go2Account= (Button) dialogHint.findViewById(R.id.diaAccount);
		go2Account.setOnClickListener(this);
		go2Account.setBackgroundDrawable(newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));
		go2PasswordChange = (Button) dialogHint.findViewById(R.id.diaPwChange);
		go2PasswordChange.setOnClickListener(this);
		go2PasswordChange.setBackgroundDrawable(newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));
		dialogHint.show();

	}

	/**
	 * Rebuilds layoutBody with the login form and rebinds btn1Login, btn1Register, ext1Username,
	 * ext1Password and the checkboxes to the new views.
	 */
	private void inflateLogout() {
		txtTitleView.setText(getString(R.string.actionmyAccount,
				getString(R.string.login), 1));
		layoutBody.removeAllViews();
		View view = inflater.inflate(R.layout.state_logout, null);
		btn1Login = (Button) view.findViewById(R.id.actAccountBtnLogin);
		btn1Login.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, R.drawable.btn_normal));
		btn1Login.setOnClickListener(this);

		btn1Register = (Button) view.findViewById(R.id.actAccountBtnRegister);
		btn1Register.setBackgroundDrawable(newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));
		btn1Register.setOnClickListener(this);

		ext1Username = (EditText) view.findViewById(R.id.actAccountExtUsername);
		ext1Username
				.setBackgroundDrawable(newSelector(this,
						R.drawable.edt_box_normal, R.drawable.edt_box_selected,
						R.drawable.edt_box_selected, -1));
		ext1Password = (EditText) view.findViewById(R.id.actAccountExtPassword);
		ext1Password
				.setBackgroundDrawable(newSelector(this,
						R.drawable.edt_box_normal, R.drawable.edt_box_selected,
						R.drawable.edt_box_selected, -1));
		cbx1AutoLogin = (CheckBox) view.findViewById(R.id.actAccountCbxAutologin);
		cbx1ShowPassWord = (CheckBox) view
				.findViewById(R.id.actAccountCbxShowPassword);
		cbx1ShowPassWord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Switching the input type toggles the password between shown and masked; any
				// uncheck falls back to the masked variation.
				if (isChecked && buttonView == cbx1ShowPassWord) {
					ext1Password
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					ext1Password
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});
		//判断是否有游客订单
		fastUserID = getFastUserID();
		// -1 is the default returned when no fast user id is stored, so the fast-order section
		// stays hidden in that case.
		if(fastUserID!=-1){
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.fastLayout);
			layout.setVisibility(View.VISIBLE);
			btnFastOrder = (Button)view.findViewById(R.id.btnFastOrderCheck);
			btnFastOrder.setBackgroundDrawable(newSelector(this,
					R.drawable.btn_normal, R.drawable.btn_selected,
					R.drawable.btn_selected, R.drawable.btn_normal));
			btnFastOrder.setOnClickListener(this);
		}

		// The login form is added with a 10 pixel top margin and 5 pixel side margins.
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layParams.topMargin = 10;
		layParams.leftMargin = 5;
		layParams.rightMargin = 5;
		layoutBody.addView(view, layParams);
	}

	//获取用户id
	private long getFastUserID() {
		// Reads the long under fastuserid in the private log preferences, returning -1 when the
		// key is absent.
		SharedPreferences sp = getSharedPreferences("log",MODE_PRIVATE);
		return sp.getLong("fastuserid", -1);
	}

	private void inflateRegister() {
		// Set first, so that the back key and initViews see the registration state even before the
		// form is built.
		isRegister = true;
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		txtTitleView.setText(getString(R.string.actionmyAccount,
				getString(R.string.register), 1));
		layoutBody.removeAllViews();
		View view = inflater.inflate(R.layout.state_register, null);
		btn2Register = (Button) view.findViewById(R.id.actAccountBtnRegister);
		btn2Register.setBackgroundDrawable(newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, R.drawable.btn_normal));
		btn2Register.setOnClickListener(this);

		btn2FastRegister = (Button)view.findViewById(R.id.fast_register_btn);
		btn2FastRegister.setBackgroundDrawable(newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, -1));
		btn2FastRegister.setOnClickListener(this);
		
		extFastRegister = (EditText)view.findViewById(R.id.fast_cellphone_input);
		extFastRegister.setBackgroundDrawable(newSelector(this,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));
		ext2Username = (EditText) view.findViewById(R.id.actAccountExtUsername);
		ext2Username
				.setBackgroundDrawable(newSelector(this,
						R.drawable.edt_box_normal, R.drawable.edt_box_selected,
						R.drawable.edt_box_selected, -1));
		ext2Username.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Strips every percent sign as it is typed. setText fires this watcher again, but
				// that second pass finds no percent sign and stops. setSelection moves the cursor
				// to the end, because setText resets it.
				if(ext2Username.getText().toString().indexOf("%") !=-1){
					ext2Username.setText(ext2Username.getText().toString().replace("%", ""));
					ext2Username.setSelection(ext2Username.getText().toString().trim().length());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ext2Password = (EditText) view.findViewById(R.id.actAccountExtPassword);
		ext2Password
				.setBackgroundDrawable(newSelector(this,
						R.drawable.edt_box_normal, R.drawable.edt_box_selected,
						R.drawable.edt_box_selected, -1));
		ext2PhoneNo = (EditText)view.findViewById(R.id.actAccountPhone);
		ext2PhoneNo
		.setBackgroundDrawable(newSelector(this,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));
		
		ext2Email = (EditText)view.findViewById(R.id.actAccountEmail);
		ext2Email
		.setBackgroundDrawable(newSelector(this,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));
		ext2PasswordConfirm = (EditText) view
				.findViewById(R.id.actAccountExtPasswordConfirm);
		ext2PasswordConfirm.setBackgroundDrawable(newSelector(this,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, -1));
		// Reuses the cbx1ShowPassWord field, which now points at this form's checkbox. Its toggle
		// switches both password fields together.
		cbx1ShowPassWord = (CheckBox) view
				.findViewById(R.id.actAccountCbxShowPassword);
		cbx1ShowPassWord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked && buttonView == cbx1ShowPassWord) {
					ext2Password
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					ext2PasswordConfirm
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					ext2Password
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					ext2PasswordConfirm
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});
		layoutBody.addView(view, layParams);

	}

	/**
	 * Builds five menu rows and appends them to mylistLayout inside viewBody. Because rows are
	 * appended and never cleared, calling this twice would double the list; the hadLogin and
	 * firstLogin flags prevent that.
	 */
	private void inflateLogin() {
		hadLogin = false;
		txtTitleView.setText(getString(R.string.my_account,
				getString(R.string.mine), 1));
		layoutBody.removeAllViews();
		TextView txtName = (TextView) viewBody.findViewById(R.id.user_name);
		txtName.setText(application.getAccountBean().name);
		mylistLayout = (LinearLayout) viewBody.findViewById(R.id.list_account);
		account_view = new View[5];
		btnAccount_view = new View[5];
		txtAccountOpt = new TextView[5];
		imgViewLeft = new ImageView[5];
		imgLine = new ImageView[5];
		for (int i = 0; i < 5; i++) {
			account_view[i] = getLayoutInflater().inflate(
					R.layout.account_more_item, null);
			btnAccount_view[i] = account_view[i]
					.findViewById(R.id.btnLayout);
			btnAccount_view[i].setOnClickListener(this);
			btnAccount_view[i].setBackgroundDrawable(newSelector(this, -1,
					R.drawable.bg_focused, R.drawable.bg_focused, -1));
			txtAccountOpt[i] = (TextView) account_view[i]
					.findViewById(R.id.listItemTxt);
			txtAccountOpt[i].setText(strAccount[i]);
			imgViewLeft[i] = (ImageView) account_view[i]
					.findViewById(R.id.listItemIcon);
			imgViewLeft[i].setImageResource(myPicAccount[i]);
			imgLine[i] = (ImageView) account_view[i]
					.findViewById(R.id.img_line);
			imgLine[i].setBackgroundColor(Color.BLACK);
			// Index 4 is the last row, so its divider is hidden.
			if (i == 4) {
				imgLine[i].setVisibility(View.GONE);
			}
			mylistLayout.addView(account_view[i]);
		}
		LinearLayout.LayoutParams mylistparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mylistparams.topMargin = 15;
		mylistparams.leftMargin = 10;
		mylistparams.rightMargin = 10;
		layoutBody.addView(viewBody, mylistparams);

	}

	private void initTitlebar() {
		btnBack = (Button) findViewById(R.id.titlebarBack);
		btnBack.setVisibility(View.INVISIBLE);
		txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
	}

	@Override
	public void onClick(View v) {
		// Every click first hides the soft keyboard.
		Tools.hideKeyboard(this);
		if (v == btn1Login) {
			Tools.hideKeyboard(this);
			userName = ext1Username.getText().toString().trim();
			password = ext1Password.getText().toString().trim();
			application.getBaseShoppingUrlParams();
			// A username under 3 characters or a password under 6 characters, after trimming,
			// shakes both fields and sends no request. For example, "ab" with any password is
			// refused here.
			if (userName == null || userName.length() < 3 || password == null
					|| password.length() < 6) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.actAccountExtUsername).startAnimation(shake);
				findViewById(R.id.actAccountExtPassword).startAnimation(shake);
				showToast(this, getString(R.string.pleaseInputValidAccountInfo));
			} else {
				handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
				HashMap<String, String> map = application
						.getBaseShoppingUrlParams();
				// Username and password are URL-encoded before being joined into the query. The
				// request is tagged SETTLE, so its reply is handled by the SETTLE branch of
				// inflateByJson.
				map.put("from", String.valueOf(3));
				map.put("username", URLEncoder.encode(userName));
				map.put("pwd", URLEncoder.encode(password));
				map.put("cid", application.getChannel());
				String url = Tools.getUrlSubfix(map);
				url = Tools.getUrl(Tools.getUrlShopping("login.json"), url);
				startURLDataThread(url, SETTLE);
			}
		} else if (v == btnExitShutdown) {
			// Sets the application-wide exit flag before finishing. onResume checks this flag and
			// finishes too.
			application.setIsExit(true);
			dialogShutdown.dismiss();
			application.setIsExit(true);
			finish();
		} else if (v == btnCancelShutdown) {
			dialogShutdown.dismiss();
		} else if (v == btn1Register) {
			// Clears any pending settlement, so the login that follows a registration does not
			// jump to the settle screen.
			application.setNeed2Settle(false);
			inflateRegister();
		} else if (v == btn2Register) {//注册
			HashMap<String, String> map;
			Tools.hideKeyboard(this);
			userName = ext2Username.getText().toString().trim();
			password = ext2Password.getText().toString().trim();
			email = ext2Email.getText().toString().trim();
			cellPhone =ext2PhoneNo.getText().toString().trim();
			passwordConfirm = ext2PasswordConfirm.getText().toString().trim();
			// One combined test guards the request; the branches below then report the first
			// failing field in form order. Username is checked first, then password length, then
			// the match with the confirmation, then the phone, then the email.
			if (userName == null || userName.length() < 3 || password == null
					|| password.length() < 6 || passwordConfirm == null
					|| passwordConfirm.length() < 6
					|| !password.equals(passwordConfirm)
					|| cellPhone.length()!=11
					|| !checkPhone(cellPhone)
					|| email == null || email.length()<=3 || !checkEmail(email)) {
				if (userName.length() < 3) {
					Animation shake = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					findViewById(R.id.actAccountExtUsername).startAnimation(
							shake);
					showToast(this, getString(R.string.pleaseInputValidUserName));
				} else if (password.length() < 6) {
					Animation shake = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					findViewById(R.id.actAccountExtPassword).startAnimation(
							shake);
					showToast(this, getString(R.string.pleaseInputValidPassWord));
				} else if (!password.equals(passwordConfirm)) {
					Animation shake = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					findViewById(R.id.actAccountExtPasswordConfirm)
							.startAnimation(shake);
					showToast(this,
							getString(R.string.pleaseInputValidPassWordConfirm));
				}else if(!(cellPhone.length()>=11) || !checkPhone(cellPhone)){
					Animation shake = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					findViewById(R.id.actAccountPhone)
							.startAnimation(shake);
					showToast(this,
							getString(R.string.pleaseInputValidPhoneCall));
				}else if((email.indexOf("@")<1&&email.length()<5) || !checkEmail(email)){
					Animation shake = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					findViewById(R.id.actAccountEmail)
							.startAnimation(shake);
					showToast(this,
							getString(R.string.pleaseInputValidEmail));
				}else {
					// Reached when the combined test failed but no single-field branch matched,
					// for example a confirmation under 6 characters that still equals the password
					// cannot happen, so this is a catch-all.
					showToast(this, getString(R.string.pleaseInputValidAccountInfo));
				}
			} else {
				handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
				map = new HashMap<String, String>();
				map.put("imei", application.getIMEI());
				// The cert parameter is the IMEI bytes passed through ObfuseTableBase64.encode and
				// sent along with the raw IMEI.
				map.put("cert", new String(ObfuseTableBase64.encode(application
						.getIMEI().getBytes())));
				map.put("username", URLEncoder.encode(userName));
				map.put("email", URLEncoder.encode(email));
				map.put("pwd", URLEncoder.encode(password));
				map.put("qrpwd", URLEncoder.encode(passwordConfirm));
				map.put("cid", application.getChannel());
				map.put("from", String.valueOf(3));
				// The phone is sent without URL encoding; after validation it holds only the
				// digits checked by checkPhone.
				map.put("phone", cellPhone);
				String url = Tools.getUrlSubfix(map);
				url = Tools.getUrl(Tools.getUrlShopping("register.json"), url);
				handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
				startURLDataThread(url, REGISTER);
			}
		}else if(v==btn2FastRegister){//快速注册
			HashMap<String, String> map;
			map = new HashMap<String, String>();
			String phone = extFastRegister.getText().toString();
			if((phone.length()!=11 || !checkPhone(phone))){
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.fast_cellphone_input)
						.startAnimation(shake);
				showToast(this,
						getString(R.string.pleaseInputValidPhoneCall));
			}else{
				handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
				userName = extFastRegister.getText().toString();
				// A 6-digit zero-padded random number serves as both password and confirmation.
				// For example, nextInt returning 4217 gives "004217".
				password = passwordConfirm=String.format("%06d", new SecureRandom().nextInt(1000000));
				// A synthetic address is built from the phone number so the request carries the
				// same parameters as a full registration.
				email = userName + "@fastreg.example";
				map.put("imei", application.getIMEI());
				map.put("cert", new String(ObfuseTableBase64.encode(application
						.getIMEI().getBytes())));
				map.put("username", URLEncoder.encode(userName));
				map.put("email", URLEncoder.encode(email));
				map.put("pwd", URLEncoder.encode(password));
				map.put("qrpwd", URLEncoder.encode(passwordConfirm));
				map.put("cid", application.getChannel());
				map.put("from", String.valueOf(3));
				map.put("phone", phone);
				String url = Tools.getUrlSubfix(map);
				url = Tools.getUrl(Tools.getUrlShopping("register.json"), url);
				// Set before sending, so the SETTLE case that follows the chained login shows the
				// credentials dialog.
				register_by_fast = true;
				startURLDataThread(url, REGISTER);
			}
		}else if(v ==btnClearCache){
			// Deletes the recently viewed rows stored for the current userID, then closes the
			// database before dismissing the dialog.
			DBHelper dbHelper = new DBHelper(this,"recentlyviewed");
			dbHelper.openWritableDatabase();
			dbHelper.deleteRecentlyViewedByUser(String.valueOf(application.getAccountBean().userID));
			dbHelper.close();
			dialogClearCookies.dismiss();
		} else if(v==btnClearCacheCancel){
			dialogClearCookies.dismiss();
		} else if (v==go2Account) {
			dialogHint.dismiss();
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v==go2PasswordChange) {
			dialogHint.dismiss();
			Intent intent = new Intent(this, ActAccountPasswordModify.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnHome$Treasure) {
			Intent intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnTreasureSearch) {
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnAccount) {
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (btnAccount_view == null) {
			// the account item list exists only after login
		} else if (v == btnAccount_view[0]) {
			Intent intent = new Intent(this, ActAccountCollection.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnAccount_view[1]) {
			// Requests the order list for the stored userID. The MYorder reply carries the body on
			// to ActAccountOrder.
			handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
			HashMap<String, String> map = application.getBaseShoppingUrlParams();
			map.put("userid", String.valueOf(application.getAccountBean().userID));
			map.put("from", String.valueOf(3));
			String url = Tools.getUrlSubfix(map);
			url = Tools.getUrl(Tools.getUrlShopping("myorder.json"), url);
			startURLDataThread(url, MYorder);
		} else if (v == btnAccount_view[2]) {
			Intent intent = new Intent(this, ActAccountAddress.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// The suggestion flag is cleared before the address screen opens.
			application.setNeed2Suggestion(false);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnAccount_view[3]) {
			Intent intent = new Intent(this, ActAccountPasswordModify.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnAccount_view[4]) {
			// Drops the stored account and returns to the login form. The menu rows in viewBody
			// are kept and are not rebuilt on the next login.
			application.clearAccount();
			inflateLogout();
		}
	}

	public static boolean checkEmail(String email) {
		Pattern pattern = Pattern
				.compile("^\\w+([-.]\\w+)*@\\w+([-]\\w+)*\\.(\\w+([-]\\w+)*\\.)*[a-z]{2,3}$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Parses each reply and turns it into handler messages, so all view work happens in
	 * handleMessage rather than here.
	 */
	@Override
	public void inflateByJson(int type, String jsonStr, int what) {
		if (type == JsonInflater.TYPE_OK) {
			try {
				if (what == SETTLE) {
					// The loading dialog is dismissed for both login outcomes, including a login
					// chained from registration.
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					JSONObject obj = new JSONObject(jsonStr);
					if (obj.getInt("code") == 1) {
						JSONObject results = obj.getJSONObject("results");
						AccountBean bean = new AccountBean();
						bean.name = userName;
						bean.password = password;
						// The stored autoLogin is 1 or 0 from the login checkbox, forced to 1
						// after a registration.
						bean.autoLogin = cbx1AutoLogin.isChecked() ? 1 : 0;
						if (loginByRegister) {
							bean.autoLogin = 1;
							loginByRegister = false;
						}
						bean.userID = results.getLong("userid");
						application.setAccountBean(bean);
						// The SETTLE message is posted only after setAccountBean, because that
						// case reads userID and name back from the application.
						handler.sendEmptyMessage(SETTLE);
						// A separate request with flag=5 goes to Tools.NS_NEWSTAT_URL on an
						// OtherThread. Nothing here waits for its result.
						HashMap<String, String> map = application
								.getBaseUrlParams();
						map.put("flag", String.valueOf(5));
						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(Tools.NS_NEWSTAT_URL, url);
						OtherThread nsThread = new OtherThread(this, url, OtherThread.TYPE_LOGIN);
						nsThread.start();
					} else {
						// The server's results.message text is shown as a toast through the LOGIN
						// case.
						Message msg = new Message();
						String failHint = obj.getJSONObject("results")
								.getString("message");
						msg.obj = failHint;
						msg.what = LOGIN;
						handler.sendMessage(msg);
					}
				} else if (what == MYorder) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					JSONObject obj = new JSONObject(jsonStr);
					// Both outcomes post the same message, so ActAccountOrder receives the reply
					// whatever its code.
					if (obj.getInt("code") == 1) {
						Message msg = new Message();
						msg.what = what;
						msg.obj = jsonStr;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.obj = jsonStr;
						msg.what = what;
						handler.sendMessage(msg);
					}
				} else if (what == REGISTER) {
					// The loading dialog stays up on success because the chained login goes
					// straight out. Its SETTLE reply is what dismisses the dialog.
					JSONObject obj = new JSONObject(jsonStr);
					if (obj.getInt("code") == 1) {
						loginByRegister = true;
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("from", String.valueOf(3));
						map.put("username", URLEncoder.encode(userName));
						map.put("pwd", URLEncoder.encode(password));
						map.put("cid", application.getChannel());
						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(Tools.getUrlShopping("login.json"),
								url);
						startURLDataThread(url, SETTLE);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						// Clearing this flag stops a later successful login from showing the
						// quick-registration dialog.
						register_by_fast = false;
						String data = obj.getJSONObject("results").getString(
								"message");
						Message msg = new Message();
						msg.what = REGISTER_FAIL;
						msg.obj = data;
						handler.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				// Covers malformed JSON and missing code, results, message or userid keys by
				// posting FETCH_SERVER_FAIL.
				e.printStackTrace();
				handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
			}
		} else if (type == JsonInflater.TYPE_NETWORK_ERROR) {
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if (type == JsonInflater.TYPE_SERVER_ERROR) {
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			// arg1 carries the request tag, so the error handling can tell which request failed.
			msg.arg1 = what;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The back key is always consumed. On the registration form it returns to the login form;
	 * otherwise it opens an exit confirmation dialog whose buttons onClick handles.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isRegister){
				layoutBody.removeAllViews();
				isRegister = false;
				inflateLogout();
			}else{
				dialogShutdown = new Dialog(this, R.style.myDialogStyle);
				dialogShutdown.setContentView(R.layout.dialog_body_custom);

				dialogShutdown.setTitle(R.string.hint);
				TextView titleView = (TextView) dialogShutdown
						.findViewById(android.R.id.title);
				titleView.setTextColor(Color.BLACK);
				TextView txtHint = (TextView) dialogShutdown
						.findViewById(R.id.dialogBodyText);
				txtHint.setTextSize(20);
				txtHint.setText(R.string.app_messg03);
				btnExitShutdown = (Button) dialogShutdown
						.findViewById(R.id.dialogBtnOK);
				btnCancelShutdown = (Button) dialogShutdown
						.findViewById(R.id.dialogBtnCancel);

				btnExitShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
				btnCancelShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
				btnExitShutdown.setText(R.string.str_ok);
				btnCancelShutdown.setText(R.string.cancel);

				btnExitShutdown.setBackgroundDrawable(newSelector(this,
						R.drawable.btn_normal, R.drawable.btn_selected,
						R.drawable.btn_selected, R.drawable.btn_normal));
				btnCancelShutdown.setBackgroundDrawable(newSelector(this,
						R.drawable.btn_normal, R.drawable.btn_selected,
						R.drawable.btn_selected, R.drawable.btn_normal));
				btnExitShutdown.setOnClickListener(this);
				btnCancelShutdown.setOnClickListener(this);
				dialogShutdown.show();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The search key opens the search screen and then still falls through to
			// super.onKeyDown.
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	/**
	 * Closes this screen whenever the application exit flag is set, such as after the exit dialog
	 * was confirmed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (application.getIsExit()) {
			finish();
		}
	}
}
