/*
 * Lists a user's orders, one row per OrderBean, showing order id, order time, item count and total
 * amount. The id and time texts are built from a label plus a value, then restyled so that only
 * the part after the first full-width colon turns black. The amount is formatted by
 * Tools.formatePrice, and the item count appears both as a bare number and inside a format string.
 */
package eltario.her.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Vector;

import eltario.her.R;
import eltario.her.bean.OrderBean;
import eltario.her.util.Tools;

public class AccountOrderAdapter extends BaseAdapter implements ListAdapter {

    private Activity owner;
    private Vector<OrderBean> beans;
    private LayoutInflater inflater;

    public AccountOrderAdapter(Activity owner, Vector<OrderBean> beans) {
        this.owner = owner;
        this.beans = beans;
        this.inflater = this.owner.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return (beans != null ? beans.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (beans != null ? position : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layView = convertView;
        if (layView == null) {
            layView = inflater.inflate(R.layout.account_order_item, null);
            convertView = layView;
        }
        TextView txtID = (TextView) layView
                .findViewById(R.id.accountOrderID);
        TextView txtPrice = (TextView) layView
                .findViewById(R.id.accountOrderPriece);

        TextView txtTime = (TextView) layView
                .findViewById(R.id.accountOrderTime);

        TextView txtAmount = (TextView) layView
                .findViewById(R.id.accountOrderAmount);
        TextView txtNum     =   (TextView)layView.findViewById(R.id.txtNum);

        OrderBean bean = beans.elementAt(position);
        String time = bean.order_time;

        // The numeric order id is converted to a String and substituted into the format resource.
        txtID.setText(owner.getString(R.string.accountOrderID, String
                .valueOf(bean.order_id), 1));
        txtTime.setText(new StringBuilder().append(owner.getString(R.string.orderTime)).append(time).toString());


        // The text is read back from the view, so the span offsets match exactly what is
        // displayed.
        String idColor =txtID.getText().toString();
        SpannableStringBuilder styID = new SpannableStringBuilder(idColor);
        // The span starts one past the first full-width colon. Example: 'ID' plus the colon plus
        // '1024' puts the colon at index 2, so idx is 3 and characters 3 to 7 turn black. With no
        // colon, indexOf gives -1, idx becomes 0, and the whole text is colored.
        int idx          =   idColor.indexOf("：") + 1;

        // SPAN_EXCLUSIVE_INCLUSIVE makes text later inserted at the end take the color, while text
        // inserted at the start does not.
        styID.setSpan(new ForegroundColorSpan(Color.BLACK), idx,
                idColor.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        txtID.setText(styID);

        String timeColor = txtTime.getText().toString();
        SpannableStringBuilder styTIME = new SpannableStringBuilder(timeColor);
         // Same rule as for the id: black from just after the first full-width colon to the end,
         // or the whole string if there is no colon.
         idx          =   timeColor.indexOf("：") + 1;

        styTIME.setSpan(new ForegroundColorSpan(Color.BLACK), idx,
                timeColor.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        txtTime.setText(styTIME);


       // The count is shown here as a plain number and again, substituted into a format string, in
       // txtAmount.
       txtNum.setText(String.valueOf(bean.goodsCount));
        double amountOrder = bean.order_amount;

        txtPrice.setText(Tools.formatePrice(amountOrder));
        txtAmount.setText(owner.getString(R.string.accountOrderAmount,
                String.valueOf(bean.goodsCount), 1));

        return layView;
    }
}
