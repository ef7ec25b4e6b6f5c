/*
 * Shows a modal choice of how to check out: log in first, buy without logging in, or go back to
 * the cart. The two purchase buttons each post an empty message, with a code from Const, to the
 * Handler the caller supplies, and the caller carries out the next step. Any click closes the
 * dialog.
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
import eltario.her.util.Tools;

public class DialogSettleStyle extends Dialog implements View.OnClickListener {
	private Button btnLoginSettle;//会员登录结账
	private Button btnFastSettle;//快速结账
	private Button btnCancel;//返回购物车
	private Handler handler;
	private Context context;
	public DialogSettleStyle(Context context, int theme, Handler handler) {
		super(context, theme);
		this.setTitle("请选择购买方式");
		// The built-in title view is looked up after setTitle and before setContentView, then
		// resized to 15 and turned black.
		TextView txtTitleText = (TextView) this.findViewById(android.R.id.title);
		txtTitleText.setTextSize(15);
		txtTitleText.setTextColor(Color.BLACK);
		this.context = context;
		this.handler = handler;
		this.setContentView(R.layout.settle_ways);
		initContent();
	}
	private void initContent(){
		btnLoginSettle = (Button) this.findViewById(R.id.member);
		// The three buttons are set up the same way: a selector from Tools.newSelector built from
		// the same drawables and white, a string resource, and this dialog as the click listener.
		btnLoginSettle.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected, 
				R.drawable.btn_selected, Color.WHITE));
		btnLoginSettle.setText(R.string.loginBuy);
		btnLoginSettle.setOnClickListener(this);
		btnFastSettle = (Button) this.findViewById(R.id.buydirect);
		btnFastSettle.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected, 
				R.drawable.btn_selected, Color.WHITE));
		btnFastSettle.setText(R.string.buywithoutLogin);
		btnFastSettle.setOnClickListener(this);
		btnCancel = (Button) this.findViewById(R.id.back2car);
		btnCancel.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected, 
				R.drawable.btn_selected, Color.WHITE));
		btnCancel.setText(R.string.cancelBack);
		btnCancel.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// The purchase buttons only queue a message on the caller's Handler. Its owner does the
		// login or the direct buy later, on that Handler's looper. Cancel sends nothing.
		if (v == btnLoginSettle) {
			handler.sendEmptyMessage(Const.ACT$SHOPPING_SETTLE_STYLE_LOGIN_BY_DIALOG);
		}else if (v == btnCancel) {
			dismiss();
		}else if (v == btnFastSettle) {
			handler.sendEmptyMessage(Const.ACT$TREASURE_BUY_WITOUTLOGIN);
		}
		// Every branch reaches this line, so any click closes the dialog whether or not a message
		// was sent.
		dismiss();
	}

}
