/*
 * Keeps an ordered list of online workspace tabs and merges tab specifications into it. applyTabs
 * finds each spec's tab by read-only flag and name and creates it when absent. It then rebuilds
 * the tab's groups and items from the spec's quote lists, and it can drop tabs the specs no longer
 * name. getMissingTabs reports the tabs that no quote list item points at, and symbols added here
 * are keyed by their text plus the suffix given at construction.
 */
package unnamed;

import com.veldefen.sungard.tabs.OnlineWorkspaceQuoteListTabItem;

import java.util.ArrayList;
import java.util.List;

public class QuoteListTemplate {
    private final String keySuffix;
    /**
     * Returned as-is by getTabs, so callers share the same list that applyTabs edits and can
     * change it.
     */
    private final List<OnlineWorkspace> tabs;

    public QuoteListTemplate(String keySuffix) {
        this.keySuffix = keySuffix;
        this.tabs = new ArrayList<OnlineWorkspace>();
    }

    public List<OnlineWorkspace> getTabs() {
        return this.tabs;
    }

    /**
     * A tab counts as present when some item's parent workspace id equals its name and the item's
     * super-user flag equals its read-only flag; an empty item list reports every tab.
     */
    public List<TabSpec> getMissingTabs(List<OnlineWorkspaceQuoteListTabItem> items) {
        List<TabSpec> missing = new ArrayList<TabSpec>();
        int i = 0;
        while(i < this.tabs.size()) {
            OnlineWorkspace tab = this.tabs.get(i);
            int found = 0;
            int j = 0;
            while(j < items.size() && found == 0) {
                OnlineWorkspaceQuoteListTabItem item = items.get(j);
                if(item.getParentWorkspaceId().equals(tab.getName()) && item.isSuperUserQuoteList() == tab.isReadOnly()) {
                    found = 1;
                }

                ++j;
            }

            if(found == 0) {
                missing.add(new TabSpec(tab.getName(), tab.getDescription(), tab.isReadOnly()));
            }

            ++i;
        }

        return missing;
    }

    public void addTab(OnlineWorkspace tab) {
        this.tabs.add(tab);
    }

