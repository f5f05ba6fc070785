/*
 * Serializes workspace settings to an XML string: a config root holding one update element with
 * timestamp and version, then quotes elements. writeConfig takes a quote book from each entry of a
 * WorkspaceGroup and keeps its currency. writeConfigWithQuotes writes a single quotes element from
 * two given lists, with no currency. Both share one serializer field, which each public call
 * replaces before the private helpers write to it.
 */
package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a config root holding one update element and quotes elements. This layout and these
 * attribute names are the ones WorkspaceQuotesParser reads back.
 */
public class ConfigWriter {

    /**
     * Replaced at the start of each public write. writeUpdate and writeQuotes write to whichever
     * serializer is current, so they are only valid during one of those calls.
     */
    private XmlSerializer serializer;

    public ConfigWriter() {
    }

    public String writeConfig(WorkspaceGroup conf) throws IllegalArgumentException, IllegalStateException, IOException {
        this.serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        this.serializer.setOutput(writer);
        // Declares UTF-8 and a standalone document.
        this.serializer.startDocument("UTF-8", true);
        this.serializer.startTag("", "config");
        writeUpdate(conf);
        // Each entry contributes its change set as its own quotes element, in entry order. An
        // empty group yields a config with only the update element.
        for (int i = 0; i < conf.size(); i++) {
            QuoteBook quoteBook = conf.get(i).getChanges();
            writeQuotes(quoteBook.getCurrency(), quoteBook.getVisibleMap(), quoteBook.getHiddenMap());
        }
        this.serializer.endTag("", "config");
        this.serializer.endDocument();
        return writer.toString();
    }

    public String writeConfigWithQuotes(WorkspaceMetrics conf, Iterable<QuoteSymbol> visibleQuotes, Iterable<QuoteSymbol> hiddenQuotes) throws IllegalArgumentException, IllegalStateException, IOException {
        this.serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        this.serializer.setOutput(writer);
        this.serializer.startDocument("UTF-8", true);
        this.serializer.startTag("", "config");
        writeUpdate(conf);
        // Passing null leaves out the currency attribute, since a blank currency is not written.
        writeQuotes(null, visibleQuotes, hiddenQuotes);
        this.serializer.endTag("", "config");
        this.serializer.endDocument();
        return writer.toString();
    }

    private void writeUpdate(WorkspaceMetrics update) throws IllegalArgumentException, IllegalStateException, IOException {
        this.serializer.startTag("", "update");
        // A timestamp of -1 leaves lastUpdate out. Other values are written as whole seconds, so
        // 1500 ms becomes 1, and the parser reads that back as 1000.
        if (update.getTimestamp() != -1) {
            this.serializer.attribute("", "lastUpdate", String.valueOf(update.getTimestamp() / 1000));
        }
        // Version 0 leaves noOfCfgQuotes out, and the parser then keeps whatever version its
        // target already has.
        if (update.getVersion() != 0) {
            this.serializer.attribute("", "noOfCfgQuotes", String.valueOf(update.getVersion()));
        }
        this.serializer.endTag("", "update");
    }

    private void writeQuotes(String currency, Iterable<QuoteSymbol> visibleQuotes, Iterable<QuoteSymbol> hiddenQuotes) throws IllegalArgumentException, IllegalStateException, IOException {
        this.serializer.startTag("", "quotes");
        if (!StringUtils.isBlank(currency)) {
            this.serializer.attribute("", "currency", currency);
        }
        for (QuoteSymbol q : visibleQuotes) {
            this.serializer.startTag("", "quote");
            this.serializer.attribute("", "name", q.getName());
            // Attribute names differ from the getters: decimals comes from sortIndex, type from
            // sortGroup, ord from displayName, delay from getDecimals and mktCode from legacyName.
            // WorkspaceQuotesParser maps them back the same way, so change both together.
            this.serializer.attribute("", "decimals", String.valueOf(q.getSortIndex()));
            this.serializer.attribute("", "type", String.valueOf(q.getSortGroup()));
            // Written as the literal true for this list. The parser turns it into an inactive
            // quote, which its book files back in the visible list.
            this.serializer.attribute("", "visible", "true");
            // Omitted when the quote returns null. The parser hands whatever it finds, including
            // null, to parseAttributes.
            String fields = q.serializeAttributes();
            if (fields != null) {
                this.serializer.attribute("", "fields", fields);
            }
            if (q.getDisplayName() != null) {
                this.serializer.attribute("", "ord", q.getDisplayName());
            }
            // -1 means no value and drops the attribute.
            if (q.getDecimals() != -1) {
                this.serializer.attribute("", "delay", String.valueOf(q.getDecimals()));
            }
            if (q.getLegacyName() != null) {
                this.serializer.attribute("", "mktCode", q.getLegacyName());
            }
            // The symbol key becomes the element's text body, which the parser passes to
            // setSymbolAndExchange.
            this.serializer.text(q.getSymbolKey());
            this.serializer.endTag("", "quote");
        }
        // Same layout as the visible loop except that visible is false, which the parser turns
        // into an active quote.
        for (QuoteSymbol q : hiddenQuotes) {
            this.serializer.startTag("", "quote");
            this.serializer.attribute("", "name", q.getName());
            this.serializer.attribute("", "decimals", String.valueOf(q.getSortIndex()));
            this.serializer.attribute("", "type", String.valueOf(q.getSortGroup()));
            this.serializer.attribute("", "visible", "false");
            String fields = q.serializeAttributes();
            if (fields != null) {
                this.serializer.attribute("", "fields", fields);
            }
            if (q.getDisplayName() != null) {
                this.serializer.attribute("", "ord", q.getDisplayName());
            }
            if (q.getDecimals() != -1) {
                this.serializer.attribute("", "delay", String.valueOf(q.getDecimals()));
            }
            if (q.getLegacyName() != null) {
                this.serializer.attribute("", "mktCode", q.getLegacyName());
            }
            this.serializer.text(q.getSymbolKey());
            this.serializer.endTag("", "quote");
        }
        this.serializer.endTag("", "quotes");
    }

}
