/*
 * Drives the app through a share's full quote pages and the lists the server pages out, the way a
 * user would. Each test picks a home tab, taps a quote, and follows the activities the app starts
 * with Host.follow. It then reads the screen back as text or checks a pager's or list's adapter
 * count. fullQuote is the shared path from a home tab to a FullQuoteActivity, and several tests
 * reuse one home across shares. Host.follow gives up only at its timeout, so each call must name
 * the class the tap leads to.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.proquote.R;
import com.veldefen.common.ui.constituents.FullQuoteInstrumentConstituentsActivity;
import com.veldefen.common.ui.constituents.InstrumentConstituentsFullQuoteActivity;
import com.veldefen.sungard.ui.companyprofile.KeyFiguresActivity;
import com.veldefen.sungard.ui.estimates.EstimatesDetailsActivity;
import com.veldefen.sungard.ui.list.browser.ListBrowserMarketFullQuoteActivity;
import com.veldefen.sungard.ui.list.browser.ListBrowserMarketInstrumentsActivity;
import com.veldefen.sungard.ui.otherlistings.OtherListingsFullQuoteActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import unnamed.CompanyProfileFragment;

/**
 * A share's full quote pages from the server (company profile, key figures, estimates, other
 * listings) and the lists the server pages out (a market's instruments, an index's constituents).
 */
public class FundamentalsTest extends AppTest {

    /** The full quote of a share of the home screen's tab. */
    private static Activity fullQuote(EditableTabActivity home, String tab, String share) throws Exception {
        // Screens.tab and tapQuote only ask for the next activity; Host.follow runs the looper and
        // builds each started activity until a FullQuoteActivity is in front, returning whatever
        // it reached if 5 seconds pass first.
        Activity list = Screens.tab(home, tab);
        Screens.tapQuote(list, share);
        return Host.follow(list, FullQuoteActivity.class, 5000);
    }

    @Test
    public void showsTheCompanyProfileAndItsKeyFigures() throws Exception {
        Activity quote = fullQuote(home(), "United Kingdom", "Vodafone");
        Screens.page(quote, "Company Profile");
        // Waiting for a phrase of the profile text makes sure the server's answer is on screen
        // before the key figures button is tapped.
        Screens.await(quote, "telecommunications company", 5000);
        Screens.tap(quote.getWindow().getDecorView(), "Show key figures");
        Activity figures = Host.follow(quote, KeyFiguresActivity.class, 5000);
        String screen = Screens.await(figures, "45706", 5000);
        assertTrue(screen, screen.contains("Sales/Turnover"));
        // This share's profile gives the key figures pager two pages; Barclays, in the test below,
        // gives none.
        assertEquals(2, ((ViewPager) figures.findViewById(R.id.keyFiguresPager)).getAdapter().getCount());
    }

    @Test
    public void aProfileThatComesAfterItsScreenClosedIsDropped() throws Exception {
        EditableTabActivity home = home();
        FragmentActivity quote = (FragmentActivity) fullQuote(home, "United Kingdom", "Vodafone");
        // commitNow attaches the fragment synchronously, so it has already started before the
        // activity is paused, stopped and destroyed below.
        quote.getSupportFragmentManager().beginTransaction()
                .add(R.id.pages_container, new CompanyProfileFragment("GB00BH4HKS39", "Vodafone")).commitNow();
        // back before the profile is shown: the screen closes, then the profile comes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(quote);
        // The three lifecycle calls follow the order the platform uses when back closes a screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(quote);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(quote);
        // With null, follow just runs the main looper for the full 1.5 seconds, so the late
        // profile reaches the destroyed screen; the test passes as long as nothing throws in that
        // time.
        Host.follow(home, null, 1500);
    }

    @Test
    public void aCompanyWithoutDataShowsNoneAndNoPeriods() throws Exception {
        EditableTabActivity home = home();
        Activity hsbc = fullQuote(home, "United Kingdom", "HSBC");
        Screens.page(hsbc, "Company Profile");
        String screen = Screens.await(hsbc, "No Data Available", 5000);
        assertTrue(screen, screen.contains("No Data Available"));
        // With no data the key figures button is still there but disabled, so no key figures
        // screen can be opened for HSBC.
        assertFalse(Screens.findText(hsbc.getWindow().getDecorView(), "Show key figures").isEnabled());

        // a profile without reported figures: the key figures screen loads with no period
        Activity barclays = fullQuote(home, "United Kingdom", "Barclays");
        Screens.page(barclays, "Company Profile");
        Screens.await(barclays, "universal bank", 5000);
        Screens.tap(barclays.getWindow().getDecorView(), "Show key figures");
        Activity figures = Host.follow(barclays, KeyFiguresActivity.class, 5000);
        ViewPager pager = (ViewPager) figures.findViewById(R.id.keyFiguresPager);
        // The adapter can still be null until the figures arrive, so polling for it keeps getCount
        // off a null adapter.
        Screens.until(() -> pager.getAdapter() != null, 5000);
        assertEquals(0, pager.getAdapter().getCount());
    }

