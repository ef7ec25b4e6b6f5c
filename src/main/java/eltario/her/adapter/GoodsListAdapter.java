/*
 * Binds GoodsBean entries to preview cells in one of two modes chosen at construction. TYPE_HOME
 * inflates the home layout, shows one image and sizes the whole cell as a 320 by 150
 * density-scaled Gallery item. TYPE_TREASURE shows a 90 by 90 thumbnail with a selector background
 * and a red price value, and highlights the search key in red within the name when a key was
 * given. Images come from the application's URLImageManager, with a placeholder shown while
 * loadImg works. While setFling(true) is in effect, treasure cells get only the placeholder and
 * start no loads.
 */
package eltario.her.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Vector;

import eltario.her.R;
import eltario.her.SoftApplication;
import eltario.her.bean.GoodsBean;
import eltario.her.bean.ScreenBean;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

public class GoodsListAdapter extends BaseAdapter {
    /**
     * Values for type; any other value keeps the treasure layout, and getView then binds nothing
     * into it except the position tag.
     */
    public static final int TYPE_HOME   =   0;
    public static final int TYPE_TREASURE   =   1;
    private int layoutIdentifier    =   R.layout.treasure_goods_preview;
    private int defaultIdentifier   =   R.drawable.default_preview;

    private Activity owner;
    private Vector<GoodsBean> beans;
    private URLImageManager urlImgMag;

    private Handler handler;

    private LayoutInflater inflater;

    //是否在fling
    private boolean isFling;
    private double width,height;
    //专辑格式
    private int type;
    /**
     * Search key highlighted in treasure cell names; null turns highlighting off.
     */
    private String keyStr;


    public GoodsListAdapter(Activity owner, Handler handler, Vector<GoodsBean> beans, int type,String strKey) {
        this.owner = owner;
        this.handler = handler;
        this.urlImgMag = ((SoftApplication) owner.getApplication()).getURLImageManager();

        this.beans = beans;
        this.type = type;
        this.keyStr=strKey;
        this.inflater = this.owner.getLayoutInflater();

        layoutIdentifier    =   R.layout.treasure_goods_preview;
        defaultIdentifier   =   R.drawable.default_preview;

        // The home layout replaces the treasure layout only for TYPE_HOME; the placeholder
        // drawable is the same in both modes.
        if(type == TYPE_HOME){
            layoutIdentifier    =   R.layout.goods_preview_home;
            defaultIdentifier   =   R.drawable.default_preview;
        }
    }

