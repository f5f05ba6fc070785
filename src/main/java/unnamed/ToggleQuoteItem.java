/*
 * Header entry whose click listener, if any, flips an expanded flag. QuoteItemView reads that flag
 * for a row's Done/Edit button and for the edit icons of rows that use this header as their
 * action. It draws bold text in the palette colour.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;

public class ToggleQuoteItem extends ListItemConfig {
    private final String label;
    private final View.OnClickListener clickListener;
    private boolean expanded;

    public ToggleQuoteItem(String label, boolean clickable) {
        super(false);
        this.label = label;
        this.expanded = false;

        // A non-clickable header returns a null listener, so no Done/Edit button appears and rows
        // using it as their action are drawn in plain mode.
        if (clickable) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the flag changes; the row shows the new state the next time
                    // QuoteItemView.bind runs.
                    ToggleQuoteItem.this.toggleExpanded();
                }
            };
        } else {
            this.clickListener = null;
        }
    }

    @Override
    public String getTitle() {
        return this.label;
    }

    @Override
    public View.OnClickListener getClickListener() {
        return this.clickListener;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    protected void toggleExpanded() {
        this.expanded = !this.expanded;
    }

    @Override
    public Typeface getTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    @Override
    public int getTextColor() {
        ColorStyle colorStyle = AppNavigator.getQuoteCache();
        return colorStyle.paletteE();
    }
}
