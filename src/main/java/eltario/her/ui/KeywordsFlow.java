/*
 * Shows up to ten keywords as text views stacked in equal-height rows, each at a random horizontal
 * position, and animates them in with a fade and a scale. Callers queue strings with feedKeyword
 * and then call go2Show, which turns the queue into text views of random size and colour, stores
 * one random horizontal ratio per child index in xRatio, and empties the queue. onLayout later
 * reads those ratios by child index, so the ratio for a child must be stored before its layout
 * pass.
 */
package eltario.her.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;
import java.util.Vector;

/**
 * 热门关键词飞入效果, 每个关键词一行, 横向位置随机
 */
public class KeywordsFlow extends FrameLayout {
	public static final int ANIMATION_IN = 1;// 由小变大飞入
	public static final int ANIMATION_OUT = 2;// 由大变小飞入
	/**
	 * Caps both the keyword queue and the xRatio array; feedKeyword enforces it so go2Show's index
	 * i always stays inside xRatio.
	 */
	public static final int MAX = 10;
	private static final int[] COLORS = { 0xffe4007f, 0xff8e44ad, 0xff2e86c1,
			0xffd35400, 0xff27ae60, Color.DKGRAY };

	private Vector<String> vecKeywords = new Vector<String>(MAX);
	private float[] xRatio = new float[MAX];// 每个关键词的横向位置比例
	private long duration = 800L;
	private View.OnClickListener itemClickListener;
	private Random random = new Random();

	public KeywordsFlow(Context context) {
		super(context);
	}

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeywordsFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		this.itemClickListener = listener;
	}

	/** 添加关键词, 满了返回false */
	public boolean feedKeyword(String keyword) {
		// A full queue rejects the new keyword rather than replacing an older one; the caller sees
		// false.
		if (vecKeywords.size() >= MAX) return false;
		vecKeywords.add(keyword);
		return true;
	}

	/** 清掉旧的关键词View, 重新摆放并播放动画; 喂入的这批关键词随之用完, 可再喂下一批 */
	public boolean go2Show(int animType) {
		// Old views are removed even when nothing is queued, so a call with an empty queue clears
		// the view and returns false.
		removeAllViews();
		if (vecKeywords.isEmpty()) return false;
		for (int i = 0; i < vecKeywords.size(); i++) {
			TextView txt = new TextView(getContext());
			txt.setText(vecKeywords.get(i));
			// nextInt(10) gives 0 to 9, so text sizes run from 14 to 23 sp.
			txt.setTextSize(14 + random.nextInt(10));
			txt.setTextColor(COLORS[random.nextInt(COLORS.length)]);
			txt.setOnClickListener(itemClickListener);
			// The ratio in [0, 1) is kept by child index for onLayout, which scales it by the free
			// width.
			xRatio[i] = random.nextFloat();
			addView(txt, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			txt.startAnimation(getAnimation(animType));
		}
		// Clearing the queue lets the next batch be fed, while the views already added keep their
		// text.
		vecKeywords.clear();
		return true;
	}

	private Animation getAnimation(int animType) {
		// Only ANIMATION_OUT starts at double size and shrinks; any other value, including
		// ANIMATION_IN, grows from nothing. Both scale about the view's centre.
		float from = animType == ANIMATION_OUT ? 2f : 0f;
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(0f, 1f));
		set.addAnimation(new ScaleAnimation(from, 1f, from, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		set.setDuration(duration);
		return set;
	}

	/** 尺寸确定后再摆放: 竖向均分成行, 横向按随机比例 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		if (count == 0) return;
		int width = right - left - getPaddingLeft() - getPaddingRight();
		// Integer division drops the remainder: 300 px of inner height over 7 children gives 42 px
		// rows and 6 px unused at the bottom.
		int rowHeight = (bottom - top - getPaddingTop() - getPaddingBottom()) / count;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// Free width 200 px, a child 80 px wide and a ratio of 0.5 give x = left padding + 60.
			// A child wider than the space gets no free width and sits at the left padding.
			int x = getPaddingLeft() + (int) (Math.max(0, width - cw) * xRatio[i % MAX]);
			// Centres the child in its row; a child taller than the row starts at the row's top.
			int y = getPaddingTop() + rowHeight * i + Math.max(0, rowHeight - ch) / 2;
			child.layout(x, y, x + cw, y + ch);
		}
	}
}
