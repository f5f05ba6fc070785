package unnamed;

import java.util.List;

/**
 * An entry loaded back from a SavedListStore: its id, its name and its column ids in saved order.
 */
public class SavedEntry {

    private final String id;
    private final String name;
    private final List<Short> columnIds;

    public SavedEntry(String id, String name, List<Short> columnIds) {
        this.id = id;
        this.name = name;
        this.columnIds = columnIds;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public List<Short> getColumnIds() {
        return this.columnIds;
    }
}
