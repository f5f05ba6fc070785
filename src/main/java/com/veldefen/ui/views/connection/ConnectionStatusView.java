/*
 * Shows a status banner with a centred text label and a right-aligned "X" close button, which
 * collapses to zero height and expands to buttonSize. Hiding and showing run one of two
 * ExpandAnimation instances, or set the layout height directly when animation is off. Whether it
 * is expanded and which animation is running are read back from the view itself, so repeated calls
 * are ignored. Clicking close hides the banner if no CloseListener is set, or only when the
 * listener returns true.
 */
package com.veldefen.ui.views.connection;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloButton;

import unnamed.AppNavigator;
import unnamed.ExpandAnimation;

public class ConnectionStatusView extends RelativeLayout {
	public static interface CloseListener {
		
		boolean onClose(View view);
		
	}
	
	/**
	 * 32 multiplied by BaseApplication.density, e.g. 2.0 gives 64 px. It is the close button's
	 * minimum size and the height that show() sets when not animating.
	 */
	private static final int buttonSize = (int) (32 * BaseApplication.density);
	
	/**
	 * Chooses between running the animations and setting the layout height directly in hide() and
	 * show().
	 */
	private boolean animated = true;
	private CloseListener closeListener;
	private Animation showAnimation;
	private Animation hideAnimation;
	private TextView statusText;
	
	public ConnectionStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public ConnectionStatusView(Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public ConnectionStatusView(Context context) {
		this (context, (AttributeSet)null, 0);
	}
	
	private void initViews() {
		ColorDrawable bg = new ColorDrawable(AppNavigator.getQuoteCache().startColor());
		// 205 of 255 leaves the background colour partly see-through.
		bg.setAlpha(205);
		setBackgroundDrawable(bg);
		
		Context context = getContext();
		
		// Both animations are built once and kept, because hide() and show() compare
		// getAnimation() against these exact instances to tell which one is running.
		showAnimation = new ExpandAnimation(this, buttonSize, true);
		hideAnimation = new ExpandAnimation(this, buttonSize, false);
		showAnimation.setDuration(700);
		showAnimation.setInterpolator(new AccelerateInterpolator());
		hideAnimation.setDuration(700);
		hideAnimation.setInterpolator(new AccelerateInterpolator());
		Animation.AnimationListener l = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) { }
		};
		hideAnimation.setAnimationListener(l);
		showAnimation.setAnimationListener(l);
		
		statusText = new TextView(context);
		statusText.setTextColor(AppNavigator.getQuoteCache().padding());
		if(BaseApplication.boldTypeface != null) {
			statusText.setTypeface(BaseApplication.boldTypeface);
		}
		LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(statusText, labelParams);
		
		HoloButton close = new HoloButton(context);
		close.setStyle(0);
		
		close.setText("X");
		close.setTextSize(12);
		close.setGravity(Gravity.CENTER);
		close.setMinWidth(buttonSize);
		close.setMinHeight(buttonSize);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(closeListener != null) {
					if(closeListener.onClose(v)) {
						hide();	
					}
				} else {
					hide();
				}
			}
		});
		
		// MATCH_PARENT height makes the button fill the banner's height.
		LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		addView(close, buttonParams);
	}
	
	public void hide() {
		// Reads the laid-out height, so a view that has not been laid out yet counts as hidden and
		// nothing happens.
		if(!isExpanded()) { return; }
		
		// A hide that is already running is not restarted.
		if(isAnimating() && this.getAnimation() == hideAnimation) {
			return;
		}
		
		if(animated) {
			startAnimation(hideAnimation);
		} else {
			getLayoutParams().height = 0;
			this.requestLayout();
		}
	}
	
	public void show() {
		// Returns early only when expanded and not in the middle of hiding. When height is
		// non-zero and hideAnimation is running, the condition is false, so showAnimation replaces
		// it and reverses the collapse.
		if(isExpanded() && !(isAnimating() && this.getAnimation() == hideAnimation)) { return; }
		
		if(isAnimating() && this.getAnimation() == showAnimation) {
			return;
		}
		
		if(animated) {
			this.requestLayout();
			startAnimation(showAnimation);
		} else {
			getLayoutParams().height = buttonSize;
			this.requestLayout();
		}
	}
	
	public boolean isExpanded() {
		return this.getHeight() != 0;
	}
	
	public boolean isAnimating() {
		// getAnimation() keeps the last started animation after it ends, so hasEnded() is what
		// tells a running animation from a finished one.
		return this.getAnimation() != null && !this.getAnimation().hasEnded();
	}

	public void setMessage(CharSequence message) {
		statusText.setText(message);
	}
	
	public void setCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

}