    public void applyTabs(List<TabSpec> specs, boolean removeMissing, String firstItemValue, String secondItemValue, ItemLookup lookup, QuoteSource appContext, CodeMap codeMap) {
        // A null list returns before the removal pass, so no tabs are dropped; an empty list with
        // removeMissing true removes every tab.
        if(specs == null) {
            return;
        }

        int i = 0;
        while(i < specs.size()) {
            TabSpec spec = specs.get(i);
            OnlineWorkspace workspace = null;
            int j = 0;
            while(j < this.tabs.size() && workspace == null) {
                OnlineWorkspace candidate = this.tabs.get(j);
                // Matches on read-only flag and name only; an existing tab keeps its own
                // description.
                if(candidate.isReadOnly() == spec.isReadOnly() && candidate.getName().equals(spec.getName()) && candidate.getName().equals(spec.getName())) {
                    workspace = candidate;
                }

                ++j;
            }

            if(workspace == null) {
                workspace = new OnlineWorkspace(spec.getName(), spec.getDescription(), spec.isReadOnly());
                this.tabs.add(workspace);
            }

            List<QuoteListGroup> groups = spec.getGroups();
            // A spec without groups leaves the tab's current groups untouched; with groups, the
            // old ones are cleared first, so they are replaced rather than merged.
            if(groups != null) {
                workspace.clearGroups();
                int groupIndex = 0;
                while(groupIndex < groups.size()) {
                    QuoteListGroup group = groups.get(groupIndex);
                    OnlineWorkspaceQuoteList section = workspace.addOrReplaceGroup(group.getName(), group.getUid());
                    List<QuoteList> quoteLists = group.getQuoteLists();
                    int listIndex = 0;
                    while(listIndex < quoteLists.size()) {
                        QuoteList quoteList = quoteLists.get(listIndex);
                        WorkspaceItem workspaceItem = section.addItem(section.getId(), firstItemValue, secondItemValue);
                        String currency = quoteList.getCurrency();
                        // A blank currency is stored as a null tag rather than as its text.
                        if(StringUtils.isBlank(currency)) {
                            currency = null;
                        }

                        workspaceItem.getBasicWorkspace().setTag(currency);
                        List symbols = quoteList.getSymbols();
                        int symbolIndex = 0;
                        while(symbolIndex < symbols.size()) {
                            // Each symbol is keyed by its text, a pipe and keySuffix, e.g. "ABC"
                            // with suffix "L1" gives "ABC|L1", and starts inactive.
                            QuoteSymbol quoteSymbol = new QuoteSymbol((String)symbols.get(symbolIndex) + "|" + this.keySuffix, (String)symbols.get(symbolIndex), appContext);
                            quoteSymbol.setActive(false);
                            workspaceItem.addChange(quoteSymbol);
                            ++symbolIndex;
                        }

                        List<Integer> fieldIds = quoteList.getFieldIds();
                        // Stays null, and is stored as null, unless one of the list's fields
                        // resolves to the map's base code; that field is recorded here instead of
                        // being inflated.
                        Integer position = null;
                        int fieldIndex = 0;
                        while(fieldIndex < fieldIds.size()) {
                            // Field ids that have no code in the map are skipped.
                            Short code = codeMap.findCode(fieldIds.get(fieldIndex).intValue());
                            if(code != null) {
                                if(code.shortValue() == codeMap.getBaseCode()) {
                                    position = listIndex;
                                }
                                else {
                                    workspaceItem.getBasicWorkspace().inflateQuote(code.shortValue(), lookup, codeMap);
                                }
                            }

                            ++fieldIndex;
                        }

                        workspaceItem.setBaseFieldIndex(position);
                        ++listIndex;
                    }

                    ++groupIndex;
                }
            }

            ++i;
        }

        if(removeMissing) {
            // Walks backwards so that removing index k does not shift the tabs not yet visited.
            int k = this.tabs.size() - 1;
            while(k >= 0) {
                OnlineWorkspace tab = this.tabs.get(k);
                TabSpec matching = null;
                int m = 0;
                while(m < specs.size() && matching == null) {
                    TabSpec candidate = specs.get(m);
                    if(tab.isReadOnly() == candidate.isReadOnly() && tab.getName().equals(candidate.getName()) && tab.getName().equals(candidate.getName())) {
                        matching = candidate;
                    }

                    ++m;
                }

                if(matching == null) {
                    this.tabs.remove(k);
                }

                --k;
            }
        }
    }

    /**
     * Tabs are matched by name, and a tab whose name matches but lacks the section does not end
     * the search; null means no matching tab had the section.
     */
    public OnlineWorkspaceQuoteList findSection(String tabName, String sectionName) {
        int i = 0;
        while(true) {
            if(i < this.tabs.size()) {
                OnlineWorkspace tab = this.tabs.get(i);
                if(tab.getName().equals(tabName)) {
                    List<OnlineWorkspaceQuoteList> sections = tab.getGroups();
                    int j = 0;
                    while(j < sections.size()) {
                        OnlineWorkspaceQuoteList section = sections.get(j);
                        if(section.getName().equals(sectionName)) {
                            return section;
                        }

                        ++j;
                    }
                }

                ++i;
                continue;
            }

            return null;
        }
    }

    public OnlineWorkspace findTabByName(String name) {
        int i = 0;
        while(i < this.tabs.size()) {
            OnlineWorkspace tab = this.tabs.get(i);
            // Unlike the other lookups, this compares the description and ignores case: "stocks"
            // finds a tab described as "Stocks".
            if(tab.getDescription().equalsIgnoreCase(name)) {
                return tab;
            }

            ++i;
        }

        return null;
    }
}
