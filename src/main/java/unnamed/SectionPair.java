/*
 * Pairs an EstimatesSection with its EntryList rows. Both start null and are set independently;
 * Report forwards its estimate methods here.
 */
package unnamed;

public class SectionPair {
    private EstimatesSection section;
    private EntryList rows;

    @SuppressWarnings("UnusedDeclaration")
    public SectionPair() {
    }

    public EstimatesSection getSection() {
        return section;
    }

    public void setSection(EstimatesSection section) {
        this.section = section;
    }

    public EntryList getRows() {
        return rows;
    }

    public void setRows(EntryList rows) {
        this.rows = rows;
    }
}
