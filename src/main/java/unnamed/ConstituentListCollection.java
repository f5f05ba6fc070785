/*
 * Builds constituent lists from ticker collections, keeps them in insertion order, and finds them
 * by list code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConstituentListCollection {

    private final List<ConstituentsList> lists;

    public ConstituentListCollection () {
        lists = new ArrayList<ConstituentsList>();
    }

    /**
     * Creates the workspace data with the given sources, lookup and fields, sets its caption to
     * name and its format to a token of id, and appends the result. Duplicate ids are not checked.
     */
    public ConstituentsList addList(String id, String name, Collection<Short> tickers, String priceSource, String historySource, ItemLookup lookup,
                                    CodeMap fields) {
        QuoteGroup data = WorkspaceBase.createWorkspaceWith(id, false, priceSource, historySource, lookup,
                fields, tickers);
        data.setCaption(name);
        data.setFormat(new TextToken(id));
        ConstituentsList result = new ConstituentsList(data);
        lists.add(result);
        return result;
    }

    /**
     * Searches linearly and returns the first list whose code equals listCode, or null if none
     * does. listCode must not be null.
     */
    public ConstituentsList findList (String listCode) {
        for (int i = 0; i < lists.size(); ++i) {
            ConstituentsList list = lists.get(i);
            if (listCode.equals(list.getListCode())) {
                return list;
            }
        }
        return null;
    }
}
