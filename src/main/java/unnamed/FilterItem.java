/*
 * Describes one filter with a category, name, allowed values and labels, flags for required and
 * multi-select, and a position. Every field is final, and identity rests only on category and
 * name.
 */
package unnamed;

import java.util.List;

public class FilterItem {

    private final String category;
    private final String name;
    private final List<String> values;
    private final List<String> labels;
    private final boolean multiSelect;
    private final boolean required;

    private final int position;

    public FilterItem(
            final String category,
            final String name,
            final boolean required,
            final List<String> values,
            final List<String> labels,
            final boolean multiSelect,
            final int position) {
        this.category = category;
        this.name = name;
        this.required = required;
        this.values = values;
        this.multiSelect = multiSelect;
        this.position = position;
        this.labels = labels;
    }

    /**
     * Values, labels, flags and position are ignored, so two items with the same category and name
     * count as equal. The argument's category and name must be non-null, since their equals is
     * called here.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterItem)) return false;
        FilterItem filter = (FilterItem)obj;
        return filter.category.equals(this.category) &&
                filter.name.equals(this.name);
    }

    /**
     * Hashes the same two fields that equals uses, so equal items hash alike. For example a
     * category hash of 1 and a name hash of 2 give 31 * 1 + 2 = 33; a null field counts as 0.
     */
    public int hashCode() {
        return 31 * (category == null ? 0 : category.hashCode()) + (name == null ? 0 : name.hashCode());
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getPosition() {
        return position;
    }

    public boolean isRequired() {
        return required;
    }

    public String toString() {
        return "["+category+", "+name+"]";
    }

}
