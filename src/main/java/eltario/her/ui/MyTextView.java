/*
 * A TextView that draws its own text one character at a time with a private Paint. It wraps to a
 * new line whenever the next character would run past the display width minus the left and right
 * padding. Size, colour and padding come from custom XML attributes at construction. setText keeps
 * a String version of the text, which onDraw reads.
 */
package eltario.her.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	private final String namespace = "http://customview.example/eltario.chictalk.ui";
	private float paddingLeft ,paddingRight;
	private String text;
	private float textSize;
	private int textColor;
	private Paint paint = new Paint();
	private float textShowWidth ;
	public MyTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		// These attributes are read from the custom namespace, not android:. The defaults are 15
		// for size, white for colour and 0 for padding. Padding is read as an int and widened to
		// float.
		textSize = attrs.getAttributeFloatValue(namespace, "textSize", 15);
		textColor = attrs.getAttributeIntValue(namespace, "textColor", Color.WHITE);
		paddingLeft = attrs.getAttributeIntValue(namespace, "paddingLeft", 0);
		paddingRight = attrs.getAttributeIntValue(namespace, "paddingRight", 0);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setAntiAlias(true);
		// The context must be an Activity. The wrap width is fixed here as the display width in
		// pixels minus both paddings, e.g. 480 - 10 - 10 = 460, and it does not follow later
		// layout.
		textShowWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth()
				-paddingLeft-paddingRight;
	}
	@Override
	public void setTextSize(float size) {
		textSize = size;
		paint.setTextSize(size);
		super.setTextSize(size);
	}
	@Override
	public void setText(CharSequence text, BufferType type) {
		this.text = text.toString();
		super.setText(text, type);
	}
	/**
	 * Unlike setTextSize, this changes only the Paint used by onDraw and leaves the TextView's own
	 * size alone.
	 */
	public void setSize(float size){
		textSize = size;
		paint.setTextSize(size);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		int line = 0;
		char[] arr = text.toCharArray();
		float width=0;
		// draw char by char, wrapping when the remaining width is too small
		for (int i = 0; i < arr.length; i++) {
			float charWidth = paint.measureText(arr, i, 1);
			// The wrap happens before drawing when the character does not fit. With 460 available
			// and 450 used, a character 15 wide starts a new line at x = paddingLeft.
			if (textShowWidth -width<charWidth) {
				line++;
				width = 0;
			}
			// Line n has its baseline at textSize*(n+1), so with size 15 the third line sits at y
			// = 45.
			canvas.drawText(arr, i, 1,paddingLeft+width,textSize*(line+1),paint);
			width += charWidth;
		}
		// The height is one textSize per line plus 5, with textSize truncated to int: two lines at
		// 15.5 give 2*15+5 = 35.
		setHeight(((line+1)*(int)textSize)+5);
	}
	
}
