package unnamed;

/**
 * List group inside a QuoteProvider. baseFieldIndex holds the index of the base field within the
 * group's mask.
 */
public class OnlineQuoteList extends WorkspaceBase {

    private final QuoteProvider container;
    private Integer baseFieldIndex;

    public OnlineQuoteList(QuoteProvider container, String id, String name, ItemLookup quoteSettings, CodeMap context) {
        super(createWorkspace(container.getId(), false, id, name, quoteSettings, context), true);
        this.container = container;
        // Starts at 0. setBaseFieldIndex may later set it to null when the mask has no base field.
        this.baseFieldIndex = 0;
    }

    public QuoteProvider getContainer() {
        return this.container;
    }

    public Integer getBaseFieldIndex() {
        return this.baseFieldIndex;
    }

    public void setBaseFieldIndex(Integer position) {
        this.baseFieldIndex = position;
    }
}
