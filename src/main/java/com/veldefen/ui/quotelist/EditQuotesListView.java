/*
 * A ListView whose rows can be dragged by a handle, either to a new place in the same list or into
 * a second, paired list. A down event on a row's handle (onInterceptTouchEvent) lifts the row into
 * a floating DragShadow window and puts the shared emptyItem placeholder in its slot. onTouchEvent
 * then moves the shadow and walks the placeholder through the rows with movePlaceholderTo, or
 * hands the drag to handleDragInOther once the dragged row leaves this list's rows. On release the
 * item fills a placeholder slot in one of the two lists or is appended. In both lists the
 * adapter's hasMore flag records whether emptyItem is currently in the list, and
 * placeholderPosition records where.
 */
package com.veldefen.ui.quotelist;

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

import unnamed.EditQuotesAdapter;
import unnamed.QuoteRow;
import unnamed.R;

public class EditQuotesListView extends ListView {
   // placeholder row shown where the dragged row would be dropped
   private static final QuoteRow emptyItem = new QuoteRow(0, "", "", null);
   /**
    * Written by every DragShadow with the height of the row being dragged; it is static, so all
    * instances share the last value.
    */
   public static int dragShadowHeight = 0;
   /**
    * The other list a row can be dropped into. Touch-down and onTouchEvent read its adapter, so it
    * must be set before the first drag.
    */
   public EditQuotesListView pairedList;
   /**
    * Typed copy of the adapter, set by setAdapter or filled lazily on the first touch-down.
    */
   public EditQuotesAdapter listAdapter;
   /**
    * When true, this list drops its placeholder as soon as a drag starts or passes over it, and
    * rows dropped here go to the end through appendItem.
    */
   public boolean appendOnly;
   private DragShadow dragShadow;
   /**
    * Index of emptyItem in the adapter while hasMore is true; insertItem and appendItem reset it
    * to 0.
    */
   private int placeholderPosition;
   public EditQuotesListView self;
   private int scrollStepLarge;
   private int scrollStepSmall;


   public EditQuotesListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.self = this;
      // Auto-scroll steps in pixels; at density 2.0 these are 40 and 16.
      this.scrollStepLarge = (int)(BaseApplication.density * 20.0F);
      this.scrollStepSmall = (int)(BaseApplication.density * 8.0F);
      // The divider is removed but its height is kept, leaving a 2dp gap between rows.
      this.setDivider(null);
      this.setDividerHeight((int)(BaseApplication.density * 2.0F));
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      if(event.getAction() == MotionEvent.ACTION_DOWN) {
         int x = (int)event.getX();
         int position = this.pointToPosition(x, (int)event.getY());
         if(position != -1) {
            // Children exist only for visible rows, so the child index is the adapter position
            // minus the first visible position: position 12 with 10 first visible gives child 2.
            ViewGroup row = (ViewGroup)this.getChildAt(position - this.getFirstVisiblePosition());
            View handle = row.findViewById(R.id.dragHandle);
            // a drag starts only when the row is touched at its handle
            if(handle != null && x >= handle.getLeft() - 8) {
               // The handle test above also accepts touches up to 8 pixels left of the handle's
               // left edge.
               EditQuotesAdapter adapter = this.listAdapter;
               if(adapter == null) {
                  adapter = (EditQuotesAdapter)this.getAdapter();
                  this.listAdapter = adapter;
               }

               if(this.pairedList.listAdapter == null) {
                  this.pairedList.listAdapter = (EditQuotesAdapter)this.pairedList.getAdapter();
               }

               // The item is read before its slot is overwritten, so the shadow carries the real
               // row while the adapter holds the placeholder.
               QuoteRow item = (QuoteRow)adapter.getItem(position);
               this.dragShadow = new DragShadow(this.getContext(), item, row, event);
               // Swapping in emptyItem and rebinding the existing row view through getView redraws
               // the slot as a placeholder at once, without a full data-set change.
               adapter.setItem(position, emptyItem);
               adapter.hasMore = true;
               this.placeholderPosition = position;
               adapter.getView(position, row, this);
               // An append-only list keeps no drop slot, so the placeholder is removed at once and
               // the rows close up behind the lifted row.
               if(this.appendOnly) {
                  this.listAdapter.removeItem(emptyItem);
                  this.listAdapter.hasMore = false;
                  this.listAdapter.notifyDataSetChanged();
               }

               Vibrator vibrator = (Vibrator)this.getContext().getSystemService("vibrator");
               if(vibrator != null) {
                  vibrator.vibrate(30L);
               }

               // The down event is not intercepted. The drag itself is carried out in
               // onTouchEvent, which acts whenever dragShadow is set.
               return false;
            }
         }
      }

