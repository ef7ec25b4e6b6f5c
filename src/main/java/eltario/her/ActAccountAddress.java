/*
 * Shows the signed-in user's saved addresses in a list and lets the user add, edit or delete them,
 * or pick one for checkout when the screen is opened with the "choiceAddress" extra. onCreate
 * loads the addresses from the "address" table through DBHelper into vecAddressBean, and the
 * adapter displays that same vector. The edit dialogs and the row buttons report changes as
 * messages to handler. handleMessage writes each change to the database, updates the vector and
 * refreshes the adapter. While the list is empty, a hint dialog offers to add an address and the
 * add button is hidden. Most exits start the next activity without animation and finish this one;
 * forChoiceAddress and the application's back-home flag decide which activity.
 */
package eltario.her;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Vector;

import eltario.her.adapter.AccountAddressAdapter;
import eltario.her.bean.SettleBean;
import eltario.her.db.AddressBean;
import eltario.her.db.DBHelper;
import eltario.her.ui.DialogAddressEdit;
import eltario.her.util.Const;
import eltario.her.util.Tools;

/**
 * 地址管理
 */
public class ActAccountAddress extends ParentActivity implements
		OnClickListener ,OnItemClickListener{

	private SoftApplication application;
	private LinearLayout layoutBody;
	private Dialog dialogHint;
	private Handler handler;
	private TextView txtTitleView;
	private ListView listView;
	private AccountAddressAdapter adapter;
	/**
	 * Shared with the adapter, which gets this same reference, so in-place add or remove followed
	 * by notifyDataSetChanged updates the list; initViews treats null and empty alike as having no
	 * addresses.
	 */
	private Vector<AddressBean> vecAddressBean;
	private Button btnAdd, btnGo2AddAddress;
	/**
	 * True when opened with the "choiceAddress" extra; tapping a row then selects that address for
	 * settlement instead of opening the edit dialog.
	 */
	private boolean forChoiceAddress;
	/**
	 * Reset in initViews and set once any row button is clicked; in choice mode a true value keeps
	 * the back key from leaving.
	 */
	private boolean isModify;
	private DBHelper dbHelper;
	
	private RadioButton btnHomeTreasure, btnTreasureSearch, btnShoppingcart,
			btnAccount,btnMore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.l_act_body);
		application = (SoftApplication) this.getApplication();
		
		// The flag is cleared before the toast, so the suggestion appears once until something
		// sets the flag again.
		if(application.getNeed2Suggestion()){
			application.setNeed2Suggestion(false);
			Tools.showToast(this, getString(R.string.click_choice_address));
		}
		// Each use below opens the database, does one operation and closes it again.
		dbHelper=new DBHelper(this, "address");
		Intent intent = this.getIntent();
		forChoiceAddress = intent.getBooleanExtra("choiceAddress", false);

		// Addresses must be loaded before initViews, because the adapter and the empty-list check
		// both read vecAddressBean.
		initAddressBean();
		Tools.countShoppingcartNum(this, application);
		// Handler built with this activity as its callback, so messages sent to it, including
		// those from DialogAddressEdit, are dispatched to handleMessage on this thread; it must
		// exist before any dialog is given it.
		handler = new Handler(this);
		
		initViews();
	}
	
	private void initAddressBean(){
		dbHelper.openReadableDatabase();
		// The user id is passed to the query as a string, for example 42 becomes "42".
		vecAddressBean=dbHelper.getAllAddressBeans(String.valueOf(application.getAccountBean().userID));
		dbHelper.close();
	}

	@Override
	public boolean handleMessage(Message msg) {
		AddressBean addressBean;
		switch (msg.what) {
		case DialogAddressEdit.TYPE_ADD:
			// 新建地址
			addressBean = (AddressBean) msg.obj;
			dbHelper.openWritableDatabase();
			dbHelper.addAddressBean(addressBean, application.getAccountBean().userID);
			dbHelper.close();
			// The add button is hidden while the list is empty, so it is shown again after the
			// first address is added.
			vecAddressBean.add(addressBean);
			btnAdd.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			break;

		case DialogAddressEdit.TYPE_EDIT:
			// 修改地址
			addressBean = (AddressBean) msg.obj;
			dbHelper.openWritableDatabase();
			// An edit is saved with the same addAddressBean call as a new address; the vector
			// itself is not changed here, only the adapter is refreshed.
			dbHelper.addAddressBean(addressBean, application.getAccountBean().userID);
			dbHelper.close();
			adapter.notifyDataSetChanged();
			break;

		case Const.ACT$ACCOUNT_ADDRESS_REMOVE:
			// 删除地址
			addressBean = (AddressBean) msg.obj;
			dbHelper.openWritableDatabase();
			// Removed from both the database and the vector; removing the last entry brings back
			// the empty state of initViews, with the hint dialog shown and the add button hidden.
			dbHelper.deleteAddressBean(addressBean);
			dbHelper.close();
			vecAddressBean.remove(addressBean);
			
			if (vecAddressBean.size() < 1) {
				adapter.notifyDataSetChanged();
				showHintDialog();
				btnAdd.setVisibility(View.INVISIBLE);
			} else {
				adapter.notifyDataSetChanged();
			}

			break;
		// Choice mode returns to the settlement screen; otherwise the back-home flag chooses
		// ActHome (and is cleared) or ActAccount.
		case Const.ACT$ACCOUNT_NEET2BACK:
			Intent intent;
			if (forChoiceAddress) {
				intent = new Intent(this, ActShoppingcartSettle.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else if(application.getIsNeed2BackHome()){
				application.setIsNeed2BackHome(false);
				intent = new Intent(this, ActHome.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else {
				intent = new Intent(this, ActAccount.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
			break;
		}
		// Every message, handled or not, is also passed to the parent's handler.
		return super.handleMessage(msg);
	}
	
	private void initViews() {
		isModify = false;
		// 设置Titlebar
		initTitlebar();
		initActionBar();
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.address_list, null);

		layoutBody = (LinearLayout) this.findViewById(R.id.layoutBody);
		listView = (ListView) layout.findViewById(R.id.lvDetail);
		
		SettleBean settleBean=application.getSettleBean();
		// A toast is shown only when a settlement is in progress and the query gave no vector at
		// all.
		if(settleBean!=null&&vecAddressBean==null){
			Tools.showToast(this, getString(R.string.accountAddressHelp));
		}
		adapter = new AccountAddressAdapter(this, vecAddressBean,
				forChoiceAddress);
		listView.setAdapter(adapter);
		listView.setVerticalScrollBarEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(this);
		listView.setDivider(null);
		// With the divider drawable removed, the divider height only adds 10 pixels of empty space
		// between rows.
		listView.setDividerHeight(10);

		btnAdd = (Button) layout.findViewById(R.id.myButton);
		btnAdd.setOnClickListener(this);
		btnAdd.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal,
				R.drawable.btn_selected, R.drawable.btn_normal,R.drawable.btn_normal));

		layout.setLayoutParams(layParams);
		layoutBody.addView(layout);
		layoutBody.setPadding(0, 5, 0, 0);
		// Covers both a null result and an empty list from the query.
		if (vecAddressBean == null || vecAddressBean.size() == 0) {
			showHintDialog();
			btnAdd.setVisibility(View.INVISIBLE);
		}
	}

	private void initTitlebar() {
		txtTitleView = (TextView) this.findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountAddressManage);
	}
	
	/** 底部操作条 */
	private void initActionBar() {
		btnHomeTreasure = (RadioButton) this.findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);

		btnTreasureSearch = (RadioButton) this.findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);

		btnShoppingcart = (RadioButton) this
				.findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);

		btnAccount = (RadioButton) this.findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		// The account tab is checked because this screen sits under the account section.
		btnAccount.setChecked(true);

		btnMore = (RadioButton) this.findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);

		TextView txtIcon=(TextView)this.findViewById(R.id.txtIcon);
		// The cart badge shows the count kept by the application only when its flag is set.
		if(application.getIsNeed2ShowShoppingNum()){
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
		}
	}

	/***
	 * 显示没有地址信息Dialog
	 */
	private void showHintDialog() {
		// A new dialog is built on each call and replaces the field, so onClick dismisses only the
		// latest one.
		dialogHint = new Dialog(this, R.style.myDialogStyle);
		dialogHint.setContentView(R.layout.dialog_body_address);
		dialogHint.setTitle(R.string.hint);
		TextView txtTitleText = (TextView) dialogHint
				.findViewById(android.R.id.title);
		txtTitleText.setTextColor(Color.BLACK);

		TextView txtDialogText = (TextView) dialogHint
				.findViewById(R.id.dialogBodyText);
		txtDialogText.setText(R.string.accountAddressEmpty);

		btnGo2AddAddress = (Button) dialogHint.findViewById(R.id.dialogBtnOK);
		btnGo2AddAddress.setText(R.string.addAddressDia);
		btnGo2AddAddress.setTextSize(Const.BUTTON_TEXT_SIZE);
		btnGo2AddAddress.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal,
				R.drawable.btn_selected, R.drawable.btn_selected,-1));
		btnGo2AddAddress.setTextColor(Color.BLACK);
		btnGo2AddAddress.setOnClickListener(this);
		dialogHint.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back on the hint dialog leaves the screen: choice mode just finishes, otherwise
				// it goes to ActAccount; returning false leaves the key event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					if (forChoiceAddress) {
						dialogHint.dismiss();
						finish();
						overridePendingTransition(0, 0);
					} else {
						Intent intent = new Intent(ActAccountAddress.this,
								ActAccount.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						dialogHint.dismiss();

						finish();
						overridePendingTransition(0, 0);
					}
				}

				return false;
			}
		});
		dialogHint.show();
	}

	// 实现点击事件
	@Override
	public void onClick(View view) {
		Intent intent;
		// The add button and the hint dialog's button both open an empty add dialog; its result
		// comes back as a TYPE_ADD message.
		if (view == btnAdd || view == btnGo2AddAddress) {
			final long u_id=application.getAccountBean().userID;
			final DialogAddressEdit dlg = new DialogAddressEdit(this,
					R.style.myDialogStyle, DialogAddressEdit.TYPE_ADD,u_id);
			dlg.setAddressBean$Handler(null, handler);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back inside the add dialog closes the whole screen, not just the dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dlg.dismiss();
						finish();
						overridePendingTransition(0, 0);
					}

					return false;
				}
			});
			dlg.show();

			// The hint dialog is dismissed only after the add dialog is shown, so one of them is
			// always on screen.
			if (dialogHint != null) {
				dialogHint.dismiss();
			}
		} else if (view == btnHomeTreasure) {
			application.setIsNeed2BackHome(false);
			intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);

		} else if (view == btnTreasureSearch) {
			application.setIsNeed2BackHome(false);
			intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if (view == btnShoppingcart) {
			application.setIsNeed2BackHome(false);
			intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);

		} else if (view == btnAccount) {
			application.setIsNeed2BackHome(false);
			intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if (view == btnMore) {
			application.setIsNeed2BackHome(false);
			intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);

		} else if (view instanceof Button) {
			isModify = true;
			// 修改地址信息或删除地址信息
			if (forChoiceAddress) {
				final long u_id=application.getAccountBean().userID;
				int position=Integer.parseInt(view.getTag().toString());
				AddressBean addressBean = vecAddressBean.get(position);
				DialogAddressEdit dlg = new DialogAddressEdit(this,
						R.style.myDialogStyle, DialogAddressEdit.TYPE_EDIT,u_id);

				dlg.setAddressBean$Handler(addressBean, handler);
				dlg.show();
			} else {
				
				int position=Integer.parseInt(view.getTag().toString());
				AddressBean addressBean = vecAddressBean.get(position);
				// Deletion is posted as a message rather than done here, so it runs through the
				// same path in handleMessage.
				Message msg = new Message();
				msg.what = Const.ACT$ACCOUNT_ADDRESS_REMOVE;
				msg.obj = addressBean;
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In choice mode the tapped address is saved again, attached to the settle bean and handed
		// back to the settlement screen; outside choice mode it opens in the edit dialog.
		if (forChoiceAddress) {
			AddressBean addressBean = vecAddressBean.get(position);
			dbHelper.openWritableDatabase();
			dbHelper.addAddressBean(addressBean, application.getAccountBean().userID);
			dbHelper.close();
			SettleBean settleBean=application.getSettleBean();
			settleBean.address=addressBean;
			application.setSettleBean(settleBean);
			Intent intent = new Intent(application, ActShoppingcartSettle.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else {
			final long u_id=application.getAccountBean().userID;
			AddressBean addressBean = vecAddressBean.get(position);
			DialogAddressEdit dlg = new DialogAddressEdit(this,
					R.style.myDialogStyle, DialogAddressEdit.TYPE_EDIT,u_id);

			dlg.setAddressBean$Handler(addressBean, handler);
			dlg.show();
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent intent;
		boolean flag = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (forChoiceAddress) {
				// In choice mode back leaves only if addresses exist and no row button was
				// clicked; otherwise a toast asks the user to create and choose an address.
				if (vecAddressBean.size() > 0 && !isModify) {
					btnShoppingcart.setChecked(true);
					finish();
					overridePendingTransition(0, 0);
				} else {
					Tools.showToast(this,"请新建一条地址并选择。");
				}
				// 不交给父类处理返回键
				return false;
			} else {
				if(application.getIsNeed2BackHome()){
					application.setIsNeed2BackHome(false);
					intent = new Intent(this, ActHome.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					overridePendingTransition(0, 0);
					this.finish();
					// flag true makes this method return true, so the parent class never sees the
					// back key.
					flag = true;
					break;
				}
				intent = new Intent(this, ActAccount.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				this.finish();
				flag = true;
			}
			break;

		// 搜索
		case KeyEvent.KEYCODE_SEARCH: {
			intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
			// flag stays false, so after starting the search screen the key is still passed on to
			// the parent.
			flag = false;
		}
			break;

		}

		if (flag) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When the application's exit flag is set, the screen finishes as soon as it comes back to
		// the front.
		if(application.getIsExit()){
			this.finish();
		}
	}
	
	
}
