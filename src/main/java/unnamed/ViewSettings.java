/*
 * Display settings: a date format pattern, row and column bounds and counts, a list of short ids,
 * a name table and an ItemRegistry of item descriptors. The registry is built in the constructor
 * and the item methods forward to it, while ids and names are created on first use, so getIds and
 * getNames never return null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ViewSettings {

    /**
     * Same pattern as the literal in Report.getDateFormat; setDateFormat replaces it.
     */
    private String dateFormat = "dd.MMM kk:mm:ss";
    private final ItemRegistry items;
    /**
     * Row and column values start at 0 until set.
     */
    private int firstRow;
    private int lastRow;
    private int rowCount;
    private int columnCount;
    private List<Short> ids;
    private NameTable names;

    public ViewSettings() {
        this.items = new ItemRegistry();
    }

    public NameTable getNames() {
        if (names == null) {
            // Created on the first call with a null table name, then reused.
            names = new NameTable(null);
        }
        return names;
    }

    public void setNames(NameTable names) {
        this.names = names;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Appends through getIds, so the list exists; duplicate ids are kept in order.
     */
    public void addId(short id) {
        getIds().add(id);
    }

    public Collection<Short> getIds() {
        if (ids == null) {
            ids = new ArrayList<Short>();
        }
        return ids;
    }

    /**
     * The registry behind these three methods is final and never replaced.
     */
    public ItemList<ItemDescriptor> getItems() {
        return items.getItems();
    }

    public ItemDescriptor getItem(short id) {
        return items.getItem(id);
    }

    public void addItem(ItemDescriptor item) {
        items.addItem(item);
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setLastRow(int lastRow) {
        this.lastRow = lastRow;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
}
