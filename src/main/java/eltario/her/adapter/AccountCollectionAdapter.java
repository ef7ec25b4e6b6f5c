/*
 * Binds a user's collected goods to list rows, each showing a preview image, name, price,
 * collection time, color and size. Images come from the application's shared URLImageManager. A
 * bitmap it already holds is shown at once. Otherwise a placeholder is shown, the ImageView is
 * tagged with the URL, and loadImg is asked to fetch the image using the given Handler and
 * Activity.
 */
package eltario.her.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import eltario.her.R;
import eltario.her.SoftApplication;
import eltario.her.db.CollectionBean;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

public class AccountCollectionAdapter extends BaseAdapter {

    private Activity owner;
    private Vector<CollectionBean> beans;
    private URLImageManager urlImgMag;
    private Handler handler;
    private LayoutInflater inflater;

    public AccountCollectionAdapter(Activity owner, Handler handler, Vector<CollectionBean> beans) {
        this.owner = owner;
        this.handler = handler;
        // The Activity's application must be a SoftApplication, or this cast throws
        // ClassCastException.
        this.urlImgMag = ((SoftApplication) owner.getApplication()).getURLImageManager();
        this.beans = beans;
        this.inflater = this.owner.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return (beans != null ? beans.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (beans != null ? beans.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return (beans != null ? position : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layView = convertView;
        if (layView == null) {
            layView = inflater.inflate(R.layout.account_collection_item, null);
            convertView = layView;
        }
        // Stores the current position on the row view; it is overwritten on each bind, so a
        // recycled row always carries its latest position.
        layView.setTag(position);
        ImageView imgPreview = (ImageView) layView.findViewById(R.id.goodsPreview);
        TextView txtName = (TextView) layView.findViewById(R.id.goodsName);
        TextView txtPrice = (TextView) layView.findViewById(R.id.goodsPrice);
        TextView txtLogtime = (TextView) layView.findViewById(R.id.goodsLogtime);
        TextView txtColor = (TextView) layView.findViewById(R.id.collection_color);
        TextView txtSize = (TextView) layView.findViewById(R.id.collection_size);
        CollectionBean bean = beans.get(position);
        // A non-null result is a bitmap ready to display; null sends the row down the
        // placeholder-and-load path.
        Bitmap bitmap = urlImgMag.isUrlLoaded(bean.imgPath, true);
        if (bitmap == null) {
            // The URL tag is set before loadImg is called; the else branch clears it, so a
            // recycled view no longer carries a previous row's URL.
            imgPreview.setTag(bean.imgPath);
            imgPreview.setImageResource(R.drawable.default_preview);
            urlImgMag.loadImg(bean.imgPath, imgPreview, handler, owner);
        }
        else {
            imgPreview.setTag(null);
            imgPreview.setImageBitmap(bitmap);
        }
        txtName.setText(bean.name);
        txtPrice.setText(bean.getShowPrice());
        // Each of these three texts comes from a format resource, with the value passed as a
        // format argument to getString.
        txtLogtime.setText(owner.getString(R.string.collection_time, Tools.formateTime(bean.logTime), 1));
        txtColor.setText(owner.getString(R.string.order_goods_color, bean.color, 1));
        txtSize.setText(owner.getString(R.string.order_goods_size, bean.size, 1));
        // Both fields are made visible first, because a recycled row may have had one or both
        // hidden by an earlier bean.
        txtColor.setVisibility(View.VISIBLE);
        txtSize.setVisibility(View.VISIBLE);
        // Hides exactly the fields whose value is null: color null hides color, size null hides
        // size, both null hides both, and nothing is hidden when both are present.
        if (bean.color==null&&bean.size!=null) {
            txtColor.setVisibility(View.GONE);
        } else if (bean.size==null&&bean.color!=null) {
            txtSize.setVisibility(View.GONE);
        }else if (bean.color==null&&bean.size==null) {
            txtColor.setVisibility(View.GONE);
            txtSize.setVisibility(View.GONE);
        }

        return layView;
    }
}
