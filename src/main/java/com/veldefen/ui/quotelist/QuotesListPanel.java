/*
 * Hosts the quote table in a horizontal scroller and decides, for each gesture, whether it scrolls
 * the columns sideways or the rows vertically. Every touch is intercepted here, forwarded to the
 * QuotesListView, and classified by counting the moves that pass a slop threshold. When a
 * direction locks, QuotesTableLayout is marked locked until a delayed ResetTask clears both locks
 * after the finger lifts. Layout and measuring are skipped while the list reports a scroll lock.
 */
package com.veldefen.ui.quotelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.veldefen.ui.BaseApplication;

public class QuotesListPanel extends HorizontalScrollView {

    public QuotesTableLayout tableLayout;
    public QuotesListView listView;
    int touchCount = 0;
    float downX, downY;
    private ResetTask resetTask = new ResetTask();

    boolean horizontalLock = false;
    boolean verticalLock = false;
    int horizontalMoves = 0;
    int verticalMoves = 0;
    /**
     * Both the movement threshold and the move count needed to lock use this value; at density 2
     * it is 4.0.
     */
    final double touchSlop = BaseApplication.density * 2;

    public QuotesListPanel(Context context) {
        super(context);
    }

    public QuotesListPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetTask = new ResetTask();
    }

    public QuotesListPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always returns true, so the whole gesture arrives in onTouchEvent, while the list view
        // still receives every event to update its column hit ranges, with offsetX set to this
        // panel's left edge.
        super.onInterceptTouchEvent(ev);
        listView.offsetX = getLeft();
        listView.onInterceptTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float cx = ev.getX(), cy = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_UP:
                listView.onTouchEvent(ev);
                listView.offsetX = 0;
                // Locks are released only 500 ms after lifting; a new ACTION_DOWN within that time
                // cancels the reset.
                BaseApplication.mainHandler.postDelayed(resetTask, 500L);
                break;
            case MotionEvent.ACTION_DOWN:
                BaseApplication.mainHandler.removeCallbacks(resetTask);
                downX = ev.getX();
                downY = ev.getY();

                horizontalLock = false;
                verticalLock = false;

                // a new gesture starts unlocked
                tableLayout.setLocked(false);
                horizontalMoves = 0;
                verticalMoves = 0;

                listView.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Once vertically locked, moves go only to the horizontal scroller and no longer
                // reach the list.
                if (verticalLock) {
                    break;
                }
                listView.onTouchEvent(ev);
                if (horizontalLock) {
                    // Once horizontally locked, moves reach only the list and skip
                    // super.onTouchEvent, so the columns stop scrolling sideways.
                    return true;
                }
                if (!tableLayout.isLocked()) {
                    float deltaX = Math.abs(cx - downX), deltaY = Math.abs(cy - downY);

                    // NaN when both deltas are 0, and infinite when only deltaX is 0, which counts
                    // as ratio > 1.
                    float ratio = deltaY / deltaX;

                    // A move counts only after it has travelled touchSlop + 2 from the down point;
                    // at density 2 that is 6 px. Vertical travel exceeding horizontal travel feeds
                    // horizontalMoves, which locks out sideways scrolling.
                    if (!Float.isNaN(ratio) && (deltaX >= (touchSlop + 2D) || deltaY >= (touchSlop + 2D))) {
                        if (ratio > 1F) {
                            horizontalMoves++;
                        } else {
                            verticalMoves++;
                        }
                    }

                    // At density 2, four counted moves in one direction lock the gesture to that
                    // direction.
                    if (verticalMoves >= touchSlop) {
                        verticalLock = true;
                    }
                    if (horizontalMoves >= touchSlop) {
                        horizontalLock = true;
                    }

                    if (horizontalLock || verticalLock) {
                        tableLayout.setLocked(true);
                    }

                }
                break;
        }
        super.onTouchEvent(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Keeps the current layout while the list is scroll-locked, unless the bounds have
        // changed.
        if (!changed && listView != null && listView.isScrollLocked()) {
            return;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listView != null && listView.isScrollLocked()) {
            // Re-reports the previous size instead of measuring the children again.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    class ResetTask implements Runnable {

        @Override
        public void run() {
            tableLayout.setLocked(false);
            listView.setScrollLocked(false);
        }

    }

}
