/*
 * Wraps one non-null quote symbol with view state. That state is a selection flag, an optional
 * name source, spannable names per code, and one int that serves as both index and interval.
 */
package unnamed;

import android.text.SpannableString;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class QuoteView {

    /**
     * Read by both getIndex and getInterval and written by both setters, so setting one changes
     * the other. Volatile, so writes are seen on other threads.
     */
    private volatile int index;
    private boolean selected;
    private final QuoteSymbol quote;
    private NameSource spannableSource;
    private final Map<Short, SpannableString> spannedNames;
    private final Map<Short, Double> viewCache;

    public QuoteView(QuoteSymbol quote) {
        if (quote == null) {
            // Failing here lets getQuoteId and isSeparator use the quote without checks.
            throw new NullPointerException("The basic quote cannot be null.");
        }
        this.quote = quote;
        // A Hashtable rejects null keys and values, so putSpannedName with a null value throws
        // NullPointerException.
        this.spannedNames = new Hashtable<Short, SpannableString>();
        this.viewCache = new HashMap<Short, Double>();
        this.index = -1;
        this.selected = false;
    }

    public int getQuoteId() {
        return this.quote.getTypeId();
    }

    public QuoteSymbol getQuote() {
        return this.quote;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setNameSource(NameSource value) {
        this.spannableSource = value;
    }

    public NameSource getNameSource() {
        return this.spannableSource;
    }

    public SpannableString getSpannedName(short code) {
        // Null until putSpannedName stores a name for this code.
        return this.spannedNames.get(Short.valueOf(code));
    }

    public void putSpannedName(short code, SpannableString value) {
        this.spannedNames.put(Short.valueOf(code), value);
    }

    /**
     * The chart time scale shown for this quote, kept as its index; -1 until one is set.
     */
    public int getInterval() {
        return this.index;
    }

    public void setInterval(int interval) {
        this.index = interval;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSeparator() {
        // A name such as ;Indices marks a separator row.
        return this.quote.getName().startsWith(";");
    }

}
