package unnamed;

import android.content.Context;
import android.os.Handler;

import com.veldefen.ui.BaseApplication;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

/**
 * Loads the local quote list into the given workspace group from the user store of the account's
 * email.
 */
public class LocalQuoteListLoadTask extends AbstractAsyncTask {

    private final Context context;
    private final UserAccount config;
    private final CodeMap settings;
    private final WorkspaceGroup loader;
    private final QuoteSource listener;
    private final Handler handler;

    public LocalQuoteListLoadTask(final Context context, final UserAccount config, final CodeMap settings,
      final WorkspaceGroup loader, final QuoteSource listener, final Handler handler) {
        this.context = context;
        this.settings = settings;
        this.config = config;
        this.loader = loader;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void onPrepare() {
        // The group is refreshed before the background load starts.
        loader.refreshAll();
    }

    @Override
    public Object doInBackground(final RunState state) throws Exception {
        return loadData(state);
    }

    @Override
    public final String getTaskName() {
        // The returned text is an error message rather than a plain name.
        return "Exception while loading the local quote list instruments.";
    }

    protected final WorkspaceGroup loadData(final RunState state) throws Exception {
        // A new store is opened for the account's email on every run.
        QuoteListSaver store = new QuoteListSaver(context, config.getEmailValue());
        loader.load(state, store, listener, false, settings, handler);
        return loader;
    }

    /**
     * Creates a quote from the given symbol info.
     *
     * @param item The symbol info.
     * @return The quote info.
     */
    public static QuoteSymbol createQuoteInfo(InstrumentInfo item) {

        // The key joins the primary symbol and the primary name. The quote starts out inactive.
        String key = QuoteSymbol.joinSymbolKey(item.primarySymbol,item.primaryName);
        QuoteSymbol instance = new QuoteSymbol(key, item.name, AppContext.getInstance().getLocale());
        instance.setActive(false);

        // Use the symbol suffix as the type when no type is given.
        final String type;
        // When no type is given, the part after the last dot of the symbol is used. For example,
        // "ABC.XY" gives "XY". A symbol without a dot keeps item.type even when it is empty.
        if (item.primarySymbol.lastIndexOf(".") != -1) {
            if (item.type.length() == 0) {
                type = item.primarySymbol.substring(item.primarySymbol.lastIndexOf('.') + 1);
            } else {
                type = item.type;
            }
        } else {
            type = item.type;
        }

        // Type ids 1, 2, 3, 4 and 7 get a label and sort index 2. Id 8 gets state 0 and the label
        // "N/A". Any other id gets state 2 and sort index -1, which decimalPlaces treats as
        // "choose decimals by price".
        byte typeId = AppContext.getInstance().getSettings().readFlag(type);
        instance.setSortGroup(typeId);

        String typeLabel = "N/A";

        switch (typeId) {
            case 1:

                // Set the type.
                typeLabel = BaseApplication.resources.getString(R.string.type_commodity);

                // Set the sort index.
                instance.setSortIndex(2);
                break;
            case 2:

                // Set the type.
                typeLabel = BaseApplication.resources.getString(R.string.type_currency);

                // Set the sort index.
                instance.setSortIndex(2);
                break;
            case 3:

                // Set the type.
                typeLabel = BaseApplication.resources.getString(R.string.type_index);

                // Set the sort index.
                instance.setSortIndex(2);
                break;
            case 4:

                // Set the type.
                typeLabel =BaseApplication.resources.getString(R.string.type_stock);

                // Set the sort index.
                instance.setSortIndex(2);
                break;
            case 7:

                // Set the type.
                typeLabel = BaseApplication.resources.getString(R.string.type_bond);

                // Set the sort index.
                instance.setSortIndex(2);
                break;
            case 8:
                instance.setDecimals(0);
                break;
            default:
                instance.setDecimals(2);
                instance.setSortIndex(-1);
                break;
        }

        // Real-time items get state 0 whatever the switch set. Otherwise a delay the server gave
        // replaces the switch's value, and an absent one (-1) keeps it.
        if(item.realTime){
            instance.setDecimals(0);
        } else if (item.delay != -1) {
            instance.setDecimals(item.delay);
        }

        // Set the market and type attributes.
        instance.parseAttributes("23:" + item.marketName + "|300:" + typeLabel, AppContext.getInstance().getSettings().getFieldCodes());

        return instance;
    }
}
