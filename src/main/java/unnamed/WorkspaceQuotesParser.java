/*
 * Reads the XML that ConfigWriter produces back into quote books and workspace metrics. SAX
 * listeners bound under the config root build one QuoteBook per quotes element and one QuoteSymbol
 * per quote element. The start and end callbacks share state through currentGroup and
 * currentQuote. The update element's values go straight into the given metrics. parse returns the
 * accumulated list, and repeated calls keep appending to it.
 */
package unnamed;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WorkspaceQuotesParser {

    private final QuoteSource context;

    private QuoteSymbol currentQuote;
    /**
     * Set at the start of each quotes element. Quote elements are bound only as children of
     * quotes, so this is set before any quote ends.
     */
    private QuoteBook currentGroup;

    private final CodeMap settings;

    private final WorkspaceMetrics config;

    private final List<QuoteBook> groups;

    public WorkspaceQuotesParser(WorkspaceMetrics workspace, QuoteSource appContext, CodeMap settings) {
        this.context = appContext;
        this.settings = settings;
        this.config = workspace;
        this.groups = new ArrayList<QuoteBook>();
    }

    public List<QuoteBook> parse(InputStream stream) throws SAXException, IOException {
        RootElement root = buildRoot();
        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
        return this.groups;
    }

    private RootElement buildRoot() {
        RootElement root = new RootElement("config");
        // Quote listeners are attached under quotes, so quote elements outside a quotes element
        // are ignored.
        bindQuote(bindQuotes(root));
        bindUpdate(root);
        return root;
    }

    private Element bindQuotes(RootElement root) {
        Element elem = root.getChild("quotes");
        elem.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attrs) {
                // A new book is created and added even for an empty quotes element.
                currentGroup = new QuoteBook();
                groups.add(currentGroup);
                String currency = attrs.getValue("currency");
                if (!StringUtils.isBlank(currency)) {
                    currentGroup.setCurrency(currency);
                }
            }

        });
        return elem;
    }

    private Element bindQuote(Element root) {
        Element elem = root.getChild("quote");

        elem.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attrs) {
                currentQuote = new QuoteSymbol(attrs.getValue("name"), context);

                // The type attribute is required. A missing or non-numeric value makes parseInt
                // throw NumberFormatException and stops the parse.
                currentQuote.setSortGroup(Integer.parseInt(attrs.getValue("type")));
                String key = attrs.getValue("decimals");
                if (key != null) {
                    currentQuote.setSortIndex(Integer.parseInt(key));
                }
                String visible = attrs.getValue("visible");
                // visible is inverted into the active flag. true or a missing attribute gives an
                // inactive quote, which QuoteBook.addQuote files as visible; any other value gives
                // an active, hidden one.
                if (visible == null) {
                    currentQuote.setActive(false);
                } else {
                    currentQuote.setActive(!Boolean.parseBoolean(visible));
                }
                currentQuote.setDisplayName(attrs.getValue("ord"));
                String decimals = attrs.getValue("delay");
                if (decimals != null) {
                    currentQuote.setDecimals(Integer.parseInt(decimals));
                }
                currentQuote.setLegacyName(attrs.getValue("mktCode"));
                String fields = attrs.getValue("fields");
                // Passed on even when the attribute is absent and fields is null.
                currentQuote.parseAttributes(fields, settings);
            }

        });

        elem.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // The text body arrives after the start listener has set the attributes; it
                // completes the quote before the quote joins the current book.
                currentQuote.setSymbolAndExchange(body);
                currentGroup.addQuote(currentQuote);
            }

        });
        return elem;
    }

    private Element bindUpdate(RootElement root) {
        Element elem = root.getChild("update");

        elem.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attrs) {
                String lastUpdate = attrs.getValue("lastUpdate");
                if (lastUpdate != null) {
                    // Seconds become milliseconds, so 90 becomes 90000. A value of 0 is stored as
                    // -1, the value ConfigWriter leaves out.
                    config.setTimestamp(Long.parseLong(lastUpdate) * 1000L);
                    if (config.getTimestamp() == 0) {
                        config.setTimestamp(-1L);
                    }
                }
                // Without this attribute the metrics keep their existing version.
                if (attrs.getValue("noOfCfgQuotes") != null) {
                    config.setVersion(Integer.parseInt(attrs.getValue("noOfCfgQuotes")));
                }
            }

        });

        return elem;
    }

}
