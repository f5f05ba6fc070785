/*
 * Draws a filled rounded rectangle inside the view's padding, in a colour set through
 * setFillColor.
 */
package com.veldefen.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.veldefen.ui.BaseApplication;

public class RoundedRectView extends View {

	Paint fillPaint = new Paint();
	Path path = new Path();
	/**
	 * Starts at 0, which is a fully transparent colour, so nothing visible is drawn until
	 * setFillColor is called.
	 */
	int color = 0;

	public RoundedRectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RoundedRectView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedRectView(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widtMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widtMeasureSpec, heightMeasureSpec);
	}

	public void setFillColor(int color) {
		this.color = color;
		// Forces onDraw to run again with the new colour.
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The rectangle is inset by the padding; for example, a 100 by 40 view with 5 padding on
		// each side fills from (5,5) to (95,35).
		RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() - getPaddingBottom());
		// The corner radius is 3 dp, converted to pixels using the app's density.
		canvas.drawRoundRect(rect, 3.0f * BaseApplication.density, 3.0f * BaseApplication.density, fillPaint);
	}
}
