package unnamed;

public class WorkspaceItem extends WorkspaceBase {

    private final OnlineWorkspaceQuoteList group;
    /**
     * Stays null until setBaseFieldIndex is called.
     */
    private Integer baseFieldIndex;

    public WorkspaceItem(OnlineWorkspaceQuoteList group, String item, String id, String name) {
        super(buildItemRequest(item, id, name), true);
        this.group = group;
    }

    public OnlineWorkspaceQuoteList getGroup() {
        return this.group;
    }

    public Integer getBaseFieldIndex() {
        return this.baseFieldIndex;
    }

    public void setBaseFieldIndex(Integer position) {
        this.baseFieldIndex = position;
    }

    /**
     * item becomes the QuoteGroup argument, id the alias and name the source URL.
     */
    private static QuoteGroup buildItemRequest(String item, String id, String name) {
        QuoteGroup request = new QuoteGroup(item);
        request.setAlias(id);
        request.setSourceUrl(name);
        return request;
    }
}
