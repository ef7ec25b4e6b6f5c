/*
 * Feeds a list of saved delivery addresses to a list view, one row per AddressBean, each row
 * showing receiver, zip code, phone and the full address, plus an edit button. The owning Activity
 * supplies the layout inflater and the label strings. It must also implement View.OnClickListener,
 * because every row's button is cast to that interface and handed to it. The listener can tell
 * which row was clicked from the position stored as the button's tag.
 */
package eltario.her.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Vector;

import eltario.her.R;
import eltario.her.db.AddressBean;
import eltario.her.util.Tools;

public class AccountAddressAdapter extends BaseAdapter {
    private Activity owner;
    private Vector<AddressBean> beans;
    /**
     * When true, each row's button label is overwritten with a fixed text instead of the one in
     * the layout.
     */
    private boolean btnforChoiceAddress;

    public AccountAddressAdapter(Activity owner, Vector<AddressBean> beans,
            boolean btnforChoiceAddress) {
        this.owner = owner;

        this.beans = beans;

        this.btnforChoiceAddress = btnforChoiceAddress;
    }

    @Override
    public int getCount() {
        return (beans != null) ? beans.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the bean's logTime rather than from the position; the 0 fallback only
        // applies to a null vector, for which getCount already reports no rows.
        return (beans != null) ? beans.get(position).logTime : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layView = convertView;
        if (layView == null) {
            layView = owner.getLayoutInflater().inflate(R.layout.account_address_item, null);
            convertView = layView;
        }

        // The selector is built and set on every bind, so recycled rows get it as well as freshly
        // inflated ones.
        layView.setBackgroundDrawable(Tools.newSelector(owner, R.drawable.dialog_bg,
                R.drawable.bg_focused, R.drawable.bg_focused, -1));

        TextView txtAddressDetail = (TextView) layView
                .findViewById(R.id.accountAddressName);

        AddressBean bean = beans.get(position);

        // Each label comes from a string resource and is followed directly by its value, so any
        // separator must be part of the label; province, city, region and address are appended
        // with nothing between them.
        String addressText = new StringBuilder()
        .append(owner.getString(R.string.accountOrderReceiver)).append(bean.name).append("\n")

        .append(owner.getString(R.string.zip_code)).append(bean.zipcode).append("\n")

        .append(owner.getString(R.string.accountOrderTel)).append(bean.tel).append("\n")

        .append(owner.getString(R.string.accountOrderAddress))
        .append(bean.province)
        .append(bean.city)
        .append(bean.region)
        .append(bean.address).toString();

        txtAddressDetail.setText(addressText);

        Button btnEdit = (Button) layView
                .findViewById(R.id.accountAddressEdit);

        if (btnforChoiceAddress) {
            btnEdit.setText("编辑");
        }

        // Lets the Activity's shared click listener map a click back to beans.get(position).
        btnEdit.setTag(position);
        btnEdit.setBackgroundDrawable(Tools.newSelector(owner, R.drawable.btn_modify_normal,
                R.drawable.btn_modify_selected, R.drawable.btn_modify_selected, -1));

        // Throws ClassCastException if the Activity does not implement View.OnClickListener.
        btnEdit.setOnClickListener((View.OnClickListener) owner);

        return layView;
    }
}
