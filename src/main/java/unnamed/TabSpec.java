package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A workspace as the server lists it: its name (the workspace id), description and read-only
 * (super-user) flag. Its quote-list groups stay null until markDownloading starts a download, so
 * QuoteListTemplate.applyTabs leaves the groups of a workspace that was not downloaded alone.
 */
public class TabSpec {

    private final String name;
    private final String description;
    private final boolean readOnly;
    private List<QuoteListGroup> groups;

    public TabSpec(String name, String description, boolean readOnly) {
        this.name = name;
        this.description = description;
        this.readOnly = readOnly;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Null while no content has been downloaded.
     */
    public List<QuoteListGroup> getGroups() {
        return this.groups;
    }

    /**
     * Starts an empty group list, which the download fills through addGroup.
     */
    public void markDownloading() {
        this.groups = new ArrayList<QuoteListGroup>();
    }

    public QuoteListGroup addGroup(String name, String uid) {
        QuoteListGroup group = new QuoteListGroup(name, uid);
        this.groups.add(group);
        return group;
    }
}
