/*
 * Shows a product's images full screen in a horizontally swiping Gallery under a title bar.
 * onCreate takes the image URLs and the starting index from the Intent and creates a Handler bound
 * to this activity. initViews builds the whole layout in code and passes that handler to the
 * adapter. The adapter posts REFRESH_NETWORK_IMG through it, and handleMessage then redraws the
 * gallery.
 */
package eltario.her;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import eltario.her.adapter.GoodsDetailAdapter;
import eltario.her.util.Const;

public class ActTreasureFullscreenGallery extends ParentActivity {

	private TextView txtView;
	private Button btnTitlebarRight;

	private GoodsDetailAdapter adapter;

	private LayoutInflater inflater;

	private Gallery gallery;
	private int selectIdx;
	private String[] arr;

	private Handler handler;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// Index of the image shown first; defaults to 0 when the extra is absent.
		this.selectIdx = intent.getIntExtra("galleryIdx", 0);
		this.arr = intent.getStringArrayExtra("galleryImgs");

		// Passing this makes the activity the Handler's callback, so messages sent by the adapter
		// arrive in handleMessage on the thread that created the handler.
		this.handler = new Handler(this);

		this.initViews();
	}

	
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Const.REFRESH_NETWORK_IMG:
			// Redraws the items so images that arrived after the first layout replace what was
			// shown before.
			this.adapter.notifyDataSetChanged();
			break;
		}

		// Every message, whether handled above or not, is also passed to ParentActivity.
		return super.handleMessage(msg);
	}

	private void initViews() {
		inflater = this.getLayoutInflater();
		((SoftApplication) this.getApplication()).getURLImageManager();

		View titlebar = this.initTitlebar();

		// set gallery
		gallery = new Gallery(this);
		gallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		adapter = new GoodsDetailAdapter(this, this.handler, arr);
		adapter.setType(GoodsDetailAdapter.TYPE_FULLSCREEN);
		gallery.setAdapter(adapter);
		gallery.setSpacing(1);
		// Selection is set after setAdapter because the gallery needs its items before it can
		// select one; e.g. index 2 with three images opens on the last.
		gallery.setSelection(selectIdx);

		// setContentView
		LinearLayout.LayoutParams layParamsFW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layParamsFF = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout layBody = new LinearLayout(this);
		layBody.setOrientation(LinearLayout.VERTICAL);
		layBody.setLayoutParams(layParamsFF);

		layBody.addView(titlebar, layParamsFW);
		// The title bar takes its natural height, and the gallery, added second with FILL_PARENT,
		// takes the remaining height.
		layBody.addView(gallery, layParamsFF);

		setContentView(layBody);
	}

	private View initTitlebar() {
		View titlebar = inflater.inflate(R.layout.titlebar, null);
		this.txtView = (TextView) titlebar.findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.goodsImage);

		this.btnTitlebarRight = (Button) titlebar
				.findViewById(R.id.titlebarBtnRight);

		// INVISIBLE rather than GONE keeps the button's space, so the title stays where the layout
		// places it.
		btnTitlebarRight.setVisibility(View.INVISIBLE);

		return titlebar;

	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the search key is intercepted; back and all other keys go straight to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(this, ActTreasureSearch.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			this.startActivity(intent);
			this.finish();

			this.overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

}
