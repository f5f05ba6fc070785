/*
 * Holds one economic-calendar entry parsed from a JSON object with short keys "f1" to "f15",
 * optionally wrapped in a news item whose title carries that JSON. Parsing fills defaults first
 * (empty strings, NaN, -1), so a missing key keeps a known sentinel. Timestamps are scaled from
 * seconds to milliseconds during parsing. Equality and hashing use only the headline, country,
 * currency, importance and timestamp. Three comparator factories give descending news time,
 * descending event time, and ascending real time that falls back to the event time.
 */
package com.veldefen.calendar;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NewsItem;

public class Event implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Keys absent from the JSON leave these defaults, and the -1 on the time fields is checked by
     * the scaling step and by compareByRealTime.
     */
    public String headline = "";
    public Importance importance = Importance.UNDEFINED;
    public String country = "";
    public String currency = "";
    public double previous = Double.NaN;
    public double actual = Double.NaN;
    public double consensus = Double.NaN;
    public String symbol = "";
    public String parent = "";
    public String recurrenceType = "";
    public int recurrencePeriod = -1;
    public long timestamp = -1;
    public long realTime = -1;
    
    public String storyId = "";
    public long newsTimestamp = -1;
    
    public String isoCode = "";
    
    public boolean isLoadMore = false;

    public Event() {}
    public Event(JSONObject json) {
        this();
        readFromJson(json);
    }
    /**
     * The news title must be the event's JSON text, or the JSONObject constructor throws
     * JSONException; the URL and time of the news item are stored apart from the parsed fields.
     */
    public Event(NewsItem item) throws JSONException {
        this(new JSONObject(item.getTitle()));
        
        this.storyId = item.getUrl();
        this.newsTimestamp = item.getTime();
    }
    
    public void readFromJson(JSONObject json) {
        headline = json.optString("f1", "");
        importance = Importance.fromCode(json.optString("f3", ""));
        country = json.optString("f4", "");
        currency = json.optString("f5", "");
        previous = json.optDouble("f6", Double.NaN);
        actual = json.optDouble("f7", Double.NaN);
        consensus = json.optDouble("f8", Double.NaN);
        symbol = json.optString("f9", "");
        parent = json.optString("f10", "");
        // The times are read as int seconds; a missing key gives -1.
        timestamp = json.optInt("f12", -1);
        realTime = json.optInt("f13", -1);
        recurrenceType = json.optString("f14", "");
        recurrencePeriod = json.optInt("f15", -1);
        
        // Converts seconds to milliseconds but keeps the -1 sentinel, so 60 becomes 60000 while -1
        // stays -1.
        if (timestamp != -1) timestamp *= 1000;
        if (realTime != -1) realTime *= 1000;
        
        // Takes the first two characters of f5, or stays empty if f5 is shorter. For example, "USD" gives isoCode "us".
        isoCode = currency.length() >= 2 ? currency.substring(0,2).toLowerCase() : "";
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Event))
            return false;
        
        Event other = (Event)obj;
        // Uses the same five fields as hashCode, so equal events hash alike; values, symbol and
        // news data don't affect equality.
        return headline.equals(other.headline)
            && country.equals(other.country)
            && currency.equals(other.currency)
            && importance.equals(other.importance)
            && timestamp == other.timestamp;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result;
        result = 1;
        result = result * prime + country.hashCode();
        result = result * prime + currency.hashCode();
        result = result * prime + headline.hashCode();
        result = result * prime + importance.hashCode();
        result = result * prime + (int)(timestamp ^ (timestamp >>> 32));
        return result;
    }
    public int compareByNewsTimestamp(Event e) {
        if (this.newsTimestamp < e.newsTimestamp) {
            return -1;
        }
        if (this.newsTimestamp > e.newsTimestamp) {
            return 1;
        }
        return 0;
    }
    
    @Override
    public int compareTo(Object o) {
        // Natural order is by news time ascending; the cast throws ClassCastException for anything
        // that is not an Event.
        return compareByNewsTimestamp((Event) o); 
    }
    
    public static Comparator<Event> newsTimestampComparator() {
        return new Comparator<Event>() {
            public int compare(Event lhs, Event rhs) {
                // Arguments are swapped, so the newest news comes first.
                return rhs.compareByNewsTimestamp(lhs);
            }
        };
    };
    public static Comparator<Event> timestampComparator() {
        return new Comparator<Event>() {
            public int compare(Event lhs, Event rhs) {
                // Also swapped, giving the latest event time first.
                return rhs.compareByTimestamp(lhs);
            }
        };
    };
    private int compareByTimestamp(Event e) {
        if (this.timestamp < e.timestamp) {
            return -1;
        }
        if (this.timestamp > e.timestamp) {
            return 1;
        }
        return 0;
    }
    
    public static Comparator<Event> realTimeComparator() {
        return new Comparator<Event>() {
            public int compare(Event lhs, Event rhs) {
                // Not swapped, so the earliest effective time comes first.
                return lhs.compareByRealTime(rhs);
            }
        };
    };
    private int compareByRealTime(Event e) {
        // An event whose real time is -1 sorts by its scheduled timestamp instead; with realTime
        // -1 and timestamp 5000 it compares as 5000.
        long thisr = this.realTime != -1 ? this.realTime : this.timestamp;
        long thate = e.realTime != -1 ? e.realTime : e.timestamp;
        
        if (thisr < thate) {
            return -1;
        }
        if (thisr > thate) {
            return 1;
        }
        return 0;
    }
}