    @Override
    public int getCount() {
        return (beans != null ? beans.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // With a null vector this returns the boxed position rather than null.
        return (beans != null ? beans.elementAt(position) : position);
    }

    @Override
    public long getItemId(int position) {
        return (beans != null ? position : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layView = convertView;
        if (layView == null) {
            layView = inflater.inflate(layoutIdentifier, null);
            convertView = layView;
        }

        // The position is stored on the cell and overwritten at each bind, so a recycled cell
        // reports its current position.
        layView.setTag(position);

        TextView txtName    = (TextView) layView.findViewById(R.id.goodsName);
        TextView txtPrice   = (TextView) layView.findViewById(R.id.goodsPrice1);

        GoodsBean bean = beans.elementAt(position);

        if (type == TYPE_HOME) {
            ImageView imgPreview = (ImageView) layView.findViewById(R.id.goodsPreview1);
            Bitmap bitmap = urlImgMag.isUrlLoaded(bean.imgPath, true);

            if (bitmap == null) {
                imgPreview.setTag(bean.imgPath);

                // Both branches compute the same size; for example, density 2 gives a 640 by 300
                // pixel cell.
                width =   320 * ScreenBean.myDensity;
                height = 150 * ScreenBean.myDensity;

                imgPreview.setImageResource(defaultIdentifier);
                urlImgMag.loadImg(bean.imgPath, imgPreview, handler, owner);
            } else {
                imgPreview.setTag(null);
                imgPreview.setImageBitmap(bitmap);

                imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

                width =   320 * ScreenBean.myDensity;
                height = 150 * ScreenBean.myDensity;
            }

            // convertView is the same object as layView here, whether it was newly inflated or
            // recycled, so this sizes the whole cell.
            convertView.setLayoutParams(new Gallery.LayoutParams((int)width, (int)height));
        }
        else if(type == TYPE_TREASURE){
            ImageView imgPreview = (ImageView) layView.findViewById(R.id.goodsPreview);

            // The lookup result is wrapped in a SoftReference and read through get(); a null from
            // isUrlLoaded shows up as get() returning null.
            SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(urlImgMag.isUrlLoaded(bean.imgPath, true));

            // Modifies the image view's existing layout params in place, so the inflated layout
            // must give it params. For example, density 1.5 gives 135 by 135 pixels.
            ViewGroup.LayoutParams para = imgPreview.getLayoutParams();
            para.width = (int)(90 * ScreenBean.myDensity);
            para.height = (int)(90 * ScreenBean.myDensity);
			imgPreview.setLayoutParams(para);
			imgPreview.setBackgroundDrawable(Tools.newSelector(owner, R.drawable.grid_normal, R.drawable.grid_selected, R.drawable.grid_selected, -1));

            // During a fling only the placeholder is set; no cache lookup result is used and no
            // load is started.
            if (isFling) {
				imgPreview.setImageResource(defaultIdentifier);
			} else if (bean.imgPath != null && bean.imgPath.length()>8 && bean.imgPath!="") {
                if (bitmap.get() == null) {
                    imgPreview.setImageResource(defaultIdentifier);

                    URLImageManager.feedTag(imgPreview, bean.imgPath, this);
                    urlImgMag.loadImg(bean.imgPath, imgPreview, handler, owner);
                }else {
                    imgPreview.setTag(null);
                    imgPreview.setImageBitmap(bitmap.get());

                    AnimationUtils.loadAnimation(owner,R.anim.transparent);
                }
            }else {
                imgPreview.setTag(null);
                imgPreview.setImageResource(defaultIdentifier);
            }

            // Name and price are set only when both are non-null; otherwise the cell keeps
            // whatever texts it already had.
            if(bean.name!=null&&bean.getShowPrice()!=null){
                txtName.setText(bean.name);
                txtPrice.setText(bean.getShowPrice());
                String tmpPrice=txtPrice.getText().toString();
                // Everything after the first full-width colon turns red. For example, with the
                // colon at index 3, the span runs from 4 to the end. Without a colon priIdx is -1,
                // so the whole price is colored.
                int priIdx=tmpPrice.indexOf("：");
                SpannableStringBuilder priSp = new SpannableStringBuilder(tmpPrice);
                priSp.setSpan(new ForegroundColorSpan(Color.RED), priIdx+1,
                        tmpPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                txtPrice.setText(priSp);
            }
            if(keyStr!=null){
                // Case is ignored by upper-casing both the name and the key before searching.
                String tmp=bean.name.toUpperCase();
                keyStr=keyStr.toUpperCase();
                // Example: name 'Red Silk Dress' with key 'silk' gives idx 4, so characters 4 to 8
                // of the original name turn red.
                int idx=tmp.indexOf(keyStr);
                // highlight the search key only when it occurs in the name
                if (idx >= 0) {
                    // The highlighted text replaces the plain name set above; the price span is
                    // left as it is.
                    SpannableStringBuilder sb = new SpannableStringBuilder(bean.name);
                    sb.setSpan(new ForegroundColorSpan(Color.RED),idx, keyStr.length()+idx,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    txtName.setText(sb);
                }
            }
        }

        return layView;
    }

    /**
     * Takes effect on the next getView call; cells already on screen keep their current image
     * until they are bound again.
     */
    public void setFling(boolean fling) {
		isFling = fling;
	}

	public boolean getFling() {
		return isFling;
	}
}