    @Test
    public void showsTheEstimatesAndTheirDetails() throws Exception {
        EditableTabActivity home = home();
        // no recommendations this year: their figures are not numbers, and the panel still fills
        Activity siemens = fullQuote(home, "Germany", "Siemens");
        Screens.page(siemens, "Estimates");
        String panel = Screens.await(siemens, "NaN", 5000);
        // (?s) lets .* cross line breaks in the screen text, and \s+ allows the line breaks and
        // indentation between a label and its value.
        assertTrue(panel, panel.matches("(?s).*Consensus\\s+NaN\\s.*Total\\s+NaN\\s.*"));

        Activity quote = fullQuote(home, "Germany", "SAP");
        Screens.page(quote, "Estimates");
        // 33 recommendations, 14 buy and 9 outperform among them, give a consensus of 1.5
        String screen = Screens.await(quote, "Total", 5000);
        // Total shows as 33.0, so whole counts are still printed as decimals.
        assertTrue(screen, screen.matches("(?s).*Consensus\\s+1\\.5\\s.*Total\\s+33\\.0\\s.*"));
        Screens.tap(quote.getWindow().getDecorView(), "Details");
        Activity details = Host.follow(quote, EstimatesDetailsActivity.class, 5000);
        screen = Screens.await(details, "EPS", 8000);
        assertTrue(screen, screen.contains("6.05"));
        // annual and quarterly estimates (FEST and FESQ) give all nine tabs
        assertEquals(9, ((ViewPager) details.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void listsTheOtherListingsOfTheShare() throws Exception {
        Activity quote = fullQuote(home(), "United Kingdom", "Vodafone");
        Screens.page(quote, "Other listings");
        // The tap only queues the next screen; the list stays in front, and its row count can be
        // read, until Host.follow builds that screen.
        Screens.tapQuote(quote, "Vodafone");
        // the ISIN's listings less the share's own market: Turquoise, whose entitlement is London's
        assertEquals(1, Screens.quotes(quote).getAdapter().getCount());
        Activity other = Host.follow(quote, OtherListingsFullQuoteActivity.class, 5000);
        String screen = Screens.await(other, "VOD.TQ", 3000);
        assertTrue(screen, screen.contains("VOD.TQ: Vodafone"));
    }


    @Test
    public void browsesAMarketToAShare() throws Exception {
        Activity markets = Screens.tab(home(), "Markets");
        ListView tree = (ListView) markets.findViewById(R.id.TREE_LIST);
        Screens.tapRow(markets, tree, "Markets");
        // Tapping the Markets row expands the tree below it, and the wait ends once NASDAQ appears
        // among its rows.
        Screens.until(() -> Host.text(tree).contains("NASDAQ"), 2000);
        // the user's markets at each level: London real time, Xetra delayed, NASDAQ end of day
        String screen = Host.text(tree);
        assertTrue(screen, screen.contains("London Stock Exchange") && screen.contains("Xetra") && screen.contains("NASDAQ"));
        Screens.tapRow(markets, tree, "London Stock Exchange");
        Activity market = Host.follow(markets, ListBrowserMarketInstrumentsActivity.class, 5000);
        Screens.tapQuote(market, "Barclays");
        // The London Stock Exchange page the server returns holds five instruments.
        assertEquals(5, Screens.quotes(market).getAdapter().getCount());
        Activity quote = Host.follow(market, ListBrowserMarketFullQuoteActivity.class, 5000);
        screen = Screens.await(quote, "BARC.L", 3000);
        assertTrue(screen, screen.contains("BARC.L: Barclays"));
    }

    @Test
    public void showsAnIndexsConstituents() throws Exception {
        EditableTabActivity home = home();
        Activity list = Screens.tab(home, "United Kingdom");
        Screens.tapQuote(list, "FTSE 100");
        Activity index = Host.follow(list, FullQuoteActivity.class, 5000);
        Screens.page(index, "Constituents");
        Screens.tapQuote(index, "Barclays");
        // the index itself on top, then its four members
        assertEquals(5, Screens.quotes(index).getAdapter().getCount());
        Activity member = Host.follow(index, InstrumentConstituentsFullQuoteActivity.class, 5000);
        String screen = Screens.await(member, "BARC.L", 3000);
        assertTrue(screen, screen.contains("BARC.L: Barclays"));

        // The action bar's Constituents entry on the index's full quote opens the constituents as
        // a screen of their own.
        Screens.menu(index, "Constituents");
        Activity constituents = Host.follow(index, FullQuoteInstrumentConstituentsActivity.class, 5000);
        ListView rows = Screens.quotes(constituents);
        // The rows fill in after the screen starts, so the count is polled until it reaches the
        // same five rows the page showed.
        Screens.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5, 5000);
        assertEquals(5, rows.getAdapter().getCount());
    }
}
