/*
 * Describes one list row. Subclasses must supply a title and may override the other getters. The
 * defaults give no icons, no action and no subtitle, a clickable row centered vertically, the
 * default typeface, and background and text colors from AppNavigator's quote cache.
 */
package unnamed;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

public abstract class ListItemConfig {
    private final boolean enabled;

    protected ListItemConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return false;
    }

    public int getGravity() {
        return Gravity.CENTER_VERTICAL;
    }

    public int getBackgroundColor() {
        return AppNavigator.getQuoteCache().startColor();
    }

    public abstract String getTitle();

    public Drawable getIcon() {
        return null;
    }

    public Drawable getRightIcon() {
        return null;
    }

    public int getTextColor() {
        return AppNavigator.getQuoteCache().padding();
    }

    public ToggleQuoteItem getAction() {
        return null;
    }

    public boolean isClickable() {
        return true;
    }

    public View.OnClickListener getClickListener() {
        return null;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * Derived from getSubtitle(), so overriding that alone shows or hides the subtitle view. null
     * gives GONE; any non-null value, even an empty string, gives VISIBLE.
     */
    public final int getVisibility() {
        return getSubtitle() == null ? View.GONE : View.VISIBLE;
    }
}
