package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.proquote.R;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.search.GlobalSearchActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** J15: the instrument search, from a quote list's Search. */
public class SearchTest extends AppTest {

    /** Opens the search from the UK list and types the query (the search waits for a pause). */
    static Activity search(EditableTabActivity home, String query) throws Exception {
        ListTaps.menu(home.getLocalActivityManager().getActivity("UK"), "Search");
        Activity search = Host.follow(home, GlobalSearchActivity.class, 3000);
        ((EditText) search.findViewById(R.id.searchInput)).setText(query);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return Host.follow(search, null, 3000);
    }

    @Test
    public void findsInstrumentsInEveryDirectory() throws Exception {
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        // three directories are searched; the hit of the first stays when the others find none
        Activity search = search(home, "Vod");
        List<String> results = ListTaps.texts(search.findViewById(R.id.searchResults));
        assertEquals(List.of("Equities", "VOD", "Vodafone Group PLC (real time)", "London Stock Exchange",
                "VOD", "Vodafone Group PLC (real time)", "London - Turquoise"), results);

        ((EditText) search.findViewById(R.id.searchInput)).setText("Ba");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Host.follow(search, null, 3000);
        results = ListTaps.texts(search.findViewById(R.id.searchResults));
        assertTrue(results.toString(), results.contains("Barclays PLC (real time)") && !results.contains("VOD"));

        // a result opens its full quote, laid out before the quote's first table has come in
        ListTaps.row((ListView) search.findViewById(R.id.searchResults), "Barclays PLC (real time)");
        Activity quote = Host.follow(search, FullQuoteActivity.class, 3000);
        String screen = Screens.await(quote, "BARC.L: Barclays PLC", 3000);
        assertTrue(screen, screen.contains("Prev. close"));
    }
}
