/*
 * Implements a ListView whose rows can be dragged by a drag handle, either within the list or into
 * a paired sibling list. While dragging, a bitmap copy of the row floats in its own window. A drag
 * starts in onInterceptTouchEvent, which swaps the row for a shared empty placeholder. It
 * continues in onTouchEvent, which moves the shadow and walks the placeholder one row at a time
 * under the finger. When the finger leaves the list, dragToSibling mirrors the placeholder in the
 * sibling. On release the item fills a placeholder, goes to the end, or is sorted in. The
 * adapter's sticky flag records that a placeholder is present.
 */
package com.veldefen.ui.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldefen.ui.BaseApplication;

import java.util.Collections;

import unnamed.ItemListAdapter;
import unnamed.NewsProviderItem;
import unnamed.R;

public class EditNewsProviderListView extends ListView {

    /**
     * This single shared placeholder is what removeItem(emptyItem) looks for, in this list and in
     * the sibling.
     */
    public static final NewsProviderItem emptyItem = new NewsProviderItem(0, "", false, "", "", "");
    /**
     * The DragShadow constructor sets this to the height of the dragged row.
     */
    public static int dragItemHeight = 0;
    /**
     * The sibling must be set before a drag begins, since onInterceptTouchEvent uses it directly.
     */
    public EditNewsProviderListView siblingListView;
    /**
     * A drag is refused while the adapter holds this many items or fewer. The default 0 blocks
     * only an empty list.
     */
    public int minDragCount;
    public ItemListAdapter adapter;
    /**
     * When set, this list keeps no placeholder: it is removed at drag start, moves skip the
     * reordering walk, and drops go through insertAndScroll.
     */
    public boolean dragActive;
    private DragShadow dragShadow;
    public EditNewsProviderListView selfList = this;
    /**
     * These are the autoScroll steps: 20 dp in the outer half of an edge band, and 8 dp in the
     * inner half.
     */
    private int edgeScrollLarge = (int) (BaseApplication.density * 20);
    private int edgeScrollSmall = (int) (BaseApplication.density * 8);
    /**
     * This is the index currently held by the placeholder in this list's adapter. It is reset to 0
     * after a drop.
     */
    private int dragPosition;

