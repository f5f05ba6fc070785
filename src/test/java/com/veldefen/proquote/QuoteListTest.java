package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppContext;
import unnamed.QuoteMonitor;
import unnamed.QuoteSymbol;
import unnamed.QuoteView;

/** J9: a local quote list (the home tab's watchlist) with the server's prices. */
public class QuoteListTest extends AppTest {

    @Test
    public void showsPricesInTheFieldsFormatsAndConvertsAmountsToAnotherCurrency() throws Exception {
        // held, so that the market's hours move no field between the two readings
        server.setPrice("VOD.L", 62.0);
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        Activity uk = home.getLocalActivityManager().getActivity("UK");
        List<String> pounds = vodafone(uk);
        // Last, Change %, Bid, Ask, Time: Time (format 8 in fieldsMapping.txt) as a date and time,
        // Change % with two decimals
        assertTrue(pounds.toString(), pounds.get(0).matches("\\d+\\.\\d+"));
        assertTrue(pounds.toString(), pounds.get(1).matches("-?\\d+\\.\\d\\d%"));
        assertTrue(pounds.toString(), pounds.get(4).matches("[A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d:\\d\\d"));

        ListTaps.menu(uk, "Change currency");
        Host.follow(home, null, 300);
        ListTaps.answer("USD");
        Host.follow(home, null, 1000);
        List<String> dollars = vodafone(uk);
        // amounts are converted (pence to dollars), the percent change is not
        assertNotEquals(pounds.get(0), dollars.get(0));
        assertEquals(pounds.get(1), dollars.get(1));
        assertEquals(pounds.get(4), dollars.get(4));
    }

    /**
     * A quote's first table is announced to the screens (code 3, the rows bind then) only once its
     * fields are loaded: the decimals a row takes from field 16303 are there, not missing.
     */
    @Test
    public void aQuotesFirstTableIsAnnouncedWithItsFieldsLoaded() throws Exception {
        home();
        QuoteMonitor monitor = ((BaseApplication) RuntimeEnvironment.getApplication()).getConnectionChecker().getServiceWrapper();
        QuoteView barclays = monitor.getOrCreateView(new QuoteSymbol("BARC.L|LSE", "Barclays", AppContext.getInstance().getLocale()));
        List<String> decimals = new CopyOnWriteArrayList<>();
        Handler row = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                if (message.what == 3) {
                    decimals.add(((QuoteView) message.obj).getNameSource().getName((short) 16303));
                }
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };
        monitor.startAll(row, null, List.of(barclays));
        Screens.until(() -> !decimals.isEmpty(), 5000);
        assertEquals(2, (int) Double.parseDouble(decimals.get(0)));
    }

    /** The cells of the list's second row (Vodafone): Last, Change %, Bid, Ask, Time. */
    private static List<String> vodafone(Activity list) {
        List<String> texts = ListTaps.texts(list.getWindow().getDecorView());
        int first = texts.indexOf("Time") + 1 + 5;
        return texts.subList(first, first + 5);
    }
}
