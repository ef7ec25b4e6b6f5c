/*
 * Lists category entries from a TreasureItemBean array, showing each bean's itemName in a single
 * text view. The type argument only picks the row layout: TYPE_ITEM selects list_treasure, and any
 * other value keeps list_item_treasure. Either layout needs a LinearLayout root containing a
 * listItemTxt view.
 */
package eltario.her.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import eltario.her.R;
import eltario.her.bean.TreasureItemBean;

public class GoodsItemAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 1;
    private Activity owner;
    private TreasureItemBean[] beans;
    private int layoutIdentifier = R.layout.list_item_treasure;

    private LayoutInflater inflater;

    public GoodsItemAdapter(Activity owner, TreasureItemBean[] beans,
            int type) {
        this.owner = owner;

        this.beans = beans;

        this.inflater = this.owner.getLayoutInflater();

        if (type == TYPE_ITEM) {
            this.layoutIdentifier = R.layout.list_treasure;
        }
    }

    @Override
    public int getCount() {
        return (beans != null ? beans.length : 0);
    }

    @Override
    public Object getItem(int position) {
        return (beans != null) ? beans[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the bean's cat_id, so an item-click handler gets the category id directly
        // from its id argument; a null array yields -1.
        return (beans != null) ? beans[position].cat_id : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layItem = (LinearLayout) convertView;

        if (layItem == null) {
            // Inflating with a null parent means the inflater does not apply the root element's
            // layout params.
            layItem = (LinearLayout) inflater.inflate(layoutIdentifier, null);
            convertView = layItem;
        }

        TextView txt = (TextView) layItem.findViewById(R.id.listItemTxt);

        TreasureItemBean bean = beans[position];

        txt.setText(bean.itemName);

        return layItem;
    }

}
