/*
 * Display settings for a list, namely size, visibility, text, padding and width, together with a
 * list of QuoteAlert items. The item list is created on first use, so getItems and addItem never
 * hand out or touch a null list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ListConfig {

    /**
     * Public, static and not final: instances copy it into size when created, so changing it
     * affects only instances built afterwards.
     */
    public static byte defaultSize = 20;

    private int size = defaultSize;
    private boolean visible = false;
    private String text = "";
    private int padding = 20;
    private int width = 150;

    private List<QuoteAlert> items;

    public List<QuoteAlert> getItems() {
        // Lazy creation means a config with no items never allocates a list.
        if (this.items == null) this.items = new ArrayList<QuoteAlert>();
        return items;
    }

    public void addItem(final QuoteAlert item) {
        getItems().add(item);
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(final int padding) {
        this.padding = padding;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public int getSize() {
        return size;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
