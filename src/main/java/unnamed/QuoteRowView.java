package unnamed;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.TableRow;

import com.veldefen.ui.quotelist.QuotesListView;
import com.veldefen.ui.quotelist.QuotesTableLayout;

import java.text.DecimalFormat;

/**
 * A row of data.
 */
public abstract class QuoteRowView extends TableRow {

    /**
     * The price format.
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat(".#####");

    static {

        // Setup the number of digits for the price format.
        PRICE_FORMAT.setMinimumIntegerDigits(1);
    }

    /**
     * Read by updateCellValues to decide whether cached values are shown as frozen.
     */
    protected final WorkspaceBase workspace;

    // The table row layout.
    protected final QuotesListView rowStyle;

    /**
     * Create a new instance of <code>QuoteRowView</code> class.
     *
     * @param context  The context.
     * @param table    The workspace.
     * @param rowStyle The row style.
     */
    protected QuoteRowView(final Context context, final WorkspaceBase table, final QuotesListView rowStyle) {
        super(context);
        this.rowStyle = rowStyle;
        this.workspace = table;
    }

    private QuoteView quote;

    /**
     * Return the quote associated with the row.
     *
     * @return The quote.
     */
    public final QuoteView getQuote() {
        return quote;
    }

    /**
     * Called to display the row relative to the given request.
     *
     * @param session      The color style.
     * @param table        The table layout.
     * @param textSize     The text size.
     * @param height       The cell height.
     * @param quoteRequest The quote.
     */
    protected final void populate(ColorStyle session, QuotesTableLayout table, float textSize, int height,
                                  QuoteView quoteRequest) {

        // Set the quote.
        quote = quoteRequest;

        // Assign the quote type.
        final QuoteSymbol info = quote.getQuote();
        // rebind later updates this same holder in place, so the tag has to be a ValueLabel set
        // here.
        setTag(new QuoteListController.ValueLabel(info.getTypeId(), info.getSymbolKey()));
        setGravity(Gravity.CENTER_VERTICAL);

        // Populate the cells.
        CodeMap settings = AppContext.getInstance().getSettings().getFieldCodes();
        short visibleCode = settings.getVisibleCode();
        short fieldsCode = settings.getFieldsCode();
        for (int i = 0; i < table.getCellCount(); i++) {
            ItemDescriptor cellDescriptor = table.getCell(i).getInstrument();
            PriceChangeTextView textView =
              new PriceChangeTextView(table.getContext());
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(session.padding());

            //get the value for the cell descriptor
            String value = "";
            // A row whose quote has no name source binds empty text in every cell.
            if (quote.getNameSource() != null) {
                value = quote.getNameSource().getName(cellDescriptor.getId());
            }
            textView.bindValue(0, value, false, cellDescriptor.getRank(), -1, cellDescriptor.getTag());
            if (cellDescriptor.getId() == visibleCode || cellDescriptor.getId() == fieldsCode) {
                textView.setTag(cellDescriptor.getId());
            }

            // Set the parameters.
            TableRow.LayoutParams params = null;
            // The width and gap arrays are indexed by cell, so each one needs at least
            // getCellCount() entries. Without gaps, the left margin is 8.
            if (table.columnWidths != null) {
                params =
                  new TableRow.LayoutParams(table.columnWidths[i], height);
            } else {
                params = new TableRow.LayoutParams();
            }
            if (table.columnGaps != null) {
                params.leftMargin = table.columnGaps[i];
            } else {
                params.leftMargin = 8;
            }
            // This replaces the CENTER_VERTICAL gravity set earlier and adds right alignment.
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            addView(textView, params);
        }

        // Update the cells.
        updateCellValues(table);
    }

    /**
     * Updates the values in all the cells based on the current layout.
     *
     * @param table The layout.
     */
    public final void updateCellValues(QuotesTableLayout table) {

        // A quote with an empty symbol blanks every cell instead of binding it. Child i is taken
        // to be cell i, and missing children are skipped.
        if (quote.getQuote().isSymbolEmpty()) {
            for (int i = 0; i < table.getCellCount(); i++) {
                PriceChangeTextView cell = (PriceChangeTextView) getChildAt(i);
                if (cell != null) {
                    cell.setPlainText("");
                }
            }
        } else {
            for (int i = 0; i < table.getCellCount(); i++) {
                PriceChangeTextView cell = (PriceChangeTextView) getChildAt(i);
                if (cell != null) {
                    ItemDescriptor descriptor = table.getCell(i).getInstrument();
                    // A value is frozen only when the column is selected and the workspace is both
                    // from the cache and enabled.
                    bindCell(cell, descriptor,
                             descriptor.isSelected() && workspace.getBasicWorkspace().isFromCache()
                             && workspace.getBasicWorkspace().isEnabled(), quote);
                }
            }
        }
    }

    /**
     * Called to update the content of the cell with the given quote request.
     *
     * @param view    The cell view.
     * @param cell    The cell descriptor.
     * @param frozen  Whether the value is frozen.
     * @param request The quote.
     */
    protected abstract void bindCell(PriceChangeTextView view, ItemDescriptor cell, boolean frozen,
                                     QuoteView request);

