/*
 * Draws a filled bar, one page-width wide, that follows a bound ViewPager and can fade out when
 * the pager comes to rest. The pager reports scrolling through the page-change callbacks, which
 * store the current page and its fractional offset and request a redraw; onDraw turns those two
 * values into a rectangle. Touches on the strip either drag the pager through fake drags or, for a
 * tap, step one page left or right. A runnable that reposts itself lowers the paint alpha in 30 ms
 * steps. The bound pager must already have an adapter, since drawing and touch handling read its
 * count.
 */
package com.veldefen.ui.views.pagerindicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import unnamed.PageChangeListener;
import unnamed.R;

/**
 * <p>
 * A {@link ViewPager} indicator which draws a simple underline below the
 * currently active page.
 * </p>
 * <p>
 * When fading is enabled, the indicator fades out after a page change unless
 * the user is actively dragging.
 * </p>
 */
public class UnderlinePageIndicator extends View implements PageChangeListener {
  
  /**
   * Shared by drawing and fading: its colour is the indicator colour, and its alpha is what the
   * fade runnable lowers.
   */
  private final Paint paint       = new Paint(Paint.ANTI_ALIAS_FLAG);
  
  /**
   * Baseline x for fake-drag deltas and the pointer it belongs to; -1 means no gesture is being
   * tracked.
   */
  private float lastMotionX       = -1;
  private int activePointerId     = -1;
  
  private boolean fading;
  private int fadeDelay;
  private int fadeDuration;
  /**
   * Alpha removed on each 30 ms fade tick, derived in setFadeDuration.
   */
  private int fadeStep;
  
  private int touchSlop;
  
  /**
   * Set once a move goes past touchSlop; until then a lift is treated as a tap.
   */
  private boolean isDragging;
  
  private ViewPager viewPager;
  
  private int currentPage;
  /**
   * Fraction from 0 to 1 of the way from currentPage toward the next page, as reported by
   * onPageScrolled.
   */
  private float positionOffset;
  
  /**
   * Last pager scroll state; it holds off fading while dragging and limits onPageSelected to idle
   * selections.
   */
  private int scrollState;
  
  /**
   * Receives every pager callback after the indicator has handled it, only when non-null.
   */
  private ViewPager.OnPageChangeListener pageChangeListener;
  
  public UnderlinePageIndicator(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public UnderlinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    // In a layout editor no defaults or attributes are loaded, so the view stays unstyled.
    if(isInEditMode()) return;
    
    Resources resources = getResources();

    // Load defaults from resources
    final boolean defaultFades = resources.getBoolean(R.bool.defaultIndicatorFades);
    final int defaultFadeDelay = resources.getInteger(R.integer.defaultIndicatorFadeDelay);
    final int defaultFadeLength = resources.getInteger(R.integer.defaultIndicatorFadeLength);
    
    final int defaultFillColor = resources.getColor(R.color.defaultIndicatorColor);

    // Retrieve styles attributes
    TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.underlinePageIndicator, defStyle, R.style.underlinePageIndicatorStyle);
    
    // Values from the layout or style override the resource defaults loaded above.
    setFading(styledAttributes.getBoolean(R.styleable.underlinePageIndicator_fades, defaultFades));
    setIndicatorColor(styledAttributes.getColor(R.styleable.underlinePageIndicator_color, defaultFillColor));
    setFadeDelay(styledAttributes.getInteger(R.styleable.underlinePageIndicator_fadeDelay, defaultFadeDelay));
    setFadeDuration(styledAttributes.getInteger(R.styleable.underlinePageIndicator_fadeLength, defaultFadeLength));
    
    Drawable background = styledAttributes.getDrawable(R.styleable.underlinePageIndicator_background);
    if(background != null) {
      setBackgroundDrawable(background);
    }
    
