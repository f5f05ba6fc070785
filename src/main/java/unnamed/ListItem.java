package unnamed;

import java.util.LinkedList;

/**
 * A titled row of values, one per column, for StyledRowAdapter. The header (for example the
 * period of an estimate) is kept with the row but not shown, since these rows have no header.
 * Values may be null.
 */
public class ListItem {

    private final String title;
    private final String header;
    private final LinkedList<String> values;

    public ListItem(String title, String header, LinkedList<String> values) {
        this.title = title;
        this.header = header;
        this.values = values;
    }

    public String getTitle() {
        return this.title;
    }

    public LinkedList<String> getValues() {
        return this.values;
    }
}
