/*
 * Supplies image views to a Gallery, one per picture URL in the given array. A mode picks the cell
 * size: TYPE_DETAIL gives fixed 125 by 159 density-scaled cells, and TYPE_FULLSCREEN gives cells
 * that fill the parent. The mode is applied only when a new ImageView is built, so setType must be
 * called before the Gallery asks for views. Bitmaps come from the application's URLImageManager. A
 * missing one shows a placeholder while feedTag links the view to its URL and this adapter and
 * loadImg fetches the image.
 */
package eltario.her.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import eltario.her.R;
import eltario.her.SoftApplication;
import eltario.her.bean.ScreenBean;
import eltario.her.util.URLImageManager;

public class GoodsDetailAdapter extends BaseAdapter{
    /**
     * Mode values for setType; the constructor starts in TYPE_DETAIL.
     */
    public static final int TYPE_DETAIL     =   0;
    public static final int TYPE_FULLSCREEN =   1;

    private Activity owner;
    private String[] arrImgPath;

    private float width,height;

    private URLImageManager urlImgMag;
    private Handler handler;

    private int type;

    public GoodsDetailAdapter(Activity owner, Handler handler, String[] urls) {
        this.owner = owner;
        this.handler = handler;
        this.urlImgMag = ((SoftApplication) owner.getApplication()).getURLImageManager();

        this.arrImgPath = urls;
        this.type = TYPE_DETAIL;

        DisplayMetrics dm = new DisplayMetrics();
        owner.getWindowManager().getDefaultDisplay().getMetrics(dm);

        TypedArray typedArray = owner.obtainStyledAttributes(R.styleable.Gallery1);

        typedArray.getResourceId(0, 0);

        // A TypedArray must be recycled once it has been read.
        typedArray.recycle();
    }


    /**
     * Affects only ImageViews created after the call; views already built and later recycled keep
     * their earlier layout params.
     */
    public void setType(int type) {
        this.type   =   type;
    }

    @Override
    public int getCount() {
        return (arrImgPath != null ? arrImgPath.length : 0);
    }

    @Override
    public Object getItem(int position) {
        return arrImgPath[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Density-scaled cell size. For example, density 1.5 gives 187.5 by 238.5, which the int
        // casts below truncate to 187 by 238 pixels.
        width   =   125 * ScreenBean.myDensity;
        height  =   159 * ScreenBean.myDensity;

        ImageView imgPreview = (ImageView) convertView;
        // Background, scale type and layout params are set only for a new view; a recycled
        // convertView keeps what it already has.
        if (imgPreview == null) {
            imgPreview = new ImageView(owner);
            imgPreview.setBackgroundResource(R.drawable.dialog_bg);

            if(type == TYPE_DETAIL){
                imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgPreview.setLayoutParams(new Gallery.LayoutParams((int)width, (int)height));
            }
            else if(type == TYPE_FULLSCREEN){
                imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgPreview.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }

            convertView = imgPreview;
        }

        String imgUrl = arrImgPath[position];

        Bitmap bitmap = urlImgMag.isUrlLoaded(imgUrl, true);

        // Any exception while showing a bitmap falls back to the same placeholder, tag and load
        // steps as a cache miss.
        try {
            if (bitmap != null) {
                imgPreview.setImageBitmap(bitmap);
            } else {
                imgPreview.setImageResource(R.drawable.default_preview);

                // The view is tagged with its URL and this adapter before the load is requested,
                // in the same order in both paths.
                URLImageManager.feedTag(imgPreview, imgUrl, this);
                urlImgMag.loadImg(imgUrl, imgPreview, handler, owner);
            }

        } catch (Exception e) {
            imgPreview.setImageResource(R.drawable.default_preview);

            URLImageManager.feedTag(imgPreview, imgUrl, this);
            urlImgMag.loadImg(imgUrl, imgPreview, handler, owner);
        }

        return imgPreview;
    }
}
