/*
 * Holds one WorkspaceGroup per group in a Report's layout, and keeps that list and the layout in
 * step as groups are added or removed. The constructor builds the groups and may pick default
 * alert selections from the report options and a user list. It then collects tags, summaries and
 * links from editable groups. Symbol lookups search the groups in list order. loadAll spreads the
 * loading of up-to-date groups across executor workers and the calling thread, and merge folds in
 * a newer FeedManager, groups first and alert flags second.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executor;

import org.xml.sax.SAXException;

/**
 * FeedManager keeps the workspace groups of a report in memory and merges them with newer data.
 */

public class FeedManager implements RowSource, ItemLookup {
    /**
     * Consulted by getItem only when the report's own format settings have no descriptor for a
     * key; when it is null, such a lookup yields null.
     */
    private final ItemRegistry fallback;
    /**
     * Built in layout order by the constructor; addEntry, removeByName and removeAt change both
     * this list and the report layout.
     */
    private final List<WorkspaceGroup> entries;
    private final Report xmlReport;
    /**
     * Alerts whose recurring flag syncItems refreshes from a newer manager by matching keys;
     * starts empty.
     */
    private List<QuoteAlert> items = new ArrayList<QuoteAlert>();
    /**
     * Selected alert keys; empty until selectDefaults replaces the array or a caller uses
     * setSelected.
     */
    private String selected[] = new String[]{};
    /**
     * Maps an alert key to the alert's value, filled by selectDefaults and initSelected for alerts
     * whose value is non-null.
     */
    private Hashtable<String, String> summaries = new Hashtable<String, String>();
    /**
     * Maps an alert key to the alert's market, filled the same way as summaries for alerts whose
     * market is non-null.
     */
    private Hashtable<String, String> links = new Hashtable<String, String>();

    /**
     * Instantiate a new feed manager. The supplied fallback is used to resolve column descriptors when
     * a feed doesn't contain it's own supplemental formatting content.
     */
    public FeedManager(Report report, ItemRegistry globalFormat, Boolean emailRegistered, String email,
                       boolean recurringAlerts, ArrayList<QuoteAlert> newsColumns) {
        xmlReport = report;
        fallback = globalFormat;
        entries = new ArrayList<WorkspaceGroup>();
        // Each layout group is wrapped in a Workspace and then in a single-member WorkspaceGroup,
        // so entries starts with the same count and order as the layout.
        List<QuoteGroup> cols = report.getLayout().getGroups();

        for (int i = 0; i < cols.size(); i++) {
            QuoteGroup col = cols.get(i);
            Workspace section = new Workspace(col);
            WorkspaceGroup group = new WorkspaceGroup(section);
            entries.add(group);
        }

        // The null check keeps the Boolean from being unboxed into the boolean parameter of
        // selectDefaults, which would throw; with null, no defaults are chosen and selected stays
        // empty.
        if (emailRegistered != null) {
            selectDefaults(emailRegistered, email, recurringAlerts, newsColumns);
        }

        // Runs after selectDefaults, so entries from editable groups overwrite any summaries and
        // links already stored under the same key.
        initSelected();
    }

    /**
     * Get a column descriptor for the specified code. If the feed doesn't contain it's own codes, returns
     * global format content.
     */
    @Override
    public final ItemDescriptor getItem(short key) {
        // The report's own descriptor wins; if both the report and the fallback define a key, the
        // report's descriptor is returned.
        ItemDescriptor item = xmlReport.getFormatSettings().getItem(key);
        if (item == null && fallback != null)
            item = fallback.getItem(key);
        return item;
    }

    public void refreshAll() {
        for (int i = 0; i < entries.size(); i++) {
            // Only the first workspace of each group is reset; other members of a group are left
            // as they are.
            entries.get(i).getFirst().resetChanges();
        }
    }


