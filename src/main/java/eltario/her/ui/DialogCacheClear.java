/*
 * Shows how many image-cache files there are, how much space they take, and the free external
 * storage, and lets the user ask for the cache to be cleared. Construction reads the free space
 * and starts ScanImageCacheThread, which walks the cache directory and then messages handler. That
 * handler tells the activity's handler to drop its loading dialog, shows this dialog and fills in
 * the counts. Clear and cancel both stop the scan, reset the totals and dismiss the dialog, but
 * only clear sends CLEAR_CACHE_IMG to the activity.
 */
package eltario.her.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import eltario.her.R;
import eltario.her.util.Const;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

/**
 * Description: 显示本地缓存图片的个数和大小，并可清除缓存
 */
public class DialogCacheClear extends Dialog implements View.OnClickListener {
	/**
	 * Free-space threshold of 50 × 1024 × 1024 = 52,428,800 bytes. Above it the hint says to keep
	 * the cache; at or below it, to clear it.
	 */
	public static final long CRITICAL_SIZE  =50 * 1024 * 1024;
			
	
	private Button   btnClear; //清除缓存
	private Button   btnClearCancel; //放弃清除
	private Context  context;
	private TextView txtImgCacheDetail; //图片缓存详情
	private TextView txtImgCacheHint; //提示文字
	private Handler  actHandler;
	private Handler  handler;
	
	// 文件信息
	private int      allFileAmount;
	/**
	 * Totals written by the scan thread and read on the UI thread once the finish message arrives.
	 */
	private long     allFileSize; 
	/**
	 * Holds -1 when external storage isn't mounted.
	 */
	private long     sdcardUsefulSize;
	
	private ScanImageCacheThread thread;

	public DialogCacheClear(Context context, int theme) {
		super(context, theme);
		this.context = context;
		setTitle(R.string.imageCacheDetail);
		TextView txtTitle = (TextView) findViewById(android.R.id.title);
		txtTitle.setTextColor(Color.BLACK);
		setContentView(R.layout.dialog_sd_custom);
		initView();
	}
	
	public void initView(){
		// Created on the constructing thread, so on message 1502 the dialog is shown and filled on
		// that thread's looper.
		this.handler=new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1502:
					actHandler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					DialogCacheClear.this.show();
					showCache();
					break;
				}
			}
		};
		txtImgCacheDetail = (TextView) findViewById(R.id.dialogBodyText);
		
		ViewGroup viewGroup = (ViewGroup)txtImgCacheDetail.getParent();
		this.txtImgCacheHint = new TextView(context);
		txtImgCacheHint.setVisibility(View.GONE);
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// The hint view goes in at index 1 of the body's parent, just after the first child, and
		// stays hidden until results arrive.
		viewGroup.addView(txtImgCacheHint, 1, layParams);

		btnClear = (Button) findViewById(R.id.dialogBtnOK);
		btnClear.setOnClickListener(this);
		btnClear.setText(R.string.imageCacheClear);
		// Enabled in showCache only when the scan counted at least one file with a nonzero total
		// size.
		btnClear.setEnabled(false);
		btnClear.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, Color.WHITE));
		btnClearCancel = (Button) findViewById(R.id.dialogBtnCancel);
		btnClearCancel.setText(R.string.cancel);
		btnClearCancel.setOnClickListener(this);
		btnClearCancel.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, Color.WHITE));
		// The scan starts as soon as the dialog is built, so setCacheHandler must be called right
		// after construction: finishing the scan uses actHandler.
		sdcardUsefulSize=getSdcardUsefulSize();
		thread=new ScanImageCacheThread();
		thread.start();
	}

	/**
	 * Free bytes are available blocks times block size: for example, 1000 blocks of 4096 bytes
	 * give 4,096,000 bytes.
	 */
	public static long getSdcardUsefulSize() {
		long size = -1L;
		String sdcard = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			size = availCount * blockSize;
		}
		return size;
	}
	
	private void  showCache(){
		if(this.allFileAmount>0 && this.allFileSize>0){
			btnClear.setEnabled(true);
		}
		this.txtImgCacheDetail.setText(getImageCacheSummary());
		this.txtImgCacheHint.setVisibility(View.VISIBLE);		
		// Formats the hint with the free space as readable text, followed by keep or clear
		// depending on whether free space exceeds CRITICAL_SIZE.
		String tmp = this.context.getString(R.string.imageCacheHint, Tools.formatPhysicalSpace2Text(this.sdcardUsefulSize), this.sdcardUsefulSize>CRITICAL_SIZE?"保留":"清除");
		this.txtImgCacheHint.setText(tmp);
		this.txtImgCacheHint.setTextColor(Color.BLACK);
	}

	private String getImageCacheSummary() {
		String line = "文件数量：" + allFileAmount+"\n" ;
		line +="占用空间："+Tools.formatPhysicalSpace2Text(allFileSize)+"\n";
		return line ;
	}
	
	public void setCacheHandler(Handler actHandler){
		this.actHandler=actHandler;
	}

	@Override
	public void onClick(View v) {
		// Clearing itself is left to the activity's handler, which receives CLEAR_CACHE_IMG.
		if (v == btnClear) {
			if(thread!=null){
				thread.stopRunning();
			}
			allFileAmount=0;
			allFileSize=0;
			Message msg = new Message();
			msg.what =Const.CLEAR_CACHE_IMG;
			actHandler.sendMessage(msg);
			dismiss();
		} else if (v == btnClearCancel) {
			if(thread!=null){
				thread.stopRunning();
			}
			allFileAmount=0;
			allFileSize=0;
			dismiss();
		}
	}

	class ScanImageCacheThread extends Thread {
		/**
		 * Checked by the scan loop on each iteration; stopRunning clears it.
		 */
		private boolean running;

		public ScanImageCacheThread() {
			this.running = true;
		}
		public void stopRunning() {
			this.running = false;
		}

		/**
		 * Counts only the direct entries of the cache directory, adding each one's length.
		 * stopRunning ends the loop early, but the finish message is still sent. If the directory
		 * is missing or can't be listed, nothing is sent and the dialog is never shown by this
		 * path.
		 */
		public void run() {
			File file = new File(URLImageManager.FILENAME_IMGCACHE);
			if (file.exists() && file.isDirectory()) {
				File[] arr = file.listFiles();
				if (null == arr || arr.length < 0)
					return;
				for (int i=0;i<arr.length && this.running ; i++) {
					File tmp =arr[i];
					allFileAmount++;
					allFileSize+=tmp.length();
					if(i%50==0){
						handler.sendEmptyMessage(1501);
					}
				}			
				handler.sendEmptyMessage(1502);
			} 
		}
	};
}
