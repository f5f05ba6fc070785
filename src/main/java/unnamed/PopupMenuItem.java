/*
 * Holds the mutable state of one popup menu entry, which MenuPopup reads when building its view
 * and writes back on clicks. The check state, the multi-select flag and the group number together
 * decide how a click changes check marks.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

public class PopupMenuItem {

    public View.OnClickListener clickListener;
    /**
     * The layout must have views with ids text, click_section and separator, plus check_mark when
     * the item has a listener and is checked or multi-select, because MenuPopup looks them all up.
     */
    public int layoutRes = R.layout.popup_menu_item;
    public String name;
    /**
     * Stays -1 until MenuPopup places the item and sets it to its view id minus one.
     */
    public int index = -1;
    /**
     * -1 means no group, so clicking a multi-select item then clears no other check marks.
     */
    public int group = -1;
    private int indent = 0;
    public boolean multiSelect;
    public boolean checked;

    private Drawable icon;

    public PopupMenuItem(String name) {
        this.name = name;
    }

    public PopupMenuItem(String name, View.OnClickListener listener) {
        this.name = name;
        this.clickListener = listener;
    }

    public PopupMenuItem(String name, View.OnClickListener listener, boolean multiSelect, boolean checked) {
        this.name = name;
        this.clickListener = listener;
        this.multiSelect = multiSelect;
        this.checked = checked;
    }

    public PopupMenuItem(String name,
                     View.OnClickListener listener,
                     boolean multiSelect,
                     boolean checked,
                     int group) {

        this.name = name;
        this.clickListener = listener;
        this.multiSelect = multiSelect;
        this.checked = checked;
        this.group = group;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MenuItem={[name:");
        b.append(name);
        b.append(", checked:");
        b.append(checked);
        b.append(", index:");
        b.append(index);
        b.append(", group:");
        b.append(group);
        b.append("]}");

        return b.toString();
    }

    public void setIcon(Drawable drawable) {
        icon = drawable;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIndent(int spaces) {
        indent = spaces;
    }

    public int getIndent() {
        return indent;
    }

    public String getName() {
        return name;
    }

    public void setName(String itemName) {
        name = itemName;
    }
}
