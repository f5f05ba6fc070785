package com.veldefen.ui.views.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.veldefen.ui.BaseApplication;

import unnamed.PageChangeListener;

/**
 * <p>
 * A {@link ViewPager} indicator that shows the page titles in a row and follows the pager as it
 * scrolls. The title of the current page is drawn in the selected color, optionally bold and
 * underlined, at the left edge or, when centered, in the middle. A tap on a title opens its page.
 * </p>
 */
public class TitlePageIndicator extends View implements PageChangeListener {

  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener pageChangeListener;

  private int currentPage;
  private float positionOffset;
  private int scrollState;

  private int textColor = 0xFFAAAAAA;
  private int selectedColor = Color.WHITE;
  private boolean selectedBold;
  private boolean highlightSelected;
  private boolean centered;
  /**
   * Space left and right of each title.
   */
  private float titlePadding;
  /**
   * Space between the text and the edges of the view.
   */
  private float titleMargin;
  private final float highlightHeight;

  public TitlePageIndicator(Context context) {
    this(context, null);
  }

  public TitlePageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = BaseApplication.density > 0 ? BaseApplication.density : getResources().getDisplayMetrics().density;
    textPaint.setTextSize(15 * density);
    textPaint.setTextAlign(Paint.Align.LEFT);
    if (BaseApplication.regularTypeface != null) {
      textPaint.setTypeface(BaseApplication.regularTypeface);
    }
    titlePadding = 10 * density;
    titleMargin = 5 * density;
    highlightHeight = 3 * density;
    highlightPaint.setColor(selectedColor);
  }

  /**
   * Binds the indicator to the pager, which must already have its adapter, and shows the given
   * page.
   */
  public void setViewPager(ViewPager view, int initialPosition) {
    if (view.getAdapter() == null) {
      throw new IllegalStateException("ViewPager does not have adapter instance.");
    }
    viewPager = view;
    viewPager.setOnPageChangeListener(this);
    currentPage = initialPosition;
    positionOffset = 0;
    viewPager.setCurrentItem(initialPosition);
    requestLayout();
    invalidate();
  }

  /**
   * Receives the pager's page changes after the indicator has handled them.
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    pageChangeListener = listener;
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
    invalidate();
  }

  public void setSelectedColor(int selectedColor) {
    this.selectedColor = selectedColor;
    highlightPaint.setColor(selectedColor);
    invalidate();
  }

  public void setSelectedBold(boolean selectedBold) {
    this.selectedBold = selectedBold;
    invalidate();
  }

  /**
   * Underlines the title of the current page.
   */
  public void setHighlightSelected(boolean highlightSelected) {
    this.highlightSelected = highlightSelected;
    invalidate();
  }

  /**
   * Puts the current title in the middle of the view instead of at its left edge.
   */
  public void setCentered(boolean centered) {
    this.centered = centered;
    invalidate();
  }

  public void setTitlePadding(float titlePadding) {
    this.titlePadding = titlePadding;
    invalidate();
  }

  public void setTitleMargin(float titleMargin) {
    this.titleMargin = titleMargin;
    invalidate();
  }

  private CharSequence titleAt(PagerAdapter adapter, int page) {
    CharSequence title = adapter.getPageTitle(page);
    return title == null ? "" : title;
  }

  /**
   * Left edges of the page titles for the current scroll position, one more entry than pages:
   * the last is where the row ends.
   */
  private float[] titleLefts(PagerAdapter adapter) {
    int count = adapter.getCount();
    float[] lefts = new float[count + 1];
    float x = 0;
    for (int i = 0; i < count; i++) {
      lefts[i] = x;
      x += textPaint.measureText(titleAt(adapter, i).toString()) + 2 * titlePadding;
    }
    lefts[count] = x;
    // The row is shifted so that the current title, moved on by the scroll offset, sits at the
    // left margin or in the middle.
    int page = Math.min(currentPage, count - 1);
    float width = lefts[page + 1] - lefts[page];
    float anchor = lefts[page] + width * positionOffset;
    float target = centered ? (getWidth() - width) / 2f : getPaddingLeft() + titleMargin;
    for (int i = 0; i <= count; i++) {
      lefts[i] += target - anchor;
    }
    return lefts;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0) {
      return;
    }
    PagerAdapter adapter = viewPager.getAdapter();
    float[] lefts = titleLefts(adapter);
    // The title nearer to the middle of the scroll is the selected one.
    int selected = positionOffset > 0.5f ? currentPage + 1 : currentPage;
    float baseline = getPaddingTop() + titleMargin - textPaint.ascent();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (lefts[i + 1] < 0 || lefts[i] > getWidth()) {
        continue;
      }
      boolean isSelected = i == selected;
      textPaint.setColor(isSelected ? selectedColor : textColor);
      textPaint.setFakeBoldText(isSelected && selectedBold);
      canvas.drawText(titleAt(adapter, i).toString(), lefts[i] + titlePadding, baseline, textPaint);
      if (isSelected && highlightSelected) {
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(lefts[i], bottom - highlightHeight, lefts[i + 1], bottom, highlightPaint);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    int height = (int) Math.ceil(metrics.descent - metrics.ascent + 2 * titleMargin + highlightHeight)
        + getPaddingTop() + getPaddingBottom();
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
      height = MeasureSpec.getSize(heightMeasureSpec);
    }
    setMeasuredDimension(width, height);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0) {
      return false;
    }
    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
      float[] lefts = titleLefts(viewPager.getAdapter());
      for (int i = 0; i < lefts.length - 1; i++) {
        if (ev.getX() >= lefts[i] && ev.getX() < lefts[i + 1]) {
          viewPager.setCurrentItem(i);
          break;
        }
      }
    }
    return true;
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    scrollState = state;
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrollStateChanged(state);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    currentPage = position;
    this.positionOffset = positionOffset;
    invalidate();
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position) {
    if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
      currentPage = position;
      positionOffset = 0;
      invalidate();
    }
    if (pageChangeListener != null) {
      pageChangeListener.onPageSelected(position);
    }
  }
}
