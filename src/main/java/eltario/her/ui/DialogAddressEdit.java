/*
 * Dialog for entering or editing a postal address, with a three-level province, city and region
 * picker fed from the table built by ChinaCityUtil. The constructor wires the views and fills the
 * province list. setAddressBean$Handler must then supply the handler and, for editing, the
 * existing address, which pre-fills the fields and the city and region lists. Choosing a province
 * rebuilds the city list and choosing a city rebuilds the region list, reselecting the saved
 * values when they appear. Save (after validation), cancel and delete each dismiss the dialog and
 * report to the parent handler through a Message whose obj is the address.
 */
package eltario.her.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Hashtable;

import eltario.her.R;
import eltario.her.db.AddressBean;
import eltario.her.util.ChinaAlphabetComparator;
import eltario.her.util.ChinaCityUtil;
import eltario.her.util.Const;
import eltario.her.util.Tools;

public class DialogAddressEdit extends Dialog implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Shared comparator that sorts every list shown in the three spinners.
	 */
	public static final ChinaAlphabetComparator alphaCpr = new ChinaAlphabetComparator();
	/**
	 * Dialog modes. On save the mode also becomes Message.what, so the parent can tell an added
	 * address (0) from an edited one (61).
	 */
	public static final int TYPE_ADD = 0;
	public static final int TYPE_EDIT = 61;

	private EditText extName;
	private EditText extTel;
	private EditText extZipcode;
	private EditText edtStreet;

	private Button btnSave;
	private Button btnDelete;
	private Button btnCancel;
	private Spinner spinnerProvice;// 省
	private Spinner spinnerCity;// 市
	private Spinner spinnerRegion;// 区

	private Context context;
	private Handler parentHandler;
	private AddressBean bean;
	private int type;
	/**
	 * Backing arrays of the three spinner adapters. Sorting an adapter reorders its own array, so
	 * a spinner position indexes straight into these.
	 */
	private String[] arrProvice;
	private String[] arrCity;
	private String[] arrRegion;

	private ArrayAdapter<String> adapterProvice;
	private ArrayAdapter<String> adapterCity;
	private ArrayAdapter<String> adapterRegion;

	/**
	 * Copied into new addresses. In edit mode, a value of -1 keeps the delete button hidden.
	 */
	private long user_id;
	/**
	 * Nested lookup queried with a level number and the parent names: 1 alone for provinces, 2
	 * with a province, 3 with a province and a city.
	 */
	private Hashtable<String, Hashtable<String, String[]>> table;

	/**
	 * Values from the address being edited, used to reselect the city and region once their lists
	 * are rebuilt.
	 */
	private String choiceProvice, choiceCity, choiceRegion;
	/**
	 * Province and city currently chosen, needed to look up the next level's list.
	 */
	private String stringProvice, stringCity;// 当前选中的

	public DialogAddressEdit(Context context, int theme, int type, long u_id) {
		super(context, theme);
		this.context = context;
		this.type = type;
		this.user_id = u_id;
		setTitle(R.string.edit);
		setContentView(R.layout.dialog_address_select);

		TextView txtTitle = (TextView) findViewById(android.R.id.title);
		txtTitle.setTextColor(Color.BLACK);

		extName = (EditText) findViewById(R.id.accountAddressName);
		extTel = (EditText) findViewById(R.id.accountAddressTel);
		extZipcode = (EditText) findViewById(R.id.zipcodeEit);

		extName.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, Color.WHITE));

		extTel.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, Color.WHITE));
		extZipcode.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.edt_box_normal, R.drawable.edt_box_selected,
				R.drawable.edt_box_selected, Color.WHITE));

		btnSave = (Button) findViewById(R.id.accountAddressSave);
		btnDelete = (Button) findViewById(R.id.accountAddressDelete);
		btnCancel = (Button) findViewById(R.id.accountAddressCancel);

		btnSave.setTextSize(Const.BUTTON_TEXT_SIZE);
		btnDelete.setTextSize(Const.BUTTON_TEXT_SIZE);
		btnCancel.setTextSize(Const.BUTTON_TEXT_SIZE);

		btnSave.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, Color.WHITE));

		btnDelete.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, Color.WHITE));
		btnCancel.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, Color.WHITE));

		btnSave.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// In edit mode with a known user, delete takes the place of cancel in the layout.
		if (type == TYPE_EDIT && user_id != -1L) {
			btnDelete.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.GONE);
		}

		// Only the province list is filled here. The city and region spinners get content from the
		// selection callback or from setAddressBean$Handler.
		table = ChinaCityUtil.initChinaCitysHashtable();
		arrProvice = ChinaCityUtil.findAreaStringArr(table, 1);

		spinnerProvice = (Spinner) findViewById(R.id.spinnerProvice);
		adapterProvice = getArrayAdapter(arrProvice);
		
		edtStreet=(EditText) findViewById(R.id.edtStreat);
		
		edtStreet.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.edt_box_normal,
				R.drawable.edt_box_selected, R.drawable.edt_box_selected, Color.WHITE));

		spinnerProvice.setOnItemSelectedListener(this);
		spinnerProvice.setAdapter(adapterProvice);
		spinnerProvice.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.spinner_normal, R.drawable.spinner_selected,
				R.drawable.spinner_selected, Color.WHITE));

		spinnerCity = (Spinner) findViewById(R.id.spinnerCity);
		spinnerCity.setOnItemSelectedListener(this);
		spinnerCity.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.spinner_normal, R.drawable.spinner_selected,
				R.drawable.spinner_selected, Color.WHITE));

		spinnerRegion = (Spinner) findViewById(R.id.spinnerRegin);
		spinnerRegion.setOnItemSelectedListener(this);
		spinnerRegion.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.spinner_normal, R.drawable.spinner_selected,
				R.drawable.spinner_selected, Color.WHITE));
	}
	
	/**
	 * ArrayAdapter wraps arr itself as a list, so sort reorders arr in place. This keeps
	 * position-to-array lookups in step with the order the spinner shows.
	 */
	private ArrayAdapter<String> getArrayAdapter(String[] arr) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(R.layout.custom_spinner_layout);
		adapter.sort(alphaCpr);
		return adapter;
	}

	/**
	 * Must be called before any button is used, because every button sends to parentHandler. With
	 * a null bean only the handler is stored and the fields stay blank, as in add mode.
	 */
	public void setAddressBean$Handler(AddressBean bean, Handler parentHandler) {
		this.bean = bean;
		this.parentHandler = parentHandler;

		if (bean == null)
			return;

		extName.setText(bean.name);
		extTel.setText(bean.tel);
		extZipcode.setText(bean.zipcode);
		choiceProvice = bean.province;
		choiceCity = bean.city;
		choiceRegion = bean.region;
		edtStreet.setText(bean.address);
		int i = 0;
		// Moves the province spinner to the saved name, which drives onItemSelected for the
		// province. If no name matches, the spinner keeps its current row.
		for (i = 0; i < arrProvice.length; i++) {// 选中正确的省
			if (arrProvice[i].equals(choiceProvice)) {
				spinnerProvice.setSelection(i);
				break;
			}
		}

		// Builds the city and region lists right away from the saved names, so both spinners have
		// content before any selection callback runs.
		if (choiceProvice != null) {
			stringProvice = choiceProvice;
			arrCity = ChinaCityUtil.findAreaStringArr(table, 2, choiceProvice);
			adapterCity = getArrayAdapter(arrCity);
			spinnerCity.setAdapter(adapterCity);
			adapterCity.sort(alphaCpr);
			stringCity = choiceCity;
			arrRegion = ChinaCityUtil.findAreaStringArr(table, 3, choiceProvice,
					stringCity);
			adapterRegion = getArrayAdapter(arrRegion);
			spinnerRegion.setAdapter(adapterRegion);
			adapterRegion.sort(alphaCpr);
		}
	}

	@Override
	public void onClick(View view) {
		// Trimmed input is checked in order: recipient name, then a phone of at least 11
		// characters (a 10-character entry is rejected), then street; zipcode is not checked. The
		// first failure shows a toast and keeps the dialog open.
		if (view == btnSave) {
			String name = extName.getText().toString().trim();
			String tel = extTel.getText().toString().trim();
			String street = edtStreet.getText().toString().trim();
			String zipcode = extZipcode.getText().toString().trim();

			if (name == null && tel.length() < 1) {
				Tools.showToast(context,
						context.getString(R.string.pleaseInputAllTheAddInfo));
			}

			if (name == null && tel == null) {
				Tools.showToast(context, "收件人和电话号码不能为空");
				return;
			} else if (name.equals("") || name.length() == 0) {
				Tools.showToast(context, "收件人不能为空");
				return;
			} else if (tel.equals("") || tel.length() < 11) {
				Tools.showToast(context, "电话号码有误");
				return;
			} else if (street == null || street.length() == 0) {
				Tools.showToast(context, "请输入街道信息");
				return;
			} else {
				// The dialog closes before the result is posted, and the parent receives it
				// asynchronously on its handler's thread.
				dismiss();
				Message msg = new Message();
				msg.what = type;
				// Edit mode overwrites the bean passed to setAddressBean$Handler in place, so the
				// caller's object carries the new values. Add mode builds a fresh bean with the
				// current time and this dialog's user id.
				if (type == TYPE_EDIT) {
					bean.name = name;
					bean.tel = tel;
					bean.province = spinnerProvice.getSelectedItem()
							.toString();
					bean.city = spinnerCity.getSelectedItem().toString();
					bean.region = spinnerRegion.getSelectedItem().toString();
					bean.address = street;
					bean.zipcode = zipcode;
				} else if (type == TYPE_ADD) {
					bean = new AddressBean();// 新地址
					bean.name = name;
					bean.tel = tel;
					bean.province = spinnerProvice.getSelectedItem()
							.toString();
					bean.city = spinnerCity.getSelectedItem().toString();
					bean.region = spinnerRegion.getSelectedItem().toString();
					bean.address = street;
					bean.logTime = System.currentTimeMillis();
					bean.user_id = this.user_id;
					bean.zipcode = zipcode;
				}
				msg.obj = bean;
				this.parentHandler.sendMessage(msg);
			}
		} else if (view == btnCancel) {
			Message msg = new Message();
			msg.what = Const.ACT$ACCOUNT_NEET2BACK;
			msg.obj = this.bean;
			this.parentHandler.sendMessage(msg);
			dismiss();
		} else if (view == this.btnDelete) {
			Message msg = new Message();
			msg.what = Const.ACT$ACCOUNT_ADDRESS_REMOVE;
			msg.obj = this.bean;
			this.parentHandler.sendMessage(msg);
			dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// On a province change the city list is replaced. If the saved city is in the new list,
		// the city spinner is moved to it and the search stops at that first match.
		if (parent == this.spinnerProvice) {
			stringProvice = arrProvice[position];
			arrCity = ChinaCityUtil.findAreaStringArr(table, 2, stringProvice);
			adapterCity = this.getArrayAdapter(arrCity);
			adapterCity.sort(alphaCpr);
			spinnerCity.setAdapter(adapterCity);
			adapterCity.notifyDataSetChanged();
			if (choiceCity != null) {
				for (int i = 0; i < arrCity.length; i++) {
					if (arrCity[i].equals(choiceCity)) {
						spinnerCity.setSelection(i);
						return;
					}
				}
			}
		} else if (parent == this.spinnerCity) {
			// Relies on stringProvice, so a province must already be set, either by a province
			// selection or by the prefill.
			stringCity = arrCity[position];
			arrRegion = ChinaCityUtil.findAreaStringArr(table, 3,
					stringProvice, stringCity);
			adapterRegion = this.getArrayAdapter(arrRegion);
			spinnerRegion.setAdapter(adapterRegion);
			adapterRegion.sort(alphaCpr);
			adapterRegion.notifyDataSetChanged();
			// Returning at the first match ends the search. Without a match, the region spinner
			// stays on the first row of its new adapter.
			if (choiceRegion != null) {
				for (int i = 0; i < arrRegion.length; i++) {
					if (arrRegion[i].equals(choiceRegion)) {
						spinnerRegion.setSelection(i);
						return;
					}
				}
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