    public EditNewsProviderListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The divider drawable is removed, but a 2 dp gap stays between rows.
        setDivider(null);
        setDividerHeight((int) (BaseApplication.density * 2));

    }

    /**
     * Only a down event whose x lies at or past 8 px left of the row's dragHandle view starts a
     * drag. Once dragShadow is set, onTouchEvent drives the drag until release.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // getChildAt counts only on-screen rows, so the adapter position is offset by the
                // first visible position.
                ViewGroup layout = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
                View view = layout.findViewById(R.id.dragHandle);
                if (view != null && x >= view.getLeft() - 8) {
                    if (adapter == null) {
                        adapter = (ItemListAdapter) getAdapter();
                    }
                    if (adapter.getCount() <= minDragCount) {
                        return super.onInterceptTouchEvent(event);
                    } else {
                        // The sibling's adapter is cached here because the move and drop code
                        // reads siblingListView.adapter directly.
                        if (siblingListView.adapter == null) {
                            siblingListView.adapter = (ItemListAdapter) siblingListView.getAdapter();
                        }
                        // The shadow is built from the row before the placeholder replaces it, so
                        // the bitmap shows the real item.
                        NewsProviderItem item = (NewsProviderItem) adapter.getItem(position);
                        dragShadow = new DragShadow(getContext(), item, layout, event);
                        adapter.replaceItem(position, emptyItem);
                        adapter.sticky = true;
                        dragPosition = position;

                        // The same row view is rebound at once, so the placeholder appears without
                        // waiting for a full refresh.
                        adapter.getView(dragPosition, layout, this);
                        // A list with dragActive drops the placeholder right away.
                        if (this.dragActive) {
                            adapter.removeItem(emptyItem);
                            adapter.sticky = false;
                            adapter.notifyDataSetChanged();
                        }

                        // A 30 ms vibration signals the start of the drag.
                        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(30);
                        }
                        return false;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Swaps the placeholder at dragPosition with the item at position. For example, with
     * dragPosition 3 and position 4, item 4 moves to 3 and the gap moves to 4. Only those two
     * on-screen rows are rebound. Callers step one row at a time, so each passed item shifts by
     * one.
     */
    private void moveDragItem(int position) {
        ItemListAdapter itemListAdapter = adapter;

        int firstDragPos = dragPosition;

        NewsProviderItem tmp = (NewsProviderItem) itemListAdapter.getItem(position);
        itemListAdapter.replaceItem(position, emptyItem);
        itemListAdapter.replaceItem(firstDragPos, tmp);

        itemListAdapter.sticky = true;

        int firstPos = getFirstVisiblePosition();
        int indexRemove = position - firstPos;
        int indexAdd = firstDragPos - firstPos;

        itemListAdapter.getView(position, getChildAt(indexRemove), this);
        itemListAdapter.getView(firstDragPos, getChildAt(indexAdd), this);

        dragPosition = position;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (dragShadow == null)
            return super.onTouchEvent(event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                DragShadow shadow = dragShadow;
                shadow.moveTo(x, y);
                // Hit testing uses the vertical middle of the shadow, not the finger.
                int overPosition = pointToPosition(x, shadow.toViewY(y));
                // Once the point is off this list, this list's placeholder is dropped and the raw
                // screen point goes to the sibling.
                if (overPosition == INVALID_POSITION) {
                    if (adapter.sticky) {
                        adapter.removeItem(emptyItem);
                        adapter.sticky = false;
                        adapter.notifyDataSetChanged();
                    }
                    int rawX = (int) event.getRawX();
                    int rawY = (int) event.getRawY();
                    dragToSibling(rawX, rawY);
                } else {
                    // Back over this list, any placeholder left in the sibling is removed.
                    if (siblingListView.adapter.sticky) {
                        siblingListView.adapter.removeItem(emptyItem);
                        siblingListView.adapter.sticky = false;
                        siblingListView.adapter.notifyDataSetChanged();
                    }
                    if (dragActive)
                        break;
                    // If no placeholder is present, one is inserted at the hovered row, which
                    // becomes dragPosition.
                    if (!this.adapter.sticky) {
                        adapter.insertItem(overPosition, emptyItem);
                        adapter.sticky = true;
                        adapter.notifyDataSetChanged();
                        dragPosition = overPosition;
                    }
                    // The placeholder walks one row at a time toward the hovered row. From 2 to 5,
                    // moveDragItem is called with 3, 4 and 5, so each passed item moves up by one.
                    if (overPosition != dragPosition) {
                        int diff = overPosition - dragPosition;
                        int incr = diff > 0 ? 1 : -1;
                        for (int pos = dragPosition; ; pos += incr) {
                            moveDragItem(pos + incr);
                            if (pos + incr == overPosition)
                                break;
                        }
                    }
                    autoScroll(x, y, overPosition);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                shadow = dragShadow;
                overPosition = pointToPosition(x, shadow.toViewY(y));
                NewsProviderItem item = shadow.getItem();
                // This is tested in this list's own coordinates and covers a release over a gap
                // between rows.
                boolean inside = x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
                // When released outside this list, the item goes to the sibling. It fills the
                // sibling's placeholder, is appended when there is none, or is sorted in when the
                // sibling has dragActive.
                if (overPosition == INVALID_POSITION && !inside) {
                    if (adapter.sticky) {
                        adapter.removeItem(emptyItem);
                        adapter.sticky = false;
                        adapter.notifyDataSetChanged();
                    }
                    if (!siblingListView.dragActive) {
                        if (!siblingListView.adapter.sticky)
                            siblingListView.dragPosition = siblingListView.adapter.getCount();
                        siblingListView.placeItem(siblingListView.dragPosition, item);
                    } else if (siblingListView.dragActive) {
                        siblingListView.insertAndScroll(item);
                    } else {
                        insertAndScroll(item);
                    }
                } else {
                    if (dragActive) {
                        insertAndScroll(item);
                    } else {
                        // The gap is filled, or the item goes at the end if there is none.
                        if (!adapter.sticky)
                            dragPosition = adapter.getCount();
                        placeItem(dragPosition, item);
                    }
                }

                // The shadow window is removed on every release or cancel. Clearing dragShadow
                // returns later events to the plain ListView handling.
                shadow.removeFromWindow();
                dragShadow = null;
                break;
            default:
                break;
        }

        // Every event during a drag is consumed, so the ListView's own scrolling and clicks stay
        // inactive.
        return true;
    }

    /**
     * Appends, then sorts the whole list in place by NewsProviderItem's natural order. A target more than
     * two screens away is reached by a jump first: first=0, visible=10, itemPos=50 smooth-scrolls
     * toward 20, selects 40, then smooth-scrolls to 50.
     */
    private void insertAndScroll(NewsProviderItem item) {
        dragPosition = 0;
        adapter.sticky = false;
        adapter.insertItem(adapter.getCount(), item);
        // After sorting, indexOf finds the item's new index, meaning the first element equal to
        // it.
        Collections.sort(adapter.getItems());
        adapter.notifyDataSetChanged();

        int firstPos = getFirstVisiblePosition();
        int visible = getChildCount();
        int itemPos = adapter.getItems().indexOf(item);

        // Targets within two screens of the current view skip the jump, and only the final smooth
        // scroll runs.
        if (itemPos > firstPos + visible) {
            if (itemPos - firstPos > visible * 2) {
                smoothScrollToPosition(firstPos + visible * 2);
                setSelection(itemPos - visible);
            }
        } else if (itemPos < firstPos) {
            if (firstPos - itemPos > visible * 2) {
                smoothScrollToPosition(firstPos - visible);
                setSelection(itemPos + visible);
            }
        }

        smoothScrollToPosition(itemPos);
        adapter.requestAnimation(item);
    }

    /**
     * Fills the placeholder at position, or appends when position equals the count. A position of
     * -1 stands for the current dragPosition. Either way, the placeholder state is reset
     * afterwards.
     */
    private void placeItem(int position, NewsProviderItem item) {
        // After an append, setSelection is called on the adapter's listView, so one is created if
        // it is unset.
        if (adapter.listView == null)
            adapter.listView = new EditNewsProviderListView(getContext(), null);
        if (position == -1)
            position = this.dragPosition;
        if (position == adapter.getCount()) {
            adapter.insertItem(position, item);
            adapter.notifyDataSetChanged();
            adapter.listView.setSelection(position);
        } else {
            adapter.replaceItem(position, item);
            adapter.notifyDataSetChanged();
        }
        adapter.requestAnimation(item);
        dragPosition = 0;
        adapter.sticky = false;
    }

    /**
     * Scrolls when y falls in the top or bottom band, whose height is the list height divided by
     * 3.5. For a height of 700 the band is 200 px and its half is 100. So y 50 scrolls up by the
     * large step, y 150 up by the small step, y 560 down by the small step, and y 650 down by the
     * large step.
     */
    private void autoScroll(int x, int y, int position) {
        int offset = 0;

        int height = getHeight();
        int slice = (int) (height / 3.5f);
        int half = slice / 2;
        if (y < slice)
            offset = -(y < half ? edgeScrollLarge : edgeScrollSmall);
        else if (y > height - slice)
            offset = y > height - half ? edgeScrollLarge : edgeScrollSmall;
        if (offset != 0) {
            int pos = pointToPosition(x, y);
            // A point between rows gives INVALID_POSITION, and its child lookup returns null, so
            // no scroll happens.
            View view = getChildAt(pos - getFirstVisiblePosition());
            if (view != null)
                setSelectionFromTop(pos, view.getTop() - offset);
        }
    }

    /**
     * Converts the raw screen point into the sibling's coordinates and repeats this list's hover
     * logic there: a placeholder is inserted, walked to the hovered row, and autoscrolled.
     */
    private void dragToSibling(int rawX, int rawY) {
        if (siblingListView == null)
            return;
        int[] siblingLocation = new int[2];
        siblingListView.getLocationOnScreen(siblingLocation);
        int adjX = rawX - siblingLocation[0];
        int adjY = rawY - siblingLocation[1];
        int position = siblingListView.pointToPosition(adjX, adjY);
        ItemListAdapter itemListAdapter = siblingListView.adapter;
        if (itemListAdapter == null) {
            siblingListView.adapter = (ItemListAdapter) siblingListView.getAdapter();
            itemListAdapter = siblingListView.adapter;
        }

        // A point over neither list leaves the sibling without a placeholder.
        if (position == -1) {
            if (itemListAdapter.sticky) {
                itemListAdapter.removeItem(emptyItem);
                itemListAdapter.sticky = false;
                itemListAdapter.notifyDataSetChanged();
            }
        } else {
            // A sibling with dragActive only records the hovered position and keeps no
            // placeholder.
            if (siblingListView.dragActive) {
                siblingListView.dragPosition = position;
            } else {
                if (!siblingListView.adapter.sticky) {
                    siblingListView.dragPosition = position;
                    itemListAdapter.insertItem(position, emptyItem);
                    siblingListView.adapter.sticky = true;
                    itemListAdapter.notifyDataSetChanged();
                }
                if (position != siblingListView.dragPosition) {
                    int diff = position - siblingListView.dragPosition;
                    int incr = diff > 0 ? 1 : -1;
                    int pos = siblingListView.dragPosition;
                    while (true) {
                        pos += incr;
                        siblingListView.moveDragItem(pos);
                        if (pos == position)
                            break;
                    }
                }
                siblingListView.autoScroll(adjX, adjY, position);
            }
        }
    }

    @Override public void setAdapter(ListAdapter listAdapter) {
        this.adapter = (ItemListAdapter) listAdapter;
        super.setAdapter(listAdapter);
    }

    /**
     * Holds the floating image of the dragged row, added to the window manager as its own view,
     * plus the item it carries.
     */
    static class DragShadow {
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams layoutParams;
        private final int touchOffsetX;
        private final int touchOffsetY;
        private final int rawOffsetY;
        private final int rawOffsetX;
        private final NewsProviderItem item;
        private final int itemHeight;
        private final int itemWidth;
        private ImageView dragView;
        private Bitmap dragBitmap;

        public DragShadow(Context context, NewsProviderItem item, ViewGroup view, MotionEvent event) {
            this.item = item;
            // Despite the names, these are down coordinates in list space. The rawOffset fields
            // hold the list's screen offset, so a raw y of 300 with a local y of 100 gives an
            // offset of 200.
            int startRawY = (int) event.getY();
            int startRawX = (int) event.getX();
            itemHeight = view.getHeight();
            itemWidth = view.getWidth();
            dragItemHeight = itemHeight;
            // These give the distance from the row's top-left corner to the finger.
            touchOffsetY = startRawY - view.getTop();
            touchOffsetX = startRawX - view.getLeft();
            rawOffsetY = (int) event.getRawY() - startRawY;
            rawOffsetX = (int) event.getRawX() - startRawX;
            // Turning the drawing cache off and on forces a fresh capture of the row.
            view.setDrawingCacheEnabled(false);
            view.setDrawingCacheEnabled(true);
            // The bitmap is enlarged by a fifth each way, so a 500 by 100 row becomes 600 by 120.
            int oX = view.getWidth() / 5;
            int oY = view.getHeight() / 5;
            dragBitmap = Bitmap.createScaledBitmap(view.getDrawingCache(), view.getWidth() + oX, view.getHeight() + oY, true);
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x = startRawX - touchOffsetX + rawOffsetX;
            layoutParams.y = startRawY - touchOffsetY + rawOffsetY;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // The window is neither focusable nor touchable, so touches keep reaching the list
            // beneath it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
            imageView.setImageBitmap(dragBitmap);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(imageView, layoutParams);
            dragView = imageView;
        }

        /**
         * Keeps the finger at its original vertical offset inside the shadow. Horizontally, the
         * shadow is shifted left by half the row width.
         */
        void moveTo(int rawX, int rawY) {
            layoutParams.y = rawY - touchOffsetY + rawOffsetY;
            layoutParams.x = rawX - touchOffsetX + rawOffsetX - (itemWidth / 2);
            windowManager.updateViewLayout(dragView, layoutParams);
        }

        /**
         * Detaches the window view, then recycles the bitmap, which cannot be drawn after that.
         */
        void removeFromWindow() {
            windowManager.removeView(dragView);
            dragView.setVisibility(View.INVISIBLE);
            dragView = null;
            if (dragBitmap != null) {
                dragBitmap.recycle();
                dragBitmap = null;
            }
        }

        NewsProviderItem getItem() {
            return item;
        }

        /**
         * Converts a finger y to the y of the shadow's vertical middle. For example, a finger at
         * 300 with a touch offset of 20 and a height of 80 gives 300 − 20 + 40 = 320.
         */
        int toViewY(int rawY) {
            return rawY - touchOffsetY + itemHeight / 2;
        }
    }
}
