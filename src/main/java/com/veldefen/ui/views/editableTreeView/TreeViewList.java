package com.veldefen.ui.views.editableTreeView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldefen.ui.BaseApplication;

import java.util.HashMap;

import unnamed.TreeNodeAdapter;

/**
 * List that shows a TreeNodeAdapter. A long press picks a row up, with its subtree, and drags it
 * within this list or into linkedTree; the row is dropped where the finger is released. Dragging
 * is on when this list or its linked list is draggable.
 *
 * While the row is dragged, the adapter of the list under the finger shows an empty placeholder
 * row where it would land (TreeNodeAdapter.selectPosition, or onNodeBound in a sortedInsert list).
 * The source adapter gives up the node through toggleItemAt, saveNodeState and onSaveState; the
 * target takes it through onRestoreState, restoreState and canNavigateUp.
 */
public class TreeViewList extends ListView {
    /**
     * The list rows can be dragged to and from.
     */
    public TreeViewList linkedTree;
    /**
     * Turns dragging on for this list and its linked list.
     */
    public boolean draggable;
    /**
     * A node dropped here goes where the adapter's order puts it (onNodeBound), not where it is
     * released.
     */
    public boolean sortedInsert;
    /**
     * A tap on a node with children expands or collapses it (TreeNodeAdapter.selectItem).
     */
    public boolean expandable;
    /**
     * A tapped row stays marked as chosen.
     */
    public boolean selectable;
    /**
     * A node dropped here stays shown while the tree is filtered.
     */
    public boolean filterable;

    private Drag drag;

