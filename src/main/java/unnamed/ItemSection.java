/*
 * A named section that collects QuoteAlert items and carries a title, tags, a priority, minimum
 * and maximum values and an enabled flag. Only the name is fixed; getItems returns the live list,
 * so items added through it or through addItem share one store.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ItemSection {

    private final String name;
    private String[] tags;
    private String title;
    private int priority;
    private int minValue;
    private int maxValue;
    private boolean enabled;

    private List<QuoteAlert> items;

    /**
     * Priority, minimum and maximum start at -1 and enabled at false until setters run. Title and
     * tags stay null until set.
     */
    public ItemSection(final String name) {
        this.name = name;
        this.items = new ArrayList<QuoteAlert>();
        this.priority = -1;
        this.minValue = -1;
        this.maxValue = -1;
        this.enabled = false;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(final int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(final int maxValue) {
        this.maxValue = maxValue;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void addItem(final QuoteAlert item) {
        this.items.add(item);
    }

    public List<QuoteAlert> getItems() {
        return items;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(final String[] tags) {
        this.tags = tags;
    }
}
