/*
 * Lists quote rows and records where a touch falls relative to particular table columns, for
 * QuotesListPanel, which feeds it intercepted events. On the first touch it computes padded bounds
 * of the row's touch column and sets touchInRange from them; on every touch it finds two header
 * columns by tag and sets left and right range flags. Hooks for adding, attaching and detaching
 * child views ask the adapter to refresh rows. Its scroll-lock flag is read by the panel and table
 * to skip layout, and the ResetTask clears it.
 */
package com.veldefen.ui.quotelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import unnamed.AppContext;
import unnamed.CodeMap;
import unnamed.QuoteListController;
import unnamed.R;
import unnamed.ScrollLockable;

public class QuotesListView extends ListView implements ScrollLockable {

    /**
     * Both 0 until updateColumnBounds finds a touch column, which is the signal to compute them
     * once.
     */
    float startX, endX;
    public int offsetX;
    public int scrollPosition = 0;

    private float firstColumnLeft = -1F, firstColumnRight = -1F;
    private float secondColumnLeft = -1F, secondColumnRight = -1F;

    boolean atFirstPosition = false;
    public boolean touchInRange = false;

    private boolean inLeftRange = false;
    private boolean inRightRange;
    private TextView headerView;
    private QuoteListController quoteAdapter;

    private Runnable afterLayoutTask;
    private Runnable overScrollTask;
    private boolean scrollLocked = false;

    public QuotesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHeaderDividersEnabled(false);
        setVerticalFadingEdgeEnabled(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Runs the task given to setAdapterWithTasks after each layout pass that changed the
            // bounds.
            post(afterLayoutTask);
        }
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        boolean result = super.addViewInLayout(child, index, params, preventRequestLayout);
        quoteAdapter.refreshRows(0, false);
        return result;
    }

    @Override
    protected void detachViewsFromParent(int start, int count) {
        super.detachViewsFromParent(start, count);
        // Detaching from the top while the first row was not attached at index 0 triggers a
        // refresh with argument 1.
        if (start == 0 && !atFirstPosition) {
            quoteAdapter.refreshRows(1, false);
            atFirstPosition = false;
        }
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
        // Attaching at index 0 marks the first slot as attached and triggers a refresh with
        // argument -1.
        if (index == 0) {
            atFirstPosition = true;
            quoteAdapter.refreshRows(-1, false);
        } else {
            atFirstPosition = false;
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Bounds are taken only from the first touch that finds a touch column; later touches
        // reuse them.
        if (startX == 0F && endX == 0F) {
            updateColumnBounds((int) ev.getX(), (int) ev.getY());
        }
        // Column bounds in updateRangeFlags are in panel coordinates, so the panel offset and this
        // view's left edge are added to the touch x.
        updateRangeFlags((int) ev.getX() + offsetX + getLeft(), (int) ev.getY());
        touchInRange = ((getLeft() + startX) < (ev.getX() + offsetX) && (ev.getX() + offsetX) < (getLeft() + endX));
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public final boolean isScrollLocked() {
        return this.scrollLocked;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Fires only for a vertical overscroll clamp while the list is scrolled past its first
        // row.
        if (clampedY && getFirstVisiblePosition() > 0) {
            if (overScrollTask != null) {
                post(overScrollTask);
            }
        }
    }

    public void setScrollLocked(boolean locked) {
        this.scrollLocked = locked;
    }

    public TextView getHeaderView() {
        return headerView;
    }

    public void setHeaderView(TextView headerView) {
        this.headerView = headerView;
    }

    public QuoteListController getQuoteAdapter() {
        return quoteAdapter;
    }

    public void setAdapterWithTasks(QuoteListController adapter, Runnable afterLayoutTask, Runnable onOverScroll) {
        // quoteAdapter is assigned only here, and the layout hooks and touch handling dereference
        // it, so the list must be set up through this method.
        super.setAdapter(adapter);
        this.quoteAdapter = adapter;
        this.afterLayoutTask = afterLayoutTask;
        this.overScrollTask = onOverScroll;
    }

    public void updateColumnBounds(int x, int y) {
        int position = this.pointToPosition(x, y);
        View listChild = this.getChildAt(position - this.getFirstVisiblePosition());
        if (listChild != null) {
            View column = listChild.findViewById(R.id.touchColumn);
            if (column != null) {
                // Widens the column by 20 dp on each side; at density 2 a column spanning 100 to
                // 200 gives startX 60 and endX 240.
                endX = column.getRight() + 20F * BaseApplication.density;
                startX = column.getLeft() - 20F * BaseApplication.density;
            }
        }
    }

    public final void notifyVisibleRows() {
        int first = getFirstVisiblePosition(), last = getLastVisiblePosition();
        for (int row = first; row <= last; row++) {
            // Row indexes are relative to the first visible row: with rows 10 to 14 visible, rows
            // 0 to 4 are refreshed.
            quoteAdapter.refreshRow(row - first);
        }
    }

    private void updateRangeFlags(int x, int y) {
        QuotesTableLayout table = quoteAdapter.getTableLayout();
        if (table.getChildAt(0) == null || table.getHeaderRow() == null) {
            return;
        }

        View root = table.getChildAt(0);
        // Right bounds reset to -1 so a column not found this time can be detected below.
        firstColumnRight = secondColumnRight = -1F;

        CodeMap fieldDesc = AppContext.getInstance().getSettings().getFieldCodes();
        short colKey = fieldDesc.getVisibleCode();
        // Finds the header cell by the Short tag QuotesTableLayout sets from each item id; the
        // short key boxes to a Short, so equal ids match.
        View column = root.findViewWithTag(colKey);

        QuotesListPanel parent = quoteAdapter.getHost().getListPanel();
        float offset = parent.getLeft();
        int scrollOffset = parent.getScrollX();
        if (column != null) {
            // Converts to panel coordinates by adding the panel's left and subtracting its
            // horizontal scroll; a column left of 300 with scrollX 120 and panel left 0 becomes
            // 180.
            firstColumnRight = column.getRight() + offset - scrollOffset;
            firstColumnLeft = column.getLeft() + offset - scrollOffset;
        }
        colKey = fieldDesc.getFieldsCode();
        column = root.findViewWithTag(colKey);
        if (column != null) {
            secondColumnRight = column.getRight() + offset - scrollOffset;
            secondColumnLeft = column.getLeft() + offset - scrollOffset;
        }

        inLeftRange = firstColumnLeft <= x && x <= firstColumnRight;
        inRightRange = secondColumnLeft <= x && x <= secondColumnRight;

        if (inLeftRange || inRightRange) {
            // When both columns exist, a hit in either counts only as the right range; when one is
            // missing, a hit sets the left range.
            if (firstColumnRight != -1F && secondColumnRight != -1F) {
                inLeftRange = false;
                inRightRange = true;
            } else {
                inLeftRange = true;
            }
        }
    }

}
