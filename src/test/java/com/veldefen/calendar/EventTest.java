package com.veldefen.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The calendar event as the server sends it (f-keyed JSON, times in seconds). */
public class EventTest {

    @Test
    public void readsTheServersFieldsAndScalesTimesToMilliseconds() throws Exception {
        Event event = new Event(new JSONObject(
                "{\"f1\":\"GDP (MoM)\",\"f3\":\"H\",\"f4\":\"GB\",\"f5\":\"GBP\",\"f7\":-0.1,\"f9\":\"%\",\"f12\":1500}"));
        assertEquals("GDP (MoM)", event.headline);
        assertEquals(Importance.HIGH, event.importance);
        assertEquals("gb", event.isoCode);
        assertEquals(-0.1, event.actual, 0);
        assertTrue(Double.isNaN(event.previous));
        assertEquals(1500000L, event.timestamp);
        // an absent release time stays -1 rather than being scaled
        assertEquals(-1L, event.realTime);
    }

    @Test
    public void anEventWithoutImportanceIsUndefined() throws Exception {
        assertEquals(Importance.UNDEFINED, new Event(new JSONObject("{\"f1\":\"CPI\"}")).importance);
    }
}
