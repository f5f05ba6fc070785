/*
 * Holds a named workspace's description, its read-only flag and an ordered list of
 * OnlineWorkspaceQuoteList groups. Groups can be replaced by name, appended together with a first
 * item, removed by identity, or found by id ignoring case. The read-only flag is fixed at
 * construction, and OnlineWorkspaceQuoteList.addItem uses it to lock new items.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class OnlineWorkspace {

    private String name;
    private String description;
    private final boolean readOnly;
    private List<OnlineWorkspaceQuoteList> groups;

    public OnlineWorkspace(String name, String description, boolean readOnly) {
        this.name = name;
        this.description = description;
        this.readOnly = readOnly;

        this.groups = new ArrayList<OnlineWorkspaceQuoteList>();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String newDesc) {
        description = newDesc;
    }

    public String getDescription() {
        return description;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Swaps in a new empty list rather than clearing the old one, so a list obtained earlier from
     * getGroups keeps its old contents.
     */
    void clearGroups() {
        this.groups = new ArrayList<OnlineWorkspaceQuoteList>();
    }

    /**
     * Matches on group name, not id. The first group with that name is replaced by a fresh empty
     * group, which drops its items; if no group matches, the new group is appended. Either way the
     * new group is returned.
     */
    OnlineWorkspaceQuoteList addOrReplaceGroup(String groupID, String groupName) {
        OnlineWorkspaceQuoteList group = new OnlineWorkspaceQuoteList(this, groupID, groupName);
        boolean replaced = false;
        for (int i = 0; i < this.groups.size() && !replaced; i++) {
            OnlineWorkspaceQuoteList testGroup = this.groups.get(i);
            String testGroupKey = testGroup.getName();
            if (testGroupKey.equals(groupName)) {
                this.groups.set(i, group);
                replaced = true;
            }
        }
        if (!replaced) {
            this.groups.add(group);
        }
        return group;
    }

    /**
     * Always appends, even when a group with the same id exists. The group takes id and name, and
     * its single item receives id as its item argument, with groupID and groupName as its id and
     * name.
     */
    public WorkspaceItem addGroupWithItem(String id, String name, String groupID, String groupName) {
        OnlineWorkspaceQuoteList group = new OnlineWorkspaceQuoteList(this, id, name);
        this.groups.add(group);
        return group.addItem(id, groupID, groupName);
    }

    public List<OnlineWorkspaceQuoteList> getGroups() {
        return groups;
    }

    public boolean removeGroup(OnlineWorkspaceQuoteList toremove) {
        for (int i = 0; i < this.groups.size(); i++) {
            // OnlineWorkspaceQuoteList does not override equals, so this matches only the same
            // instance.
            if (this.groups.get(i).equals(toremove)) {
                this.groups.remove(i);
                return true;
            }
        }
        return false;
    }

    public boolean containsId(String id) {
        for (int i = 0; i < this.groups.size(); i++) {
            OnlineWorkspaceQuoteList g = groups.get(i);
            if (g.getId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }
}
