/*
 * Yes/no confirmation dialog for cleaning the image cache. On confirm it asks the caller's handler
 * to show a loading dialog and runs FileUtil.mkdir on the image-cache path with true on a new
 * thread. When that finishes it posts back through the same handler to dismiss the loading dialog;
 * cancel just closes the dialog.
 */
package eltario.her.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eltario.her.R;
import eltario.her.util.Const;
import eltario.her.util.FileUtil;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

public class DialogCacheClearComfirm extends Dialog implements View.OnClickListener{
	private Handler handler;
			
	private TextView txtBody;
    private Button   btnClear;
    private Button   btnCancel;
	
	public DialogCacheClearComfirm(Context context, int theme) {
		super(context,theme);
		setContentView(R.layout.dialog_body_custom);
		setTitle(R.string.hint);
		TextView txtTitle = (TextView) findViewById(android.R.id.title);
		txtTitle.setTextColor(Color.BLACK);

		txtBody=(TextView)findViewById(R.id.dialogBodyText);
		txtBody.setText(R.string.R_U_suerToClean);
		txtBody.setTextSize(20);
		btnClear = (Button) findViewById(R.id.dialogBtnOK);
		btnClear.setOnClickListener(this);
		btnClear.setBackgroundDrawable(Tools.newSelector(context,R.drawable.btn_normal,R.drawable.btn_selected,R.drawable.btn_selected,Color.WHITE));
		btnClear.setText(R.string.ensure);
		btnCancel = (Button) findViewById(R.id.dialogBtnCancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setBackgroundDrawable(Tools.newSelector(context,R.drawable.btn_normal,R.drawable.btn_selected,R.drawable.btn_selected,Color.WHITE));
		btnCancel.setText(R.string.cancel);
	}
	
	/**
	 * Must be set before the confirm button is pressed, since onClick uses it without a null
	 * check.
	 */
	public void  setHanlder(Handler handler){
		this.handler=handler;
	}

	@Override
	public void onClick(View v) {
	    if(v==this.btnClear){
	    	handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
	    	new Thread(new Runnable() {
				@Override
				public void run() {
					FileUtil.mkdir(URLImageManager.FILENAME_IMGCACHE,true);
					// Posting through handler runs the dismiss request on the handler's own thread
					// once the file work ends, whichever thread did the work.
					handler.post( new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);							
						}
					});
				}
			}).start();
			// The dialog closes at once while the file work continues in the background.
			dismiss();
	    }else if(v==this.btnCancel){
	    	dismiss();
	    }
		
	}

}
