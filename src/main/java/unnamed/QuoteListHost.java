/*
 * Supplies a quote list adapter with its list and table views, theme, list model, field code map,
 * exchange display flag and symbol lookup; it extends QuoteRowFactory.
 */
package unnamed;

import com.veldefen.ui.quotelist.QuotesListPanel;
import com.veldefen.ui.quotelist.QuotesListView;
import com.veldefen.ui.quotelist.QuotesTableLayout;

public interface QuoteListHost extends QuoteRowFactory {

	QuotesListView getListView();

	QuotesTableLayout getTableLayout();

	ColorStyle getThemeSettings();

	boolean shouldShowExchange();

	QuotesListPanel getListPanel();

	WorkspaceBase getQuoteListModel();

	CodeMap getQuoteUpdater();

	boolean isKnownSymbol(String symbol);

}
