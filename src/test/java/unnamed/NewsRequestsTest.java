/*
 * Checks how news requests are built from a source list against a SymbolFilter whose only filled
 * set holds MKTW. One test covers a search query built from QueryParams; the other covers the live
 * request list that SymbolListProvider builds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** The news requests the feed and the search send: which sources go, and in which form. */
public class NewsRequestsTest {

    /**
     * Only the second of the five sets is filled, so MKTW is the single entitled source in these
     * tests.
     */
    private static final SymbolFilter ENTITLED_TO_MKTW = new SymbolFilter(set(), set("MKTW"), set(), set(), set());

    @Test
    public void searchQueryCarriesTheCriteriaAndLeavesOutUnlistedSources() throws Exception {
        QueryParams params = new QueryParams("GERMAN", 1700000000000L, "", "DE", "ECO", "", true);
        String request = new NewsQueryRequest("MKTW#EURJPY=|sungard", params, "sungard", ENTITLED_TO_MKTW).getName();
        assertEquals("|sungard", request.substring(request.lastIndexOf('|')));
        JSONObject query = new JSONObject(request.substring(0, request.lastIndexOf('|')));
        assertEquals(11, query.getInt("req_type"));
        assertEquals("MKTW", query.getString("source"));
        assertEquals("GERMAN", query.getString("keywords"));
        // The pair EURJPY= is split into its two currencies, joined by OR.
        assertEquals("/EUR OR /JPY", query.getString("instrument"));
        assertEquals("ECO", query.getString("subject"));
        assertEquals("DE", query.getString("region"));
        assertFalse(query.has("currency"));
        assertEquals(true, query.getBoolean("is_and"));
        // The end date goes out in seconds: 1700000000000 ms becomes 1700000000.
        assertEquals(1700000000L, query.getLong("end_date"));

        // CORP is not in the filter, so no query is built; MKTW|NEWS comes back as given.
        assertNull(new NewsQueryRequest("CORP|sungard", params, "sungard", ENTITLED_TO_MKTW).getName());
        assertEquals("MKTW|NEWS", new NewsQueryRequest("MKTW|NEWS", params, "sungard", ENTITLED_TO_MKTW).getName());
    }

    @Test
    public void liveRequestsTurnTheProductsSourcesIntoQueriesAndOthersIntoFxSymbols() {
        String[] requests = new SymbolListProvider(new String[] {"MKTW|sungard", "CORP|sungard", "FXN#EUR=|FX",
                "FXN#JPY=|FX", "FXN#EURJPY=|FX"}, null, 20, "sungard", ENTITLED_TO_MKTW).getValues();
        // CORP is dropped, and the FX symbols are rewritten with an FX prefix: EUR= becomes EURUSD
        // and JPY= becomes USDJPY.
        assertArrayEquals(Arrays.toString(requests), new String[] {"{\"source\":\"MKTW\"}|sungard", "FXN#FXEURUSD|FX",
                "FXN#FXUSDJPY|FX", "FXN#FXEURJPY|FX"}, requests);
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }
}
