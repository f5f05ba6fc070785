/*
 * Collects AdImageBundle pages in insertion order next to total and index counters. The counters
 * are plain values that start at 0 and are never derived from the page list, so callers must keep
 * them in step with it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class PageGroup {

    private int total;
    private int index;
    private final List<AdImageBundle> pages = new ArrayList<AdImageBundle>();

    @SuppressWarnings({"UnusedDeclaration", "ReturnOfPrimitiveType"})
    public int getTotal() {
        return total;
    }

    @SuppressWarnings({"UnusedDeclaration", "ReturnOfPrimitiveType"})
    public void setTotal(final int total) {
        this.total = total;
    }

    @SuppressWarnings({"UnusedDeclaration", "ReturnOfPrimitiveType"})
    public int getIndex() {
        return index;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setIndex(final int index) {
        this.index = index;
    }

    public List<AdImageBundle> getPages() {
        return pages;
    }

    public void addPage(final AdImageBundle page) {
        pages.add(page);
    }

}
