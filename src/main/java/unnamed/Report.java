/*
 * Aggregates what one report carries, from string properties and lookup tables to header, options,
 * sections, layout, format settings, bounds, estimates and a set of selected ids. Several getters
 * build a default object on first call and keep returning it, whereas theme, labels, grid, series,
 * properties and header stay null until a setter runs. syncSelection merges the recurring flags of
 * option items with another report's, and the estimate methods forward to a SectionPair held from
 * construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Report {
    private HashMap<String, String> properties;

    private LookupTable lookups;
    private FilterGroup theme;
    private PageGroup labels;
    private Timescale grid;
    private List<LabeledValue> series;
    private EntryRegistry styles;
    private CalendarConfig legend;
    private ListConfig options;
    private List<QuotePageGroup> sections;
    private QuoteConfigSet layout;
    /**
     * -1 until setScale is called.
     */
    private float scale = -1;
    private ViewSettings formatSettings;
    private ReportHeader header;
    private AlertConfig bounds;
    /**
     * A HashSet, so adding an id twice keeps one copy; getSelectedIds returns it live.
     */
    private final Set<Integer> selectedIds = new HashSet<>();
    private SectionPair estimates = new SectionPair();

    public void addSelectedId(Integer rid) {
        selectedIds.add(rid);
    }

    public Set<Integer> getSelectedIds() {
        return selectedIds;
    }


    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Lazily created: the first call stores a new LookupTable and later calls return the same one,
     * so callers can add tables without calling a setter first.
     */
    public LookupTable getLookups() {
        if (lookups == null) {
            lookups = new LookupTable();
        }
        return lookups;
    }

    public void setLookups(LookupTable lookups) {
        this.lookups = lookups;
    }

    public FilterGroup getTheme() {
        return theme;
    }

    public void setTheme(FilterGroup theme) {
        this.theme = theme;
    }

    public PageGroup getLabels() {
        return labels;
    }

    public void setLabels(PageGroup labels) {
        this.labels = labels;
    }

    public Timescale getGrid() {
        return grid;
    }

    public void setGrid(Timescale grid) {
        this.grid = grid;
    }

    public List<LabeledValue> getSeries() {
        return series;
    }

    public void setSeries(List<LabeledValue> series) {
        this.series = series;
    }

    /**
     * series has no default, so setSeries must run before this or the add throws a
     * NullPointerException.
     */
    public void addSeries(LabeledValue series) {
        this.series.add(series);
    }

    public EntryRegistry getStyles() {
        if (styles == null) {
            styles = new EntryRegistry();
        }
        return styles;
    }

    public void setStyles(EntryRegistry styles) {
        this.styles = styles;
    }

    public CalendarConfig getLegend() {
        if (legend == null) {
            // The on-demand legend, and the layout below, are built with two null arguments.
            legend = new CalendarConfig(null, null);
        }
        return legend;
    }

    public void setLegend(CalendarConfig legend) {
        this.legend = legend;
    }

    public ListConfig getOptions() {
        if (options == null) {
            options = new ListConfig();
        }
        return options;
    }

    public void setOptions(ListConfig options) {
        this.options = options;
    }

    public List<QuotePageGroup> getSections() {
        if (sections == null) {
            sections = new ArrayList<QuotePageGroup>();
        }
        return sections;
    }

    public void setSections(List<QuotePageGroup> sections) {
        this.sections = sections;
    }

    public void addSection(QuotePageGroup section) {
        // Goes through getSections, so it works before any list has been set.
        getSections().add(section);
    }

    public QuoteConfigSet getLayout() {
        if (layout == null) {
            layout = new QuoteConfigSet(null, null);
        }
        return layout;
    }

    public void setLayout(QuoteConfigSet layout) {
        this.layout = layout;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public ViewSettings getFormatSettings() {
        if (formatSettings == null) {
            formatSettings = new ViewSettings();
        }
        return formatSettings;
    }

    public void setFormatSettings(ViewSettings formatSettings) {
        this.formatSettings = formatSettings;
    }

    public ReportHeader getHeader() {
        return this.header;
    }

    public void setHeader(ReportHeader header) {
        this.header = header;
    }

    public AlertConfig getBounds() {
        if (bounds == null) {
            bounds = new AlertConfig();
        }
        return bounds;
    }

    public void setBounds(AlertConfig bounds) {
        this.bounds = bounds;
    }

    /**
     * Marks items matching the subject, carries over states from the other report,
     * and restores the previous states if no item remains marked.
     */
    public void syncSelection(Report other, boolean keepOthers, String subject) {
        List<QuoteAlert> oldItems = other.getOptions().getItems();
        List<QuoteAlert> newItems = getOptions().getItems();
        Map<Integer, Boolean> states = new HashMap<>();

        // First pass over the new items. When a subject is given, an item is marked recurring if
        // its message equals the subject (ignoring case) and it is expired, or if its email
        // contains the subject (ignoring case).
        for (int i = 0; i < newItems.size(); i++) {
            QuoteAlert newItem = newItems.get(i);
            if (subject != null) {
                if (subject.equalsIgnoreCase(newItem.getMessage()) && newItem.isExpired()) {
                    newItem.setRecurring(true);
                } else if ((newItem.getEmail() != null) && StringUtils.containsIgnoreCase(newItem.getEmail(), subject)) {
                    newItem.setRecurring(true);
                }
            }
            // Records each item's flag by list index after subject marking but before carry-over,
            // for the fallback at the end.
            states.put(i, newItem.isRecurring());
            // Each old item with an equal key overwrites the flag, so when several match, the last
            // one in the old list wins.
            for (QuoteAlert oldItem : oldItems) {
                if (newItem.getKey().equals(oldItem.getKey())) {
                    newItem.setRecurring(oldItem.isRecurring());
                }
            }
        }

        // If any new item is recurring after carry-over, the merged flags stand and the method
        // ends here; an empty item list falls through and changes nothing.
        for (int i = 0; i < newItems.size(); i++) {
            if (newItems.get(i).isRecurring()) {
                return;
            }
        }

        // No item is recurring, so each item gets back its pre-carry-over flag. Example: the
        // subject is found in item B's email, so B is marked, but an old item with B's key is not
        // recurring; if nothing else is recurring, this loop sets B back to recurring.
        for (Map.Entry<Integer, Boolean> entry : states.entrySet()) {
            int idx = entry.getKey();
            boolean state = entry.getValue();
            newItems.get(idx).setRecurring(state);
        }
    }

    public String getDateFormat() {
        ViewSettings fs = getFormatSettings();
        return fs != null ? fs.getDateFormat() : "dd.MMM kk:mm:ss";
    }

    /**
     * The estimate methods forward to the SectionPair created with the report, so section and rows
     * read null until set.
     */
    public void setEstimateSection(EstimatesSection section) {
        this.estimates.setSection(section);
    }

    public void setEstimateRows(EntryList rows) {
        this.estimates.setRows(rows);
    }

    public EstimatesSection getEstimateSection() {
        return this.estimates.getSection();
    }

    public EntryList getEstimateRows() {
        return this.estimates.getRows();
    }
}
