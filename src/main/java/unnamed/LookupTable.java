/*
 * Holds named PipeRecord tables and a default value array. findValues returns the split parts of
 * the first table whose name matches.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class LookupTable {
    private String[] defaultValues = new String[0];
    private List<PipeRecord> tables = new ArrayList<PipeRecord>();

    public String[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(String[] values) {
        this.defaultValues = values;
    }

    public void addTable(PipeRecord table) {
        this.tables.add(table);
    }

    public List<PipeRecord> getTables() {
        return tables;
    }

    /**
     * Matching ignores case, and the earliest added table wins among duplicates. A null or empty
     * name, or no match, returns defaultValues, an empty array unless replaced.
     */
    public String[] findValues(String name) {
        if ((name == null) || (name.length() == 0)) {
            return defaultValues;
        }
        for (PipeRecord table : tables) {
            if (table.getName().equalsIgnoreCase(name)) {
                return table.getParts();
            }
        }
        return defaultValues;
    }
}
