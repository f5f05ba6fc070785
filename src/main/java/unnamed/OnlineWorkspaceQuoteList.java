/*
 * Holds an id, a name and the WorkspaceItem entries of one group inside an OnlineWorkspace.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of workspace items belonging to one OnlineWorkspace.
 */
public class OnlineWorkspaceQuoteList {

    private final OnlineWorkspace parent;
    private String id;
    private String name;
    private final List<WorkspaceItem> items;

    public OnlineWorkspaceQuoteList(OnlineWorkspace parent, String id, String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
        this.items = new ArrayList<WorkspaceItem>();
    }

    public OnlineWorkspace getParent() {
        return this.parent;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WorkspaceItem addItem(String item, String id, String name) {
        WorkspaceItem quoteList = new WorkspaceItem(this, item, id, name);
        // Each new item is locked exactly when the parent workspace was created read-only.
        quoteList.getBasicWorkspace().setLocked(this.parent.isReadOnly());
        this.items.add(quoteList);
        return quoteList;
    }

    /**
     * Returns the live list, so changes made by callers affect this group.
     */
    public List<WorkspaceItem> getItems() {
        return items;
    }
}
