/*
 * Holds the menu entries the caller adds and places them in the grid only when show runs, before
 * the grid popup displays them. createItemView adds each entry's icon to its text view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;

/**
 * Popup of actions, each an icon and a label, shown below the row it was opened for.
 */
public class PopupMenu extends GridPopup {

    /**
     * Kept in insertion order; items added after show appear only when show is called again.
     */
    private final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

    /**
     * anchorRect is the anchor's rectangle in window coordinates.
     */
    public PopupMenu(Context context, View anchor, Rect anchorRect) {
        super(context, anchor);
        this.anchorRect = anchorRect;
    }

    public void addItem(Drawable icon, String label, View.OnClickListener listener) {
        PopupMenuItem item = new PopupMenuItem(label, listener);
        item.setIcon(icon);
        items.add(item);
    }

    public void addItem(int iconRes, String label, View.OnClickListener listener) {
        // Looks the drawable up in the application's resources, so the icon id must exist there.
        addItem(BaseApplication.resources.getDrawable(iconRes), label, listener);
    }

    @Override
    public void show() {
        putItems(items, 0);
        super.show();
    }

    /**
     * The icon goes left of the label.
     */
    @Override
    protected View createItemView(PopupMenuItem item, ViewGroup parent, int gridItemWidth, int id, int anchorId) {
        View view = super.createItemView(item, parent, gridItemWidth, id, anchorId);
        if (item.getIcon() != null) {
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            // An 8 dp gap converted to pixels, e.g. 16 px at density 2.
            text.setCompoundDrawablePadding((int) (8 * BaseApplication.density));
        }
        return view;
    }
}