    public WorkspaceGroup findEntry(String name) {
        for (int i = 0; i < entries.size(); i++) {
            WorkspaceGroup curr = entries.get(i);
            // Comparison is exact and case-sensitive, and the first group in list order with that
            // name is returned.
            if (curr.getName().equals(name))
                return curr;
        }
        return null;
    }

    public WorkspaceBase findSection(String name) {
        for (int i = 0; i < entries.size(); i++) {
            WorkspaceBase entry = entries.get(i).getFirst();
            // Matches against the group id, not the name used by findEntry.
            if (entry.getBasicWorkspace().getId().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public boolean removeByName(String name) {
        for (int i = 0; i < entries.size(); i++) {
            Workspace workspace = entries.get(i).getFirst();
            if (workspace.getBasicWorkspace().getId().equals(name)) {
                // The layout is asked to drop the group first, and the list entry goes only when
                // that succeeds, so both stay in step; the loop stops at the first id match either
                // way.
                if (xmlReport.getLayout().removeGroup(name)) {
                    entries.remove(i);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public void addEntry(WorkspaceGroup group) {
        // The layout is updated before the list, and the group is appended at the end of both.
        xmlReport.getLayout().addGroup(group.getFirst().getBasicWorkspace());
        entries.add(group);
    }

    public void addWorkspace(Workspace workspace) {
        WorkspaceGroup group = new WorkspaceGroup(workspace);
        addEntry(group);
    }

    /**
     * Locate a symbol by its numeric key. First checks the visible entries of each group, then the
     * hidden ones
     */
    public QuoteSymbol findArticleById(int id) {
        for (int i = 0; i < entries.size(); i++) {
            WorkspaceBase base = entries.get(i).getFirst();
            // Within each group the visible symbols are checked before the hidden ones, and groups
            // are visited in list order, so a hidden match in group 0 wins over a visible match in
            // group 1.
            QuoteSymbol entry = base.getChanges().getVisibleByKey(id);
            if (entry == null) {
                entry = base.getChanges().getHiddenByKey(id);
            }
            if (entry != null)
                return entry;
        }
        return null;
    }

    public QuoteSymbol findArticleByName(String symbol) {

        // A null symbol returns null without searching, and groups whose changes are null are
        // skipped.
        if (symbol != null) {
            for (int i = 0; i < entries.size(); i++) {
                WorkspaceBase base = entries.get(i).getFirst();
                if (base.getChanges() != null) {
                    ItemList<QuoteSymbol> entry = base.getChanges().getVisibleMap();
                    for (QuoteSymbol s : entry) {
                        if (s.getSymbolKey().equals(symbol))
                            return s;
                    }
                    entry = base.getChanges().getHiddenMap();
                    for (QuoteSymbol s : entry) {
                        if (s.getSymbolKey().equals(symbol))
                            return s;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // Counts groups, not the individual workspaces inside them.
        return entries.size();
    }

    public Workspace getFeedRefAt(int pos) {
        return entries.get(pos).getFirst();
    }

    @Override
    public WorkspaceGroup getRow(int pos) {
        return entries.get(pos);
    }

    public boolean containsTitle(String name) {
        for (int i = 0; i < entries.size(); i++) {
            WorkspaceGroup curr = entries.get(i);
            // equalsIgnoreCase is called on name, so name must be non-null, while a null group
            // symbol simply fails to match.
            if (name.equalsIgnoreCase(curr.getSymbol())) {
                return true;
            }
        }
        return false;
    }


    public Workspace removeAt(int pos) {
        WorkspaceGroup group = entries.remove(pos);
        Workspace workspace = group.getFirst();
        // Unlike removeByName, the list entry is removed first, the layout group is looked up by
        // workspace name, and the result of removeGroup does not change what is returned.
        String groupName = workspace.getWorkspaceName();
        xmlReport.getLayout().removeGroup(groupName);
        return workspace;
    }

    public List<QuoteAlert> getItems() {
        // Returns the field itself, so changes made by callers affect what syncItems compares.
        return items;
    }

    public void setSelected(String[] selected) {
        this.selected = selected;
    }

    public String[] getSelected() {
        return selected;
    }

    public Hashtable<String, String> getSummaries() {
        return summaries;
    }

    public Hashtable<String, String> getLinks() {
        return links;
    }

    public Report getSettings() {
        return xmlReport;
    }

    /**
     * Load all groups that don't need an update, spreading the work over executor workers and the
     * calling thread.
     *
     * @param exec Executor to allocate threads with
     */
    public void loadAll(Executor exec, FileStorage storage, QuoteSource source, CodeMap factory, boolean killCache) throws InterruptedException, SAXException, IOException {

        // Groups that still need an update are left out of the queue, so only up-to-date groups
        // are loaded here.
        BlockingQueue<WorkspaceGroup> tasks = new BlockingQueue<WorkspaceGroup>();

        for (int i = 0; i < entries.size(); i++) {
            WorkspaceGroup entry = entries.get(i);
            if (!entry.getFirst().getBasicWorkspace().needsUpdate()) {
                tasks.offer(entry);
            }
        }

        // The queue is closed once every task has been offered, before any worker is created.
        tasks.close();
        if (tasks.getSize() > 0) {

            /* at most 5 extra runners */
            int maxRunners = Math.min(tasks.getSize() - 1, 5);
            // One counter is shared by every worker created below and is awaited in the finally
            // block.
            BoundedCounter counter = new BoundedCounter(0, 0);
            try {
                // With 4 queued groups maxRunners is 3, so three executor workers plus the calling
                // thread share the queue; 10 groups cap it at 5; with 2 groups it is 1, which
                // fails this check, so the calling thread handles both alone.
                if (maxRunners > 1) {
                    for (int i = 1; i <= maxRunners; i++) {
                        exec.execute(new QuoteWorker(tasks, counter, storage, source, factory, killCache));
                    }
                }
            /* execute tasks on the calling thread as well */
                new QuoteWorker(tasks, counter, storage, source, factory, killCache).processQueue();
            } finally {
                // The extra runners are awaited even when the calling thread's worker throws.
                counter.await();
            }
        }
    }

    /**
     * Load data from another feed manager instance.
     */
    public void merge(FeedManager newData, SharedPreferences prefs, String email) {
        // The flag is read under the key user_changed_news, is false when absent, and is passed on
        // to syncSelection.
        boolean changed = prefs.getBoolean("user_changed_news", false);
        // Groups are synced before alert items.
        syncGroups(newData, email);
        syncItems(newData, changed, email);
    }

    private void syncItems(FeedManager newData, boolean changed, String email) {
        Report compare = newData.getSettings();
        // The report selection is synced first; then each current alert copies the recurring flag
        // of the first new alert with an equal key, while alerts with a null key or no match keep
        // their flag.
        xmlReport.syncSelection(compare, changed, email);

        List<QuoteAlert> nextItems = newData.getItems();
        for (int i = 0; i < items.size(); i++) {
            QuoteAlert calc1 = items.get(i);
            if (calc1 != null && calc1.getKey() != null) {
                for (int j = 0; j < nextItems.size(); j++) {
                    QuoteAlert calc2 = nextItems.get(j);
                    if (calc2 != null && calc2.getKey() != null) {
                        if (calc2.getKey().equals(calc1.getKey())) {
                            calc1.setRecurring(calc2.isRecurring());
                            break;
                        }
                    }
                }
            }
        }
    }

    private void initSelected() {
        // A missing layout or group list makes this a no-op.
        if (xmlReport.getLayout() != null) {
            List<QuoteGroup> cols = xmlReport.getLayout().getGroups();
            if (cols != null) {
                for (int i = 0; i < cols.size(); i++) {
                    QuoteGroup col = cols.get(i);
                    if (col.isEditable()) {
                        // The tag array is sized to all filter items, but only untriggered items
                        // are written, packed from index 0; with three items where the second is
                        // triggered, the tags become key1, key3, null.
                        col.getFilter().setTags(new String[col.getFilter().getItems().size()]);
                        if (col.getFilter().getItems().size() > 0) {
                            int index = 0;
                            for (QuoteAlert alert : col.getFilter().getItems()) {
                                if (!alert.isTriggered()) {
                                    col.getFilter().getTags()[index++] = alert.getKey();
                                    if (alert.getValue() != null) {
                                        getSummaries().put(alert.getKey(), alert.getValue());
                                    }
                                    if (alert.getMarket() != null) {
                                        getLinks().put(alert.getKey(), alert.getMarket());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses which option alerts start selected: options matching a user alert by key may be
     * marked recurring, and the result is a selection capped at 20 keys, filled by recurring
     * untriggered options and then by user alerts while room remains.
     */
    private void selectDefaults(boolean registered, String email, boolean recurring, ArrayList<QuoteAlert> user) {
        int counter2 = 0;
        for (QuoteAlert alert : xmlReport.getOptions().getItems()) {
            if (alert != null && alert.getKey() != null) {
                boolean found = false;
                for (int x = 0; x < user.size(); x++) {
                    // User alerts must have non-null keys, since getKey().equals is called on each
                    // of them.
                    if (user.get(x).getKey().equals(alert.getKey())) {
                        found = true;
                        break;
                    }
                }
                if (found) {

                    // Marked recurring only when the user is registered, an email is given and
                    // recurring is false, and either the message equals the email ignoring case
                    // and the alert has expired, or the alert's email field contains the email
                    // ignoring case.
                    if (registered && email != null && ((email.equalsIgnoreCase(alert.getMessage()) && alert.isExpired())
                            || (alert.getEmail() != null && StringUtils.containsIgnoreCase(alert.getEmail(), email))) && !recurring) {
                        alert.setRecurring(true);
                    }

                    if (alert.getValue() != null) {
                        summaries.put(alert.getKey(), alert.getValue());
                    }
                    if (alert.getMarket() != null) {
                        links.put(alert.getKey(), alert.getMarket());
                    }

                    // counter2 counts only options that matched a user alert, and it decides
                    // whether the selection below is built.
                    if (!alert.isTriggered() && alert.isRecurring()) {
                        counter2++;
                    }
                }
            }
        }

        int index = 0;
        // This local list shadows the items field, which this method leaves untouched.
        ArrayList<String> items = new ArrayList<String>();
        if (counter2 > 0) {
            // This pass takes every untriggered recurring option, not just the matched ones, so
            // items can hold more keys than counter2.
            for (QuoteAlert alert : xmlReport.getOptions().getItems()) {
                if (!alert.isTriggered() && alert.isRecurring()) {
                    items.add(alert.getKey());
                }
            }
            /** if still room, toggle the user's items **/
            if (counter2 < 20 && !recurring) {
                // While fewer than 20 keys are held, each unselected user alert is selected,
                // reusing the option with the same key or being appended as a new recurring
                // option; past 20 it is appended as non-recurring whether or not such an option
                // exists. With 18 keys held, the next two are selected and the rest appended
                // unselected.
                for (int x = 0; x < user.size(); x++) {
                    QuoteAlert alert = user.get(x);
                    if (!items.contains(alert.getKey())) {
                        if (items.size() < 20) {
                            // This local list shadows the field of the same name; the group list
                            // is not touched here.
                            List<QuoteAlert> entries = xmlReport.getOptions().getItems();
                            QuoteAlert found = null;
                            for (int z = 0; z < entries.size(); z++) {
                                if (alert.getKey().equals(entries.get(z).getKey())) {
                                    found = entries.get(z);
                                    break;
                                }
                            }
                            if (found != null) {
                                found.setRecurring(true);
                            } else {
                                alert.setRecurring(true);
                                xmlReport.getOptions().addItem(alert);
                            }
                            items.add(alert.getKey());
                        } else {
                            alert.setRecurring(false);
                            xmlReport.getOptions().addItem(alert);
                        }
                    }
                }
            }

            // The collected keys become selected, in the order they were collected.
            selected = new String[items.size()];
            for (index = 0; index < items.size(); index++) {
                selected[index] = items.get(index);
            }
        } else {
            // counter2 is zero on this branch, so selected becomes an empty array.
            selected = new String[counter2];
        }
    }

    /**
     * Merge the groups of another manager into this one. Afterwards, groups left without any
     * symbols get their changes cleared
     */
    private void syncGroups(FeedManager newData, String email) {

        for (int i = 0; i < newData.getCount(); i++) {
            Workspace newColumn = newData.getRow(i).getFirst();
            QuoteGroup newGroup = newColumn.getBasicWorkspace();
            // Incoming groups are matched to existing ones by id.
            WorkspaceBase itemAtPos = findSection(newGroup.getId());
            if (itemAtPos == null) {
                /* only add new pinned groups or "My List" */
                if (newGroup.isPinned() || newGroup.getId().equals("My List")) {
                    // An unknown group is added to both the list and the layout, and its changes
                    // are applied.
                    addWorkspace(newColumn);
                    newColumn.applyChanges();
                }
            } else {
                QuoteGroup column = itemAtPos.getBasicWorkspace();
                // Groups that still need an update are skipped entirely and keep their current
                // changes.
                if (!column.needsUpdate()) {
                    QuoteBook workspace = itemAtPos.getChanges();
                    QuoteBook newWorkspace = newColumn.getChanges();
                    workspace.mergeFrom(newWorkspace);
                    if (column.getId().equals("My List")) {
                        // Only for the My List group are symbols missing locally added from the
                        // new data after the merge.
                        workspace.addMissing(newWorkspace);
                    }
                    List<QuoteSymbol> promos = new ArrayList<QuoteSymbol>();
                    // The reordering below applies only to groups whose expiry time is -1.
                    if (column.getExpiryTime() == -1L) {
                        ItemList<QuoteSymbol> promos1 = workspace.getVisibleMap();
                        // Iterating backwards lets removeAt drop the current index without
                        // shifting the ones still to visit; symbols whose display name is exactly
                        // * are pulled out and collected in reverse of their original order.
                        for (int x = promos1.size() - 1; x >= 0; x--) {
                            QuoteSymbol q = promos1.get(x);
                            if (q.getDisplayName() != null)
                                if (q.getDisplayName().equals("*")) {
                                    promos.add(q);
                                    promos1.removeAt(x);
                                }
                        }
                        ItemList<QuoteSymbol> remove = workspace.getHiddenMap();
                        // Hidden symbols whose display name contains the email, ignoring case,
                        // move to the visible set and are set inactive.
                        for (int x = remove.size() - 1; x >= 0; x--) {
                            QuoteSymbol rem = remove.get(x);
                            if (rem.getDisplayName() != null)
                                if (StringUtils.containsIgnoreCase(rem.getDisplayName(), email)) {
                                    remove.removeAt(x);
                                    rem.setActive(false);
                                    workspace.addVisible(rem);
                                }
                        }
                        // The * symbols are put back at the front before the visible set is sorted
                        // by email.
                        workspace.insertAllVisible(0, promos);
                        workspace.sortVisibleBy(email);
                    }
                    // Changes are applied for every existing group that did not need an update,
                    // whether or not the reordering ran.
                    itemAtPos.applyChanges();
                }
            }
        }

        // Every workspace of every group is checked, not just the first; a changes book with no
        // visible and no hidden symbols is cleared, while a null book is left as is.
        for (int x = 0; x < entries.size(); x++) {
            WorkspaceGroup group = entries.get(x);
            for (int z = 0; z < group.size(); z++) {
                Workspace workspace = group.get(z);
                QuoteBook changes = workspace.getChanges();
                if (changes != null && changes.countVisible() == 0 && changes.countHidden() == 0) {
                    workspace.clearChanges();
                }
            }
        }
    }

}
