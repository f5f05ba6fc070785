package unnamed;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu below its anchor that lists its items in a single-column grid, one cell per item, all
 * cells as wide as the widest.
 */
public class GridPopup extends MenuPopup {

    /**
     * Supplies the items of a popup at the moment it opens.
     */
    public interface ItemSource {
        List<PopupMenuItem> getItems();
    }

    public GridPopup(Context context, View anchor) {
        super(context, anchor, 0);
        columnCount = 1;
    }

    /**
     * Replaces the cells with the items from index offset on.
     */
    public void putItems(List<PopupMenuItem> items, int offset) {
        this.offset = offset;
        ArrayList<PopupMenuItem> shown = new ArrayList<PopupMenuItem>(items.subList(offset, items.size()));
        updateWidth(shown);
        itemContainer.removeAllViews();
        for (int i = 0; i < shown.size(); i++) {
            int id = i + 1;
            // The first cell of a row has no left neighbour.
            int anchorId = i % columnCount == 0 ? 0 : id - 1;
            itemContainer.addView(createItemView(shown.get(i), itemContainer, getContentWidth(), id, anchorId));
        }
    }

    public void show() {
        showBelowAnchor();
    }

    public void show(boolean above) {
        showAtAnchor(above);
    }

    public void showWithoutAnimation() {
        setAnimationStyle(0);
        show();
    }
}
