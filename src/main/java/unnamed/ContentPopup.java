package unnamed;

import android.content.Context;
import android.view.View;

/**
 * Popup in the menu frame that holds one view of the caller's, such as a settings panel.
 */
public class ContentPopup extends MenuPopup {

    public ContentPopup(Context context, View anchor) {
        super(context, anchor, 0);
    }

    /**
     * Puts view in the item container, a RelativeLayout, in place of any earlier one.
     */
    @Override
    public void setContentView(View view) {
        itemContainer.removeAllViews();
        itemContainer.addView(view);
    }

    public void show(boolean above) {
        showAtAnchor(above);
    }
}
