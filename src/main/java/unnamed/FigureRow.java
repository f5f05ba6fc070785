package unnamed;

import java.util.LinkedList;

/**
 * A row of the key figures list: the group header and title split from the field description,
 * and one value per period (null where the period has none).
 */
public class FigureRow {
    private String header;
    private String title;
    private LinkedList<String> values;

    public FigureRow(String header, String title, LinkedList<String> values) {
        this.header = header;
        this.title = title;
        this.values = values;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public LinkedList<String> getValues() {
        return values;
    }
}