      return super.onInterceptTouchEvent(event);
   }

   // moves the placeholder one step to the given position
   private void movePlaceholderTo(int position) {
      // The item at position and the placeholder at oldPosition trade places. Callers only pass a
      // neighbour of placeholderPosition, so each call is a single step. Both visible child views
      // are rebound so the two rows redraw.
      EditQuotesAdapter adapter = this.listAdapter;
      int oldPosition = this.placeholderPosition;
      QuoteRow item = (QuoteRow)adapter.getItem(position);
      adapter.setItem(position, emptyItem);
      adapter.setItem(oldPosition, item);
      adapter.hasMore = true;
      int firstVisible = this.getFirstVisiblePosition();
      adapter.getView(position, this.getChildAt(position - firstVisible), this);
      adapter.getView(oldPosition, this.getChildAt(oldPosition - firstVisible), this);
      this.placeholderPosition = position;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // A non-null shadow means a drag is in progress; without one the event is handled as an
      // ordinary list touch.
      DragShadow shadow = this.dragShadow;
      if(shadow != null) {
         int x = (int)event.getX();
         int y = (int)event.getY();
         int action = event.getAction();
         // -1 moves the placeholder toward the top; it becomes 1 when the target is further down.
         int step = -1;
         switch(action) {
         // MotionEvent.ACTION_DOWN and ACTION_MOVE.
         case 0:
         case 2: {
            shadow.moveTo(x, y);
            // The hit test uses the centre of the dragged row, as given by toItemY, rather than
            // the finger's own y.
            int position = this.pointToPosition(x, shadow.toItemY(y));
            // -1 means the row's centre is over no row of this list. Any placeholder here is taken
            // out, and the paired list gets the chance to show one.
            if(position == -1) {
               if(this.listAdapter.hasMore) {
                  this.listAdapter.removeItem(emptyItem);
                  this.listAdapter.hasMore = false;
                  this.listAdapter.notifyDataSetChanged();
               }

               // Raw screen coordinates are passed because the paired list has its own origin.
               this.handleDragInOther((int)event.getRawX(), (int)event.getRawY());
               break;
            }

            // While the row hovers here, the paired list's placeholder is cleared so that only one
            // list shows a drop slot.
            if(this.pairedList.listAdapter.hasMore) {
               this.pairedList.listAdapter.removeItem(emptyItem);
               this.pairedList.listAdapter.hasMore = false;
               this.pairedList.listAdapter.notifyDataSetChanged();
            }

            // An append-only list never shows a slot, so the hovered position is ignored and no
            // auto-scroll takes place.
            if(this.appendOnly) {
               break;
            }

            // When the placeholder was removed, for instance after hovering over the other list,
            // it is inserted fresh at the hovered row.
            if(!this.listAdapter.hasMore) {
               this.listAdapter.insertItem(position, emptyItem);
               this.listAdapter.hasMore = true;
               this.listAdapter.notifyDataSetChanged();
               this.placeholderPosition = position;
            }

            // The placeholder is walked one row at a time. From 2 to 5, step is 1 and it moves to
            // 3, 4 and 5, each swap shifting one row up. From 5 to 2, step -1 walks it back.
            if(position != this.placeholderPosition) {
               if(position - this.placeholderPosition > 0) {
                  step = 1;
               }

               int current = this.placeholderPosition;
               do {
                  current += step;
                  this.movePlaceholderTo(current);
               } while(current != position);
            }

            this.autoScroll(x, y, position);
            break;
         }
         // MotionEvent.ACTION_UP and ACTION_CANCEL.
         case 1:
         case 3: {
            int position = this.pointToPosition(x, shadow.toItemY(y));
            QuoteRow item = shadow.getItem();
            // The drop goes to the paired list only if the row's centre misses every row here and
            // the finger has also left this view's bounds.
            boolean inside = x >= 0 && y >= 0 && x < this.getWidth() && y < this.getHeight();
            if(position == -1 && !inside) {
               if(this.listAdapter.hasMore) {
                  this.listAdapter.removeItem(emptyItem);
                  this.listAdapter.hasMore = false;
                  this.listAdapter.notifyDataSetChanged();
               }

               // A paired list that is not append-only fills its placeholder slot. If it has none,
               // placeholderPosition becomes its count, so the item is appended.
               if(!this.pairedList.appendOnly) {
                  if(!this.pairedList.listAdapter.hasMore) {
                     this.pairedList.placeholderPosition = this.pairedList.listAdapter.getCount();
                  }

                  this.pairedList.insertItem(this.pairedList.placeholderPosition, item);
               } else if(this.pairedList.appendOnly) {
                  this.pairedList.appendItem(item);
               } else {
                  this.appendItem(item);
               }
            } else if(this.appendOnly) {
               // Any drop that stays in this list is appended when the list is append-only.
               this.appendItem(item);
            } else {
               // The item fills the placeholder slot, or goes at the end if there is none.
               if(!this.listAdapter.hasMore) {
                  this.placeholderPosition = this.listAdapter.getCount();
               }

               this.insertItem(this.placeholderPosition, item);
            }

            // The shadow window is removed and the reference cleared in every drop case, which
            // ends the drag for later events.
            shadow.remove();
            this.dragShadow = null;
            break;
         }
         default:
            break;
         }

         // Every event is consumed while a shadow exists.
         return true;
      } else {
         return super.onTouchEvent(event);
      }
   }

   private void appendItem(QuoteRow item) {
      // An append never fills a placeholder slot, so the placeholder state is cleared first.
      this.placeholderPosition = 0;
      this.listAdapter.hasMore = false;
      this.listAdapter.insertItem(this.listAdapter.getCount(), item);
      this.listAdapter.notifyDataSetChanged();
      int firstVisible = this.getFirstVisiblePosition();
      int childCount = this.getChildCount();
      // The item is added at the end, and the code below scrolls to it. If it lies more than two
      // pages from the first visible row, the list first jumps near it so the smooth scroll covers
      // only a short stretch. For example, with first visible 0, 10 children and index 40, it
      // smooth-scrolls toward 20, jumps to 30, then smooth-scrolls to 40.
      int index = this.listAdapter.getItems().indexOf(item);
      if(index > firstVisible + childCount) {
         int twoPages = childCount * 2;
         if(index - firstVisible > twoPages) {
            this.smoothScrollToPosition(firstVisible + twoPages);
            this.setSelection(index - childCount);
         }
      } else if(index < firstVisible && firstVisible - index > childCount * 2) {
         this.smoothScrollToPosition(firstVisible - childCount);
         this.setSelection(childCount + index);
      }

      this.smoothScrollToPosition(index);
      this.listAdapter.markChanged(item);
   }

   private void insertItem(int position, QuoteRow item) {
      if(this.listAdapter.listView == null) {
         this.listAdapter.listView = new EditQuotesListView(this.getContext(), null);
      }

      // -1 means use the current placeholder slot.
      if(position == -1) {
         position = this.placeholderPosition;
      }

      // A position equal to the count appends the item. Any other position overwrites that slot,
      // which is expected to hold emptyItem, so the placeholder is replaced rather than pushed
      // down.
      if(position == this.listAdapter.getCount()) {
         this.listAdapter.insertItem(position, item);
         this.listAdapter.notifyDataSetChanged();
         // The branch above calls setSelection on the adapter's listView, which is why that view
         // is filled in when it is null.
         this.listAdapter.listView.setSelection(position);
      } else {
         this.listAdapter.setItem(position, item);
         this.listAdapter.notifyDataSetChanged();
      }

      this.listAdapter.markChanged(item);
      this.placeholderPosition = 0;
      this.listAdapter.hasMore = false;
   }

   // scrolls the list while the dragged row is near its top or bottom edge
   private void autoScroll(int x, int y, int position) {
      // The scroll zones are measured from the view's height. With height 700, edge is 200 and
      // innerEdge is 100. y below 100 scrolls up by the large step and y from 100 to 199 by the
      // small step; y above 600 scrolls down by the large step and y from 501 to 600 by the small
      // step.
      int height = this.getHeight();
      int edge = (int)((float)height / 3.5F);
      int innerEdge = edge / 2;
      int delta;
      if(y < edge) {
         delta = -(y < innerEdge ? this.scrollStepLarge : this.scrollStepSmall);
      } else if(y > height - edge) {
         if(y > height - innerEdge) {
            delta = this.scrollStepLarge;
         } else {
            delta = this.scrollStepSmall;
         }
      } else {
         delta = 0;
      }

      if(delta != 0) {
         // The list scrolls by placing the touched row delta pixels higher than it is now. If no
         // row is under the point, getChildAt returns null and nothing moves.
         int touched = this.pointToPosition(x, y);
         View child = this.getChildAt(touched - this.getFirstVisiblePosition());
         if(child != null) {
            this.setSelectionFromTop(touched, child.getTop() - delta);
         }
      }
   }

   // moves the placeholder in the paired list while the row is dragged over it
   private void handleDragInOther(int rawX, int rawY) {
      if(this.pairedList == null) {
         return;
      }

      // Raw screen coordinates become the paired list's local ones: raw y 900 with that list's top
      // at 600 on screen gives y 300. Unlike onTouchEvent, this uses the finger's point rather
      // than the row centre.
      int[] location = new int[2];
      this.pairedList.getLocationOnScreen(location);
      int x = rawX - location[0];
      int y = rawY - location[1];
      int position = this.pairedList.pointToPosition(x, y);
      EditQuotesAdapter adapter = this.pairedList.listAdapter;
      if(adapter == null) {
         adapter = (EditQuotesAdapter)this.pairedList.getAdapter();
         this.pairedList.listAdapter = adapter;
      }

      int step = -1;
      if(position == -1) {
         if(adapter.hasMore) {
            adapter.removeItem(emptyItem);
            adapter.hasMore = false;
            adapter.notifyDataSetChanged();
         }

         return;
      }

      // A paired list that is append-only only has the hovered row recorded, and no placeholder is
      // shown.
      if(this.pairedList.appendOnly) {
         this.pairedList.placeholderPosition = position;
         return;
      }

      // This mirrors onTouchEvent, but acts on the paired list's placeholder and adapter.
      if(!this.pairedList.listAdapter.hasMore) {
         this.pairedList.placeholderPosition = position;
         adapter.insertItem(position, emptyItem);
         this.pairedList.listAdapter.hasMore = true;
         adapter.notifyDataSetChanged();
      }

      if(position != this.pairedList.placeholderPosition) {
         if(position - this.pairedList.placeholderPosition > 0) {
            step = 1;
         }

         int current = this.pairedList.placeholderPosition;
         do {
            current += step;
            this.pairedList.movePlaceholderTo(current);
         } while(current != position);
      }

      this.pairedList.autoScroll(x, y, position);
   }

   @Override
   public void setAdapter(ListAdapter adapter) {
      // Every adapter set on this list must be a EditQuotesAdapter, or this cast throws
      // ClassCastException.
      this.listAdapter = (EditQuotesAdapter)adapter;
      super.setAdapter(adapter);
   }

   // floating image of the dragged row
   static class DragShadow {
      /**
       * The bitmap is owned by this shadow and recycled in remove.
       */
      private Bitmap bitmap;
      private final WindowManager.LayoutParams params;
      private final QuoteRow item;
      private final WindowManager windowManager;
      private ImageView view;
      private final int height;
      private final int width;
      private final int grabOffsetY;
      private final int grabOffsetX;
      private final int deltaY;
      private final int deltaX;

      public DragShadow(Context context, QuoteRow item, ViewGroup row, MotionEvent event) {
         this.item = item;
         int y = (int)event.getY();
         int x = (int)event.getX();
         this.height = row.getHeight();
         this.width = row.getWidth();
         EditQuotesListView.dragShadowHeight = this.height;
         // The grab offsets are the finger's distance from the row's top-left corner. The deltas
         // are the raw minus local coordinates, that is, the list's offset on screen.
         this.grabOffsetY = y - row.getTop();
         this.grabOffsetX = x - row.getLeft();
         this.deltaY = (int)event.getRawY() - y;
         this.deltaX = (int)event.getRawX() - x;
         // Turning the drawing cache off and on again makes getDrawingCache capture the row as it
         // looks now.
         row.setDrawingCacheEnabled(false);
         row.setDrawingCacheEnabled(true);
         // The image is enlarged by a fifth in each direction: a 500x100 row gives a 600x120
         // bitmap.
         int extraWidth = row.getWidth() / 5;
         int extraHeight = row.getHeight() / 5;
         this.bitmap = Bitmap.createScaledBitmap(row.getDrawingCache(), row.getWidth() + extraWidth, row.getHeight() + extraHeight, true);
         this.params = new WindowManager.LayoutParams();
         WindowManager.LayoutParams layoutParams = this.params;
         layoutParams.gravity = Gravity.TOP;
         // The window starts at the row's own top-left corner in screen coordinates.
         layoutParams.x = x - this.grabOffsetX + this.deltaX;
         layoutParams.y = y - this.grabOffsetY + this.deltaY;
         layoutParams.height = LayoutParams.WRAP_CONTENT;
         layoutParams.width = LayoutParams.WRAP_CONTENT;
         // The window cannot take focus or touches, so the finger's events keep going to the list
         // while the shadow sits under it.
         layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
         layoutParams.format = PixelFormat.TRANSLUCENT;
         layoutParams.windowAnimations = 0;
         ImageView imageView = new ImageView(context);
         imageView.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
         imageView.setImageBitmap(this.bitmap);
         this.windowManager = (WindowManager)context.getSystemService("window");
         this.windowManager.addView(imageView, layoutParams);
         this.view = imageView;
      }

      void moveTo(int x, int y) {
         this.params.y = y - this.grabOffsetY + this.deltaY;
         // Once the shadow moves, it is also shifted left by half the row's width.
         this.params.x = x - this.grabOffsetX + this.deltaX - this.width / 2;
         this.windowManager.updateViewLayout(this.view, this.params);
      }

      void remove() {
         // The window is removed and the bitmap recycled. onTouchEvent drops its reference to this
         // shadow right after.
         this.windowManager.removeView(this.view);
         this.view.setVisibility(View.INVISIBLE);
         this.view = null;
         if(this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
         }

      }

      QuoteRow getItem() {
         return this.item;
      }

      // y of the centre of the dragged row for a touch at the given y
      int toItemY(int y) {
         // For a row 100 pixels high grabbed 30 pixels below its top, a touch at y 400 gives 400 -
         // 30 + 50 = 420.
         return y - this.grabOffsetY + this.height / 2;
      }
   }
}
