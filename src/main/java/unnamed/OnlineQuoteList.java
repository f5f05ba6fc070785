package unnamed;

/**
 * List group inside a QuoteProvider. position2 holds the index of the base field within the
 * group's mask.
 */
public class OnlineQuoteList extends WorkspaceBase {

    private final QuoteProvider container;
    private Integer position2;

    public OnlineQuoteList(QuoteProvider container, String id, String name, ItemLookup quoteSettings, CodeMap context) {
        super(createWorkspace(container.getId(), false, id, name, quoteSettings, context), true);
        this.container = container;
        // Starts at 0. setPosition may later set it to null when the mask has no base field.
        this.position2 = 0;
    }

    public QuoteProvider getContainer() {
        return this.container;
    }

    public Integer getPosition2() {
        return this.position2;
    }

    public void setPosition(Integer position) {
        this.position2 = position;
    }
}