    styledAttributes.recycle();
    
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }
  
  public void setFading(boolean fading) {
    if(fading != this.fading) {
      this.fading = fading;
      if(fading) {
        // Enabling fading starts it right away from the current alpha.
        post(fadeRunnable);
      } else {
        removeCallbacks(fadeRunnable);
        // Disabling fading cancels pending steps and restores full opacity at once.
        paint.setAlpha(0xFF);
        invalidate();
      }
    }
  }
  
  public void setFadeDelay(int fadeDelay) {
    this.fadeDelay = fadeDelay;
  }
  
  public void setFadeDuration(int fadeDuration) {
    this.fadeDuration = fadeDuration;
    // Spreads a full alpha of 255 over fadeDuration: for 300 ms, 300/30 = 10 ticks and 255/10 = 25
    // alpha per tick, so about ten ticks reach zero.
    this.fadeStep = 0xFF / (fadeDuration / 30);
  }
  
  /**
   * Set the color used to highlight the currently selected page
   *
   * @param fillColor Color value
   */
  public void setIndicatorColor(int fillColor) {
    paint.setColor(fillColor);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(viewPager == null)
      return;
    final int count = viewPager.getAdapter().getCount();
    // An empty adapter draws nothing.
    if(count == 0)
      return;

    if(currentPage >= count) {
      // A page index past the adapter's end is moved to the last page. setCurrentItem invalidates,
      // so the bar is drawn on the next pass.
      setCurrentItem(count - 1);
      return;
    }

    int paddingLeft = getPaddingLeft();

    // Each page gets an equal share of the padded width. For example, 400 px with no padding and 4
    // pages gives 100 px, and page 1 at offset 0.5 spans 150 to 250.
    final float pageWidth = (getWidth() - paddingLeft - getPaddingRight()) / (1f * count);
    final float left = paddingLeft + pageWidth * (currentPage + positionOffset);
    final float right = left + pageWidth;
    final float top = getPaddingTop();
    final float bottom = getHeight() - getPaddingBottom();
    canvas.drawRect(left, top, right, bottom, paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if(super.onTouchEvent(ev)) {
      return true;
    }
    if(viewPager == null || viewPager.getAdapter().getCount() == 0) {
      return false;
    }

    final int action = ev.getAction() & MotionEvent.ACTION_MASK;
    switch(action) {
    case MotionEvent.ACTION_DOWN:
      // Remember the first pointer so later moves are measured against it.
      activePointerId = MotionEventCompat.getPointerId(ev, 0);
      lastMotionX = ev.getX();
      break;

    case MotionEvent.ACTION_MOVE: {
      final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
      final float x = MotionEventCompat.getX(ev, pointerIndex);
      final float deltaX = x - lastMotionX;

      if(!isDragging) {
        // Small jitters within the system touch slop do not start a drag.
        if(Math.abs(deltaX) > touchSlop) {
          isDragging = true;
        }
      }

      if(isDragging) {
        // While dragging, each move drags the pager by the change since the last event. The fake
        // drag is started on the first such move.
        lastMotionX = x;
        if(viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
          viewPager.fakeDragBy(deltaX);
        }
      }

      break;
    }

    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      if(!isDragging) {
        final int count = viewPager.getAdapter().getCount();
        final int width = getWidth();
        final float halfWidth = width / 2f;
        final float sixthWidth = width / 6f;

        // A tap steps one page. With width 600 the centre zone runs from 200 to 400: a tap below
        // 200 goes back and one above 400 goes forward, within the first and last pages. A
        // cancelled gesture consumes the event without changing page.
        if(currentPage > 0 && ev.getX() < halfWidth - sixthWidth) {
          if(action != MotionEvent.ACTION_CANCEL) {
            viewPager.setCurrentItem(currentPage - 1);
          }
          return true;
        } else if(currentPage < count - 1 && ev.getX() > halfWidth + sixthWidth) {
          if(action != MotionEvent.ACTION_CANCEL) {
            viewPager.setCurrentItem(currentPage + 1);
          }
          return true;
        }
      }

      // Ending the gesture resets tracking and finishes any fake drag so the pager settles on a
      // page.
      isDragging = false;
      activePointerId = -1;
      if(viewPager.isFakeDragging())
        viewPager.endFakeDrag();
      break;

    case MotionEvent.ACTION_POINTER_DOWN: {
      final int index = MotionEventCompat.getActionIndex(ev);
      final float x = MotionEventCompat.getX(ev, index);
      // A new finger becomes the active pointer and resets the baseline so the bar does not jump.
      lastMotionX = x;
      activePointerId = MotionEventCompat.getPointerId(ev, index);
      break;
    }

    case MotionEvent.ACTION_POINTER_UP:
      final int pointerIndex = MotionEventCompat.getActionIndex(ev);
      final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
      if(pointerId == activePointerId) {
        // If the active finger lifts, tracking moves to another pointer: index 1 if the lifted one
        // was index 0, otherwise index 0.
        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
        activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
      }
      lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
      break;
    }

    return true;
  }
  
  /**
   * Binds the indicator to the pager, which must already have its adapter.
   */
  public void setViewPager(ViewPager view) {
    viewPager = view;
    // Replaces any listener already set on the pager, so the indicator receives every page-change
    // callback.
    viewPager.setOnPageChangeListener(this);
    invalidate();
  }
  
  public void setCurrentItem(int item) {
    if(viewPager == null) {
      throw new IllegalStateException("ViewPager has not been bound.");
    }
    viewPager.setCurrentItem(item);
    // Updates the indicator at once rather than waiting for the pager's callback.
    currentPage = item;
    invalidate();
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    scrollState = state;

    if(pageChangeListener != null) {
      pageChangeListener.onPageScrollStateChanged(state);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    currentPage = position;
    this.positionOffset = positionOffset;

    if(fading) {
      // A nonzero pixel offset means the pager is between pages, so pending fades are cancelled
      // and the bar is shown fully.
      if(positionOffsetPixels > 0) {
        removeCallbacks(fadeRunnable);
        paint.setAlpha(0xFF);
      } else if(scrollState != ViewPager.SCROLL_STATE_DRAGGING) {
        // At rest and not being dragged, the bar starts fading after fadeDelay.
        postDelayed(fadeRunnable, fadeDelay);
      }
    }

    invalidate();

    if(pageChangeListener != null) {
      pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position) {
    // Selections made while scrolling reach the bar through onPageScrolled. When idle, the bar
    // jumps straight to the page and the first fade step runs immediately.
    if(scrollState == ViewPager.SCROLL_STATE_IDLE) {
      currentPage = position;
      positionOffset = 0;
      invalidate();
      fadeRunnable.run();
    }

    if(pageChangeListener != null) {
      pageChangeListener.onPageSelected(position);
    }
  }
  
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    // Only the page index is part of the saved state; the scroll offset is not, and the layout
    // request leads to a redraw.
    currentPage = savedState.scrollPosition;
    requestLayout();
  }
  
  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState savedState = new SavedState(superState);
    savedState.scrollPosition = currentPage;
    return savedState;
  }
  
  static class SavedState extends BaseSavedState {
    int scrollPosition;
    
    public SavedState(Parcelable superState) {
      super(superState);
    }
    
    private SavedState(Parcel in) {
      super(in);
      // Reads in the same order that writeToParcel writes: parent state first, then the page
      // index.
      scrollPosition = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(scrollPosition);
    }
    
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }
      
      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
  
  /**
   * Each run lowers alpha by fadeStep and reposts itself every 30 ms until alpha reaches 0. It
   * returns at once when fading is off, so a step still queued after disabling does nothing.
   */
  private final Runnable fadeRunnable = new Runnable() {
    @Override
    public void run() {
      if(!fading) {
        return;
      }
      
      int alpha = Math.max(paint.getAlpha() - fadeStep, 0);
      paint.setAlpha(alpha);
      invalidate();
      if(alpha > 0) {
        postDelayed(this, 30);
      }
    }
  };
  
}
