/*
 * Base activity for the app's screens. It starts URLDataThread workers with itself as the
 * callback, shows a loading dialog when asked, and turns network and server error codes into
 * toasts. Subclasses override inflateByJson to take their data and pass any messages they don't
 * handle on to handleMessage here. The dialogLoading field is shared by the show and hide
 * branches, so only one loading dialog is tracked at a time.
 */
package eltario.her;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;
import eltario.her.util.URLDataThread;

/**
 * 所有界面的父类：启动网络数据线程，处理加载框和网络错误提示
 */
public class ParentActivity extends Activity implements Handler.Callback,
		JsonInflater, DialogInterface.OnDismissListener {
	private Dialog dialogLoading;

	/** 启动网络数据线程，数据由本界面的inflateByJson处理 */
	public void startURLDataThread(String url, int what) {
		// The activity is passed twice because it implements both Handler.Callback and
		// JsonInflater.
		new URLDataThread(this, this, url, what).start();
	}

	/** 标题栏的返回按钮做返回键在本界面做的事 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs on every content change. Layouts without a titlebarBack view get no listener.
		View back = findViewById(R.id.titlebarBack);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A full down/up pair is sent because Activity's default back handling fires
					// on the up event. This makes the title button behave like the hardware key,
					// including any onKeyDown or onKeyUp override in a subclass.
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			});
		}
	}

	/** 各界面自己的消息处理完后交给这里 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Const.SHOW_LOADING_DIALOG:
			// The null check stops repeated SHOW requests from opening a second dialog whose
			// reference would be lost.
			if (dialogLoading == null) {
				dialogLoading = Tools.showDialog(this);
			}
			break;
		case Const.DISMISS_LOADING_DIALOG:
			hideLoading();
			break;
		case Const.NETWORK_NOUSEFUL:
			hideLoading();
			Tools.showToast(this, getString(R.string.noUserfulNetworkHint));
			break;
		case Const.NETWORK_SERVERERROR:
			hideLoading();
			Tools.showToast(this, getString(R.string.serverConnectionError));
			break;
		case Const.FETCH_SERVER_FAIL:
			hideLoading();
			Tools.showToast(this, getString(R.string.server_error));
			break;
		case Const.NO_SUCH_LIST:
			hideLoading();
			Tools.showToast(this, getString(R.string.no_such_list));
			break;
		default:
			break;
		}
		// Returns true for every code, unknown ones included, so the message always counts as
		// handled.
		return true;
	}

	/**
	 * Resets the field to null so a later SHOW_LOADING_DIALOG builds a new dialog.
	 */
	private void hideLoading() {
		Tools.hideDialog(dialogLoading);
		dialogLoading = null;
	}

	/**
	 * Empty by default; screens that start data threads override this to parse the reply.
	 */
	@Override
	public void inflateByJson(int type, String json, int what) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}
}
