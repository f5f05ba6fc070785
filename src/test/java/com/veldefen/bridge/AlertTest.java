/*
 * Checks that an alert's instrument key is the same joined symbol and exchange key that quote
 * symbols use, for both condition types, and that the alert manager's filter compares its title
 * with that key without regard to case.
 */
package com.veldefen.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.UserAlert;
import unnamed.AlertRecord;
import unnamed.DateRangeInfo;
import unnamed.Instrument;
import unnamed.PriceOffsetCondition;
import unnamed.QuoteSymbol;
import unnamed.ThresholdCondition;
import unnamed.TrailingCondition;

/** The instrument key of an alert and the instrument filter of the alert manager. */
public class AlertTest {

    /**
     * Builds a user alert whose record holds the given condition, bound to one fixed instrument,
     * so each assertion compares against the same key.
     */
    private static UserAlert alert(PriceOffsetCondition condition) {
        condition.setInstrument(new Instrument("VOD.L", "LSE"));
        AlertRecord record = new AlertRecord();
        record.setCondition(condition);
        return new UserAlert(record);
    }

    @Test
    public void theInstrumentKeyIsTheQuotesSymbolKey() {
        String key = QuoteSymbol.joinSymbolKey("VOD.L", "LSE");
        assertEquals(key, Alert.instrumentKey(alert(new ThresholdCondition())));
        assertEquals(key, Alert.instrumentKey(alert(new TrailingCondition())));
        // A record with no condition is expected to give an empty key.
        assertEquals("", Alert.instrumentKey(new UserAlert(new AlertRecord())));
    }

    /** Threshold alerts read the logged-in field names as well; AlertEditorTest filters those. */
    @Test
    public void theFilterMatchesTheQuotesSymbolKeyInAnyCase() {
        DateRangeInfo filter = new DateRangeInfo();
        // A lower-case title still matches, so case is ignored; a different instrument's key does
        // not match.
        filter.title = "vod.l|lse";
        assertTrue(Alert.matchesFilter(filter, alert(new TrailingCondition())));
        filter.title = "BARC.L|LSE";
        assertFalse(Alert.matchesFilter(filter, alert(new TrailingCondition())));
        // With a null filter the alert is expected to match.
        assertTrue(Alert.matchesFilter(null, alert(new ThresholdCondition())));
    }
}
