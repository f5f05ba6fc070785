package unnamed;

/**
 * A factory for creating a quote row.
 */
public interface QuoteRowFactory {

    /**
     * Builds the row.
     *
     * @param cellDescriptor The table layout.
     * @param request        The quote request.
     * @return The row.
     */
    CellRenderer createRow(ItemDescriptor cellDescriptor, QuoteView request);

    /**
     * Builds the row with the given cell value and text.
     *
     * @param cellDescriptor The table layout.
     * @param request        The quote request.
     * @param type           The value converter.
     * @param value          The text value.
     * @return The row.
     */
    CellRenderer createRowWithOptions(ItemDescriptor cellDescriptor, QuoteView request,
                                         ValueConverter type, String value);
}
