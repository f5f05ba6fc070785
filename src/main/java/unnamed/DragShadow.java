/*
 * Floats a snapshot of a view group in its own window so it can follow a drag. The constructor
 * captures touch offsets, builds a scaled bitmap from the drawing cache and adds an image view to
 * the window manager. moveTo then repositions that window for each touch point, and dismiss
 * removes it and recycles the bitmap, so an instance is used for one drag only.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class DragShadow {
	private ImageView dragView;
	private final WindowManager windowManager;
	private final WindowManager.LayoutParams layoutParams;
	private final int viewHeight;
	private final int viewWidth;
	private final int touchOffsetX;
	private Bitmap dragBitmap;
	private final int touchOffsetY;

	private final int rawOffsetY;
	private final int rawOffsetX;

	public DragShadow(Context context, ViewGroup viewGroup, MotionEvent event) {
		final int touchY = (int) event.getY();
		final int touchX = (int) event.getX();
		this.viewHeight = viewGroup.getHeight();
		this.viewWidth = viewGroup.getWidth();
		this.touchOffsetY = touchY - viewGroup.getTop();
		this.touchOffsetX = touchX - viewGroup.getLeft();
		// The difference between the event's screen and local coordinates turns local touch
		// positions into window positions.
		this.rawOffsetY = ((int) event.getRawY()) - touchY;
		this.rawOffsetX = ((int) event.getRawX()) - touchX;
		// Turning the cache off and on again makes getDrawingCache render the group's current
		// content.
		viewGroup.setDrawingCacheEnabled(false);
		viewGroup.setDrawingCacheEnabled(true);
		// The shadow is a fifth larger in each direction: a 200 by 100 group gives a 240 by 120
		// bitmap.
		final int marginWidth = viewGroup.getWidth() / 5;
		final int marginHeight = viewGroup.getHeight() / 5;
		final Bitmap sourceBitmap = viewGroup.getDrawingCache();
		this.dragBitmap = Bitmap.createScaledBitmap(sourceBitmap,
				viewGroup.getWidth() + marginWidth,
				viewGroup.getHeight() + marginHeight, true);
		this.layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = android.view.Gravity.TOP;
		layoutParams.x = touchX - touchOffsetX + rawOffsetX;
		layoutParams.y = touchY - touchOffsetY + rawOffsetY;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window takes no focus or touches, so events keep reaching the views underneath.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;

		ImageView imageView = new ImageView(context);
		imageView.setBackgroundColor(
				context.getResources().getColor(android.R.color.darker_gray));
		imageView.setImageBitmap(dragBitmap);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(imageView, layoutParams);
		this.dragView = imageView;
	}

	public void moveTo(int x, int y) {
		layoutParams.y = y - touchOffsetY + rawOffsetY;
		layoutParams.x = x - touchOffsetX + rawOffsetX - viewWidth / 2;
		windowManager.updateViewLayout(dragView, layoutParams);
	}

	public void dismiss() {
		windowManager.removeView(dragView);
		dragView.setVisibility(View.INVISIBLE);
		dragView = null;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	/**
	 * Gives the vertical center of the grabbed group for a touch at touchY: with touchOffsetY 30
	 * and height 100, touchY 130 gives 150.
	 */
	public int getCenteredX(int touchY) {
		return touchY - touchOffsetY + viewHeight / 2;
	}

}