    public TreeViewList(Context context) {
        super(context);
        init();
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position);
            }
        });
    }

    @SuppressWarnings("rawtypes")
    private TreeNodeAdapter treeAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof TreeNodeAdapter ? (TreeNodeAdapter) adapter : null;
    }

    private boolean dragEnabled() {
        return draggable || (linkedTree != null && linkedTree.draggable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean performItemClick(View view, int position, long id) {
        TreeNodeAdapter<Object> adapter = treeAdapter();
        if (expandable && adapter != null && adapter.getNodeInfo(position).isWithChildren()) {
            adapter.selectItem(adapter.getNodeAt(position));
        }
        if (selectable && getChoiceMode() == CHOICE_MODE_NONE) {
            setChoiceMode(CHOICE_MODE_SINGLE);
        }
        return super.performItemClick(view, position, id);
    }

    @SuppressWarnings("unchecked")
    private boolean startDrag(View row, int position) {
        TreeNodeAdapter<Object> adapter = treeAdapter();
        if (drag != null || adapter == null || !dragEnabled() || adapter.getNodeAt(position) == adapter.getCurrentNode()) {
            return false;
        }
        // The adapter takes the node out (its parent, when the adapter moves a single child with
        // it) and the state manager holds it.
        adapter.toggleItemAt(position);
        InMemoryTreeNode<Object> node = ((InMemoryTreeStateManager<Object>) adapter.getStateManager()).getTree();
        if (node == null) {
            return false;
        }
        HashMap<Object, Object> state = adapter.saveNodeState(node, true);
        if (state == null) {
            state = new HashMap<Object, Object>();
        }
        adapter.onSaveState(state);
        drag = new Drag(node, state, this, row);
        enter(this, position);
        return true;
    }

    /**
     * Shows the placeholder of the dragged node in target, at position unless target is
     * sortedInsert.
     */
    @SuppressWarnings("unchecked")
    private void enter(TreeViewList target, int position) {
        TreeNodeAdapter<Object> adapter = target.treeAdapter();
        adapter.getStateManager().restoreState(drag.node);
        adapter.onRestoreState(drag.state);
        if (target.sortedInsert) {
            adapter.onNodeBound(drag.node, drag.state.get(drag.node.getId()));
        } else {
            adapter.selectPosition(position);
        }
        drag.target = target;
        drag.position = position;
    }

    private void leave(TreeViewList target) {
        TreeNodeAdapter<?> adapter = target.treeAdapter();
        adapter.clearSelection();
        adapter.onDataChanged();
    }

    /**
     * Puts the dragged node in place of the placeholder of target. When target refuses it, the
     * node goes back to the end of the list it came from.
     */
    @SuppressWarnings("unchecked")
    private void drop(TreeViewList target) {
        TreeNodeAdapter<Object> adapter = target.treeAdapter();
        adapter.restoreState(drag.state);
        boolean placed = adapter.canNavigateUp();
        adapter.clearSelection();
        adapter.onDataChanged();
        if (placed && target.filterable) {
            ((InMemoryTreeStateManager<Object>) adapter.getStateManager()).keepVisible(drag.node.getId());
        }
        if (!placed && target != drag.source) {
            TreeNodeAdapter<Object> sourceAdapter = drag.source.treeAdapter();
            TreeStateManager<Object> sourceState = sourceAdapter.getStateManager();
            sourceState.restoreState(drag.node);
            sourceAdapter.restoreState(drag.state);
            sourceState.canMoveNode(null, null);
            sourceAdapter.onDataChanged();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (drag == null) {
            return super.dispatchTouchEvent(event);
        }
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag.moveShadow(rawX, rawY);
                TreeViewList over = listAt(rawX, rawY);
                // Outside both lists the placeholder stays where it was.
                if (over != null) {
                    int[] location = new int[2];
                    over.getLocationOnScreen(location);
                    int y = rawY - location[1];
                    int position = over.pointToPosition(rawX - location[0], y);
                    if (position == INVALID_POSITION) {
                        position = over.getCount();
                    }
                    if (over != drag.target) {
                        leave(drag.target);
                        enter(over, position);
                    } else if (!over.sortedInsert && position != drag.position) {
                        over.treeAdapter().selectPosition(position);
                        drag.position = position;
                    }
                    over.scrollNearEdge(y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drop(drag.target);
                drag.removeShadow();
                drag = null;
                // The list still waits for the end of the press that started the drag.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (drag != null) {
            drop(drag.target);
            drag.removeShadow();
            drag = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * This list or the linked one, whichever is shown at the screen point, or null.
     */
    private TreeViewList listAt(int rawX, int rawY) {
        for (TreeViewList list : new TreeViewList[] {this, linkedTree}) {
            if (list == null || !list.isShown()) {
                continue;
            }
            int[] location = new int[2];
            list.getLocationOnScreen(location);
            if (rawX >= location[0] && rawX < location[0] + list.getWidth()
                    && rawY >= location[1] && rawY < location[1] + list.getHeight()) {
                return list;
            }
        }
        return null;
    }

    /**
     * Scrolls while the finger is within an eighth of the height from the top or bottom edge.
     */
    private void scrollNearEdge(int y) {
        int edge = getHeight() / 8;
        int step = (int) (8 * BaseApplication.density);
        if (y < edge) {
            smoothScrollBy(-step, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(step, 0);
        }
    }

    /**
     * The node being dragged, its saved state and the image of its row that follows the finger.
     */
    private static class Drag {
        final InMemoryTreeNode<Object> node;
        final HashMap<Object, Object> state;
        final TreeViewList source;
        TreeViewList target;
        int position;
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        private ImageView shadow;
        private final int halfWidth;
        private final int halfHeight;

        Drag(InMemoryTreeNode<Object> node, HashMap<Object, Object> state, TreeViewList source, View row) {
            this.node = node;
            this.state = state;
            this.source = source;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(bitmap));
            halfWidth = bitmap.getWidth() / 2;
            halfHeight = bitmap.getHeight() / 2;
            int[] location = new int[2];
            row.getLocationOnScreen(location);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = location[0];
            params.y = location[1];
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.format = PixelFormat.TRANSLUCENT;
            shadow = new ImageView(source.getContext());
            shadow.setImageBitmap(bitmap);
            shadow.setAlpha(0.8f);
            windowManager = (WindowManager) source.getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(shadow, params);
        }

        void moveShadow(int rawX, int rawY) {
            params.x = rawX - halfWidth;
            params.y = rawY - halfHeight;
            windowManager.updateViewLayout(shadow, params);
        }

        void removeShadow() {
            windowManager.removeView(shadow);
            shadow = null;
        }
    }
}