    /**
     * Rebind the view using the given data.
     *
     * @param table   The table layout.
     * @param request The quote.
     */
    public final void rebind(QuotesTableLayout table, QuoteView request) {

        // Get the quote.
        quote = request;

        // Update the values.
        final QuoteSymbol symbol = quote.getQuote();
        // populate must run before rebind, because the ValueLabel tag comes from there.
        QuoteListController.ValueLabel holder = (QuoteListController.ValueLabel) getTag();
        holder.value = symbol.getTypeId();
        holder.label = symbol.getSymbolKey();
        setTag(holder);

        // Update the cell values.
        updateCellValues(table);
    }

    /**
     * Formats the given value to a date and time form.
     *
     * @param cell    The cell descriptor.
     * @param source  The name source.
     * @param codeMap The field codes.
     * @return The formatted value.
     */
    public static String formatDateTime(ItemDescriptor cell, NameSource source, CodeMap codeMap) {

        // Get the date time.
        String value = source.getName(cell.getId());

        // Check for a local time.
        if (StringUtils.containsIgnoreCase(cell.getName(), "local")) {
            // Columns whose name contains "local" read the symbol-code field instead.
            value = source.getName(codeMap.getSymbolCode());
        }

        // Update the value.
        if (!"N/A".equals(value)) {
            // The value is read as seconds. The cast applies before the multiplication, so "1.7"
            // becomes 1000 ms. Any text other than "N/A" that is not numeric throws
            // NumberFormatException.
            value = (String) DateFormat.format("MMM dd kk:mm:ss",
                                               (long) Double.parseDouble(value) * 1000);
        }

        // Return the value.
        return value;
    }

    /**
     * Formats the given value to a date form.
     *
     * @param cell    The cell descriptor.
     * @param source  The name source.
     * @param codeMap The field codes.
     * @return The formatted value.
     */
    public static String formatDate(ItemDescriptor cell, NameSource source, CodeMap codeMap) {

        // Get the date.
        String value = source.getName(cell.getId());

        // Check for a local date.
        if (StringUtils.containsIgnoreCase(cell.getName(), "local")) {
            value = source.getName(codeMap.getSymbolCode());
        }

        // Update the value.
        if (!"N/A".equals(value)) {
            // Uses the same seconds conversion and exceptions as formatDateTime.
            value = (String) DateFormat.format("dd-MMM-yy", (long) Double.parseDouble(value) * 1000);
        }

        // Return the value.
        return value;
    }

    /**
     * Check whether the given descriptor is a time column.
     *
     * @param descriptor The cell descriptor.
     * @return <code>true</code> if time column <code>false</code>otherwise.
     */
    public static boolean isTimeColumn(ItemDescriptor descriptor) {

        // Check for content.
        boolean isTimeColumn = false;
        // Code 8 or a name containing "time" or "date" counts as a time column, so names
        // containing "date" match here as well as in isDateOnlyColumn.
        if (descriptor.getCode() != null && 8 == descriptor.getCode()) {
            isTimeColumn = true;
        } else {
            String name = descriptor.getName();
            if (StringUtils.containsIgnoreCase(name, "time")
                || StringUtils.containsIgnoreCase(name, "date")) {
                isTimeColumn = true;
            }
        }


        // Return whether or not the content is a time value.
        return isTimeColumn;
    }

    /**
     * Check whether the given descriptor is a date column.
     *
     * @param descriptor The cell descriptor.
     * @return <code>true</code> if date only column <code>false</code>otherwise.
     */
    public static boolean isDateOnlyColumn(ItemDescriptor descriptor) {

        // Check for content.
        if (descriptor.getCode() != null
            && 7 == descriptor.getCode()) {
            // Code 7 is a date column whatever its name.
            return true;
        } else {
            return StringUtils.containsIgnoreCase(descriptor.getName(), "date");
        }
    }

    /**
     * Returns the number of decimals.
     *
     * @param info  The quote info.
     * @param price The price.
     * @return The decimal places of the decimal number.
     */
    public static int decimalPlaces(QuoteSymbol info, double price) {

        // Check the sort index.
        int decimals;
        // A negative sort index chooses decimals by price. For example, 14.99 gets 5 and 15.0 gets
        // 3. A non-negative index is used directly as the number of decimals.
        if (info.getSortIndex() < 0) {

            // Use fewer decimals for larger prices.
            if (price >= 15.0) {
                decimals = 3;
            } else {
                decimals = 5;
            }
        } else {
            decimals = info.getSortIndex();
        }

        // Return the decimal places.
        return decimals;
    }

    /**
     * Formats the price based on the given number of decimals.
     *
     * @param decimals The number of decimals.
     * @param price    The price.
     * @return The formatted price.
     */
    public static String formatPrice(int decimals, double price) {

        // Set the decimals.
        PRICE_FORMAT.setMaximumFractionDigits(decimals);
        // Equal minimum and maximum give an exact count. For example, 2 decimals turn 0.5 into
        // "0.50", with the leading "0" coming from the minimum integer digit. The format is one
        // shared static instance that is changed on every call, so calls must not overlap across
        // threads.
        PRICE_FORMAT.setMinimumFractionDigits(decimals);

        // Return the formatted price.
        return PRICE_FORMAT.format(price);
    }
}
