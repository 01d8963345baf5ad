/*
 * Custom view that fills a bar in the app's main color from the left edge, sized by a progress
 * value out of 100.
 */
package com.zlw.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zlw.R;

/**
 * 水平进度条（0-100）
 */
public class ProgressbarView extends View {
	private final Paint paint =new Paint();
	private int progress;

	public ProgressbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.main));
	}

	public void setProgress(int progress) {
		this.progress =progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: progress 40 on a view 250px wide fills 0 to 100px. The 100f makes the division
		// floating point.
		canvas.drawRect(0, 0, getWidth()*progress/100f, getHeight(), paint);
	}
}
