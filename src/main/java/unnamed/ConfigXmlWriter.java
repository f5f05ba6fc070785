/*
 * Turns one Report into a single XML document string whose root element is config, using Android's
 * XmlSerializer writing into an in-memory StringWriter. toXml creates the serializer, stores it in
 * a field and then calls the private section writers in a fixed order; each writer appends its
 * elements inside the still-open config tag. The writers therefore only work while toXml is
 * running. Lists read from the report are flattened into delimited attribute or text values with
 * ";", "|" or ":" as separators. Every numeric field id goes through toFieldId before it is
 * written.
 */
package unnamed;

import android.util.Xml;

import com.veldefen.core.config.user.quotelist.FullQuotePageDTO;
import com.veldefen.core.config.user.quotelist.FullQuoteRowDTO;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the report from construction and a serializer that is replaced on every toXml call, so
 * each call starts from an empty StringWriter and fresh serializer state.
 */
public final class ConfigXmlWriter {

    /**
     * Source of every value written; each writer calls its getters again on each toXml call, and
     * nothing read from it is cached between calls.
     */
    private final Report config;
    /**
     * Null until toXml assigns it; the private writers use it without a check, so they rely on
     * toXml having set it up and opened the config tag first.
     */
    private XmlSerializer serializer;

    public ConfigXmlWriter(Report config, CodeMap codeMap) {
        this.config = config;
    }

    /**
     * Builds the whole document in one pass and returns it. Any exception from the serializer or
     * from a report getter propagates, and the partly written StringWriter is dropped with the
     * local variable.
     */
    public String toXml() throws IllegalArgumentException,
            IllegalStateException, IOException {
        // A new serializer per call keeps tags left open by an earlier call that failed from
        // leaking into this document.
        serializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        serializer.setOutput(stringWriter);
        // Writes the XML declaration naming UTF-8 and marking the document standalone; the result
        // is a Java String, so the encoding is only declared here, not applied.
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "config");
        // The root's version attribute is the report's scale value, turned into text with
        // String.valueOf.
        serializer.attribute("", "version", String.valueOf(config.getScale()));
        // The calls run in this exact order, which is also the order of the children of config in
        // the output.
        writeFieldsInfo();
        writeHiddenCols();
        writePostTradeMarkets();
        writeEstimates();
        writeWorkspaces();
        writeTabOrder();
        writeInstrSearch();
        writeFullQuotes();
        writeChart();
        writeAlerts();
        writeNews();
        writeCalendar();
        writePush();
        writeCopyrights();
        writeTimescale();
        writeAds();
        // endDocument closes any tags still open and flushes the serializer; the StringWriter is
        // only complete after this call.
        serializer.endTag("", "config");
        serializer.endDocument();

        return stringWriter.toString();
    }

    /**
     * Writes hiddenCols with one cols attribute holding the selected ids joined by ";", e.g. ids
     * 3, 7 and 12 give "3;7;12". The element is written even when there are no ids, and then cols
     * is "".
     */
    private void writeHiddenCols() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final StringBuilder builder = new StringBuilder();
        for (int id : config.getSelectedIds()) {
            // A separator goes before each id except the first; the length test works because
            // every appended id adds at least one character.
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(id);
        }
        serializer.startTag("", "hiddenCols");
        serializer.attribute("", "cols", builder.toString());
        serializer.endTag("", "hiddenCols");
    }

    /**
     * Writes postTradeMkts only when the property map is non-null and has entries; each entry
     * becomes "key|value" and entries are joined by ";". The order follows HashMap iteration, not
     * insertion, so {"A":"1","B":"2"} may come out as "A|1;B|2" or "B|2;A|1".
     */
    private void writePostTradeMarkets() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final StringBuilder builder = new StringBuilder();
        final HashMap<String, String> properties = config.getProperties();
        if (properties != null && !properties.isEmpty()) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                // String concatenation turns a null key or value into the text "null" rather than
                // failing.
                builder.append(entry.getKey() + "|" + entry.getValue() + ";");
            }
            // This removes the trailing ';'. It needs at least one entry, which the check above
            // ensures.
            builder.deleteCharAt(builder.length() - 1);
            // Opened only inside the non-empty branch, so an empty or null map writes nothing at
            // all for this section.
            serializer.startTag("", "postTradeMkts");
            serializer.attribute("", "code", builder.toString());
            serializer.endTag("", "postTradeMkts");
        }
    }

    /**
     * Writes estimates only when an estimates section exists: first a section element with one row
     * per estimate (name and fields), then an info element with one row per entry from
     * getEstimateRows.
     */
    private void writeEstimates() throws IllegalArgumentException,
            IllegalStateException, IOException {
        EstimatesSection section = config.getEstimateSection();
        if (section != null) {
            serializer.startTag("", "estimates");
            serializer.startTag("", "section");
            serializer.attribute("", "name", section.getName());

            // Rows are written in list order by index.
            final ArrayList<Estimate> rows = section.getEstimates();
            Estimate row;

            for (int i = 0; i < rows.size(); i++) {
                row = rows.get(i);
                serializer.startTag("", "row");
                serializer.attribute("", "name", row.getName());
                serializer.attribute("", "fields", row.getFields());
                serializer.endTag("", "row");
            }
            serializer.endTag("", "section");
            // Read only inside the non-null branch; getEstimateRows must return a non-null list
            // holder whenever the section is present, because its entries are read below without a
            // check.
            EntryList row1 = config.getEstimateRows();

            serializer.startTag("", "info");

            final ArrayList<KeyValue> props = row1.getEntries();

            KeyValue prop;
            for (int i = 0; i < props.size(); i++) {
                prop = props.get(i);
                serializer.startTag("", "row");
                // The key goes to names and the label to columns; symbol is added only when the
                // value is non-null, so a missing symbol leaves the attribute out rather than
                // writing "null".
                serializer.attribute("", "names", prop.getKey());
                serializer.attribute("", "columns", prop.getLabel());
                if (prop.getValue() != null) {
                    serializer.attribute("", "symbol", prop.getValue());
                }
                serializer.endTag("", "row");
            }

            serializer.endTag("", "info");
            serializer.endTag("", "estimates");
        }
    }

    /**
     * Writes fieldsinfo, which is always present: availablefields with one field per item,
     * visiblefields as pipe-joined ids, dateformatq with the date format text, and defaultChart
     * with its default children. The format settings must be non-null.
     */
    private void writeFieldsInfo() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final ViewSettings vs = config.getFormatSettings();

        serializer.startTag("", "fieldsinfo");
        serializer.startTag("", "availablefields");

        for (ItemDescriptor item : vs.getItems()) {
            serializer.startTag("", "field");
            // The id is mapped through toFieldId, so this and every other id written in the
            // document share one mapping.
            int id = toFieldId(item.getId());
            serializer.attribute("", "id", String.valueOf(id));
            serializer.attribute("", "name", item.getName());
            // Attribute names differ from the getters they read: trading comes from isSelected,
            // align from getHeight, color_update from getRank, defw from getWidth, decimals from
            // getOrder and suffix from getTag.
            serializer.attribute("", "trading", String.valueOf(item.isSelected()));
            serializer.attribute("", "align", String.valueOf(item.getHeight()));
            serializer.attribute("", "color_update", String.valueOf(item.getRank()));
            serializer.attribute("", "defw", String.valueOf(item.getWidth()));
            serializer.attribute("", "decimals", String.valueOf(item.getOrder()));
            serializer.attribute("", "suffix", item.getTag());
            serializer.endTag("", "field");
        }

        serializer.endTag("", "availablefields");
        serializer.startTag("", "visiblefields");

        // The visible ids become one text node, e.g. "5|9|14", built by joinVisibleFieldIds.
        serializer.text(joinVisibleFieldIds());
        serializer.endTag("", "visiblefields");

        serializer.startTag("", "dateformatq");
        serializer.text(config.getFormatSettings().getDateFormat());
        serializer.endTag("", "dateformatq");

        // defaultChart is always opened; its val attribute is added only when the default name is
        // non-null, so the element may carry only default children.
        final String defaultValue = vs.getNames().getName();
        serializer.startTag("", "defaultChart");
        if (defaultValue != null) {
            serializer.attribute("", "val", defaultValue);
        }

        // Each map entry with a non-null value becomes a default child with its integer key as
        // type; null values are skipped, and the child order follows the map's own iteration
        // order.
        final Map<Integer, String> typeValues = vs.getNames().getEntries();
        for (int i : typeValues.keySet()) {
            String value = typeValues.get(i);
            if (value == null) {
                continue;
            }
            serializer.startTag("", "default");
            serializer.attribute("", "type", String.valueOf(i));
            serializer.attribute("", "val", value);
            serializer.endTag("", "default");
        }

        serializer.endTag("", "defaultChart");
        serializer.endTag("", "fieldsinfo");
    }

    /**
     * Joins the format settings' id list with "|", adding the separator only when another id
     * follows, so there is no trailing pipe; ids 5 and 9 give "5|9", and an empty list gives "".
     */
    private String joinVisibleFieldIds() {
        StringBuilder builder = new StringBuilder();

        Iterator<Short> iterator = config.getFormatSettings().getIds().iterator();
        while (iterator.hasNext()) {
            builder.append(toFieldId(iterator.next()));
            if (iterator.hasNext()) {
                builder.append("|");
            }
        }

        return builder.toString();
    }

    /**
     * Writes workspaces with an optional default attribute and a marketsRefresh value, then one
     * wks element per group. Each wks carries many attributes, a visiblefields list and optional
     * search_dir, symbol and newsProvider children, in that order.
     */
    private void writeWorkspaces() throws IllegalArgumentException,
            IllegalStateException, IOException {
        QuoteConfigSet wg = config.getLayout();

        List<QuoteGroup> groups = wg.getGroups();
        String defaultGroup = wg.getId();
        serializer.startTag("", "workspaces");
        if (defaultGroup != null) {
            serializer.attribute("", "default", defaultGroup);
        }
        // The group set's ttl is always written as marketsRefresh, whatever its value.
        int refresh = wg.getTtl();
        serializer.attribute("", "marketsRefresh", String.valueOf(refresh));

        // Groups are written in list order; each wks element is closed before the next one starts.
        for (QuoteGroup ws : groups) {
            serializer.startTag("", "wks");

            // name is the group's id as text.
            serializer.attribute("", "name", String.valueOf(ws.getId()));

            // Only editable groups get the filter attributes and, further down, the newsProvider
            // children. getFilter must be non-null for every editable group, and isNews is always
            // "true" when it is written.
            if (ws.isEditable()) {
                serializer.attribute("", "isNews", String.valueOf(ws
                        .isEditable()));
                serializer.attribute("", "title", String.valueOf(ws.getFilter()
                        .getTitle()));
                // Mapping from the filter: maxResults comes from getPriority, fetchResults from
                // getMinValue, followURL from isEnabled and pageSources from getMaxValue.
                serializer.attribute("", "maxResults", String.valueOf(ws.getFilter()
                        .getPriority()));
                serializer.attribute("", "fetchResults", String.valueOf(ws
                        .getFilter().getMinValue()));
                serializer.attribute("", "followURL", String.valueOf(ws.getFilter()
                        .isEnabled()));
                serializer.attribute("", "pageSources", String.valueOf(ws.getFilter()
                        .getMaxValue()));
            }

            // These booleans are written on every wks as "true" or "false": trading from
            // isFromCache, readonly from isLocked and timedetail from isHidden.
            serializer.attribute("", "trading", String.valueOf(ws.isFromCache()));
            serializer.attribute("", "readonly", String.valueOf(ws.isLocked()));
            serializer.attribute("", "timedetail", String.valueOf(ws.isHidden()));
            if (ws.getAlias() != null) {
                serializer.attribute("", "dateformat", ws.getAlias());
            }
            serializer.attribute("", "login", String.valueOf(ws.isExpanded()));
            if (ws.getLabel() != null) {
                serializer.attribute("", "message", ws.getLabel());
            }
            if (ws.getCaption() != null) {
                serializer.attribute("", "alias", ws.getCaption());
            }

            // market comes from isSortable, visible from isEnabled and deletable from isPinned,
            // each always written.
            serializer.attribute("", "market", String.valueOf(ws.isSortable()));
            serializer.attribute("", "visible", String.valueOf(ws.isEnabled()));
            serializer
                    .attribute("", "deletable", String.valueOf(ws.isPinned()));
            if (ws.getGroup() != null) {
                serializer.attribute("", "parent", String.valueOf(ws.getGroup()));
            }
            if (ws.getSourceUrl() != null) {
                serializer.attribute("", "isoCode", String.valueOf(ws.getSourceUrl()));
            }

            serializer
                    .attribute("", "constituents", String.valueOf(ws.isDirty()));
            if (ws.getPrefix() != null) {
                serializer.attribute("", "symbol", String.valueOf(ws.getPrefix()));
            }
            // A position of -1 leaves w_lNo out; any other value, including 0, is written. The
            // same -1 rule applies to the limit written as type and to both time values below.
            if (ws.getPosition() != (-1)) {
                serializer.attribute("", "w_lNo", String.valueOf(ws.getPosition()));
            }
            if (ws.getSortKey() != null) {
                serializer
                        .attribute("", "w_lSuffix", String.valueOf(ws.getSortKey()));
            }
            if (ws.getLimit() != (-1)) {
                serializer.attribute("", "type", String.valueOf(ws.getLimit()));
            }
            if (ws.getTag() != null) {
                serializer.attribute("", "fields", String.valueOf(ws.getTag()));
            }
            serializer.attribute("", "searchable", String.valueOf(ws.isAutoUpdate()));
            // The -1 test runs on the stored value before it is divided by 1000, so only exactly
            // -1 leaves lastServerUpdate out.
            if (ws.getLastUpdateTime() != (-1)) {
                serializer.attribute("", "lastServerUpdate", String.valueOf(ws
                        .getLastUpdateTime() / 1000));
            }
            if (ws.getExpiryTime() != (-1)) {
                serializer.attribute("", "lastUpdate", String.valueOf(ws
                        .getExpiryTime() / 1000));
            }
            // dummy and hasFieldsEditedByUser are written only when true, so a reader must treat a
            // missing attribute as false.
            if (ws.isLoaded()) {
                serializer.attribute("", "dummy", String.valueOf(ws.isLoaded()));
            }
            if (ws.isUpdated()) {
                serializer.attribute("", "hasFieldsEditedByUser", String.valueOf(ws
                        .isUpdated()));
            }

            // Each workspace has its own visiblefields list built from its quotes table; the
            // separator is added only before another item, so three items with ids 1, 2 and 3 give
            // "1|2|3".
            serializer.startTag("", "visiblefields");
            StringBuilder sb = new StringBuilder();

            final ItemList<ItemDescriptor> visibleFields = ws.getQuotesTable();

            for (int idx = 0; idx < visibleFields.size(); idx++) {
                sb.append(toFieldId(visibleFields.get(idx).getId()));
                if (idx < (visibleFields.size() - 1)) {
                    sb.append("|");
                }
            }

            serializer.text(sb.toString());
            serializer.endTag("", "visiblefields");

            // A provider becomes a search_dir child through the same writer used by instr_search,
            // and a format becomes a symbol child.
            if (ws.getProvider() != null) {
                writeSearchDirectory(ws.getProvider());
            }
            if (ws.getFormat() != null) {
                writeSearchSymbol(ws.getFormat());
            }

            if (ws.isEditable()) {
                // Each alert item becomes a newsProvider child with the same attribute mapping as
                // the provider loop in writeNews; a change to one loop does not reach the other.
                for (QuoteAlert provider : ws.getFilter().getItems()) {
                    serializer.startTag("", "newsProvider");

                    serializer.attribute("", "maxResults", String.valueOf(provider
                            .getAlertId()));
                    serializer.attribute("", "login", String.valueOf(provider
                            .isTriggered()));
                    serializer.attribute("", "message", String.valueOf(provider
                            .getCondition()));
                    serializer.attribute("", "desc", String.valueOf(provider
                            .getMarket()));
                    serializer.attribute("", "name", String.valueOf(provider
                            .getValue()));
                    serializer.attribute("", "realtime", String.valueOf(provider
                            .isRepeat()));
                    serializer.attribute("", "visible", String.valueOf(provider
                            .isRecurring()));
                    serializer.attribute("", "rightAlign", String.valueOf(provider
                            .isSnoozed()));
                    serializer.attribute("", "countryCode", String
                            .valueOf(provider.getMessage()));
                    serializer.attribute("", "share", String.valueOf(provider
                            .isEnabled()));
                    serializer.attribute("", "countryDef", String.valueOf(provider
                            .isExpired()));
                    serializer.attribute("", "followURL", String.valueOf(provider
                            .isNotify()));
                    if (provider.getSound() != null) {
                        serializer.attribute("", "mkt", String.valueOf(provider
                                .getSound()));
                    }
                    if (provider.isPush()) {
                        serializer.attribute("", "autoGenerated", String
                                .valueOf(provider.isPush()));
                    }
                    if (provider.getEmail() != null) {
                        serializer.attribute("", "countriesDef", String
                                .valueOf(provider.getEmail()));
                    }
                    if (provider.isSms()) {
                        serializer.attribute("", "hideInNews", String
                                .valueOf(provider.isSms()));
                    }
                    if (provider.isPopup()) {
                        serializer.attribute("", "search", String.valueOf(provider
                                .isPopup()));
                    }
                    if (provider.isVibrate()) {
                        serializer.attribute("", "openBrowser", String
                                .valueOf(provider.isVibrate()));
                    }
                    if (provider.getNote() != null) {
                        serializer.attribute("", "lang", String.valueOf(provider
                                .getNote()));
                    }
                    if (provider.getExtra() != null) {
                        serializer.attribute("", "protocol", String.valueOf(provider
                                .getExtra()));
                    }
                    // The key is written as text only after every attribute, because XmlSerializer
                    // accepts attributes only directly after startTag and throws
                    // IllegalStateException once text has been written.
                    serializer.text(String.valueOf(provider.getKey()));
                    serializer.endTag("", "newsProvider");
                }
            }

            serializer.endTag("", "wks");
        }

        serializer.endTag("", "workspaces");
    }

    /**
     * Writes tabOrder with a tabs attribute built by StringUtils.joinWithPipe from the lookups'
     * default values, then one country element per lookup table with its name and its own joined
     * tabs.
     */
    private void writeTabOrder() throws IllegalArgumentException,
            IllegalStateException, IOException {
        serializer.startTag("", "tabOrder");
        serializer.attribute("", "tabs", StringUtils.joinWithPipe(config
                .getLookups().getDefaultValues()));
        final List<PipeRecord> countries = config.getLookups().getTables();
        for (PipeRecord country : countries) {
            serializer.startTag("", "country");
            serializer.attribute("", "name", country.getName());
            serializer.attribute("", "tabs", StringUtils.joinWithPipe(country
                    .getParts()));
            serializer.endTag("", "country");
        }
        serializer.endTag("", "tabOrder");
    }

    /**
     * Writes instr_search with count from the theme's limit and type from its offset, then one
     * search_dir child per filter in list order.
     */
    private void writeInstrSearch() throws IllegalArgumentException,
            IllegalStateException, IOException {
        serializer.startTag("", "instr_search");
        serializer.attribute("", "count", String.valueOf(config.getTheme().getLimit()));
        serializer.attribute("", "type", String.valueOf(config.getTheme().getOffset()));
        for (FilterItem sd : config.getTheme().getFilters()) {
            writeSearchDirectory(sd);
        }
        serializer.endTag("", "instr_search");
    }

    /**
     * Writes fullquotes as three nested levels: one fullquote per page group keyed by its page id,
     * one page per quote page with title and titleheight, and one row per row.
     */
    private void writeFullQuotes() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final List<QuotePageGroup> pageGroups = config.getSections();
        serializer.startTag("", "fullquotes");
        for (QuotePageGroup pageGroup : pageGroups) {
            serializer.startTag("", "fullquote");
            serializer.attribute("", "type", String.valueOf(pageGroup.getPageId()));

            for (FullQuotePageDTO fqp : pageGroup.getQuotePages()) {
                serializer.startTag("", "page");
                serializer.attribute("", "title", String.valueOf(fqp.getTitle()));
                serializer
                        .attribute("", "titleheight", String.valueOf(fqp.getTitleHeight()));

                for (FullQuoteRowDTO fullQuoteRow : fqp.getRows()) {
                    serializer.startTag("", "row");
                    // name is written only when present and padOnly only when true; isSeparator
                    // below is always written as "true" or "false".
                    if (fullQuoteRow.getName() != null) {
                        serializer.attribute("", "name", fullQuoteRow.getName());
                    }
                    if (fullQuoteRow.isPadOnly()) {
                        serializer.attribute("", "padOnly", String
                                .valueOf(fullQuoteRow.isPadOnly()));
                    }
                    if (fullQuoteRow.getColumns() != null) {
                        // Columns hold numeric strings that encodeFieldIds parses and maps the
                        // same way as the other field ids.
                        String columns = encodeFieldIds(fullQuoteRow.getColumns());
                        serializer.attribute("", "columns", columns);
                    }

                    final String[] names = fullQuoteRow.getNames();
                    if (names != null) {
                        // Each name is followed by "|" and the last character is then cut off, so
                        // {"Bid","Ask"} becomes "Bid|Ask|" and then "Bid|Ask". The array must hold
                        // at least one name: with none, s stays empty and substring(0, -1) throws
                        // StringIndexOutOfBoundsException.
                        String s = "";
                        for (int i = 0; i < names.length; i++) {
                            s += names[i] + "|";
                        }
                        s = s.substring(0, s.length() - 1);
                        serializer.attribute("", "names", s);
                    }

                    serializer.attribute("", "isSeparator", Boolean
                            .toString(fullQuoteRow.isSeparator()));

                    serializer.endTag("", "row");
                }
                serializer.endTag("", "page");
            }
            serializer.endTag("", "fullquote");
        }
        serializer.endTag("", "fullquotes");
    }

    /**
     * Parses each string as a short, maps it through toFieldId and joins the results with "|",
     * e.g. {"12","40"} gives "12|40". A non-numeric value, or one outside -32768 to 32767, throws
     * NumberFormatException, and an empty array makes the final substring throw.
     */
    private String encodeFieldIds(String[] fieldNames) {
        String s = "";
        for (int i = 0; i < fieldNames.length; i++) {
            s += toFieldId(Short.parseShort(fieldNames[i])) + "|";
        }
        return s.substring(0, s.length() - 1);
    }

    /**
     * Writes chart with chartheight from getLevel, chartwidth from getIndex, backgroundcolor from
     * getSubtitle, foregroundcolor from getLabel and dateformat from getTitle. A charts_denied
     * child is added only when the joined annotations give a non-empty string.
     */
    private void writeChart() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final ReportHeader ca = config.getHeader();
        serializer.startTag("", "chart");
        serializer.attribute("", "chartheight", String.valueOf(ca.getLevel()));
        serializer.attribute("", "chartwidth", String.valueOf(ca.getIndex()));
        serializer
                .attribute("", "backgroundcolor", ca.getSubtitle());
        serializer
                .attribute("", "foregroundcolor", ca.getLabel());
        serializer.attribute("", "dateformat", ca.getTitle());
        final String chartsDenied = joinMarketGroups(ca.getAnnotations());
        if (chartsDenied.length() > 0) {
            serializer.startTag("", "charts_denied");
            serializer.text(chartsDenied);
            serializer.endTag("", "charts_denied");
        }
        serializer.endTag("", "chart");
    }

    /**
     * Writes alerts_config with daysUntilExpire from getTypeId, daysForSearch from
     * getSelectedOption and dateFormat. Then, each only when it has content, come alerts_allowed
     * (joined market groups), alerts_fields (code:label pairs) and fields_type.
     */
    private void writeAlerts() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final AlertConfig ac = config.getBounds();
        serializer.startTag("", "alerts_config");
        serializer.attribute("", "daysUntilExpire", String.valueOf(ac
                .getTypeId()));
        serializer.attribute("", "daysForSearch", String.valueOf(ac
                .getSelectedOption()));
        serializer.attribute("", "dateFormat", String.valueOf(ac.getDateFormat()));
        final String allowedAlerts = joinMarketGroups(ac.getConditions());
        if (allowedAlerts.length() > 0) {
            serializer.startTag("", "alerts_allowed");
            serializer.text(allowedAlerts);
            serializer.endTag("", "alerts_allowed");
        }
        final String alertFields = joinAlertFields(ac.getOptions());
        if (alertFields.length() > 0) {
            serializer.startTag("", "alerts_fields");
            serializer.text(alertFields);
            serializer.endTag("", "alerts_fields");
        }

        // fields_type is written only when there is at least one group, so an empty group list
        // leaves no empty wrapper in the output.
        if (!ac.getGroups().isEmpty()) {
            serializer.startTag("", "fields_type");
            for (ValueList item : ac.getGroups()) {
                serializer.startTag("", "type");
                serializer.attribute("", "value", String.valueOf(item.getKey()));

                // Values are joined with ";" by adding a separator after each and cutting the last
                // one, so 4 and 7 give "4;7". A group with no values would make substring(0, -1)
                // throw.
                String fields = "";
                for (Integer id : item.getValues()) {
                    fields += id + ";";
                }
                fields = fields.substring(0, fields.length() - 1);
                serializer.text(fields);
                serializer.endTag("", "type");
            }
            serializer.endTag("", "fields_type");
        }
        serializer.endTag("", "alerts_config");
    }

    /**
     * Writes news, which is always present, so the options must be non-null. maxResults comes from
     * getWidth, fetchResults from getSize, followURL from isVisible, pageSources from getPadding
     * and groupProvider from getText, followed by one newsProvider per item.
     */
    private void writeNews() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final ListConfig cf = config.getOptions();
        serializer.startTag("", "news");
        serializer.attribute("", "maxResults", String.valueOf(cf.getWidth()));
        serializer
                .attribute("", "fetchResults", String.valueOf(cf.getSize()));
        serializer.attribute("", "followURL", String.valueOf(cf.isVisible()));
        serializer
                .attribute("", "pageSources", String.valueOf(cf.getPadding()));
        serializer.attribute("", "groupProvider", String.valueOf(cf.getText()));

        for (QuoteAlert provider : cf.getItems()) {
            serializer.startTag("", "newsProvider");

            serializer.attribute("", "maxResults", String.valueOf(provider
                    .getAlertId()));
            serializer.attribute("", "login", String.valueOf(provider
                    .isTriggered()));
            serializer.attribute("", "message", String.valueOf(provider
                    .getCondition()));
            serializer.attribute("", "desc", String.valueOf(provider.getMarket()));
            serializer.attribute("", "name", String.valueOf(provider.getValue()));
            serializer.attribute("", "realtime", String.valueOf(provider
                    .isRepeat()));
            serializer.attribute("", "visible", String.valueOf(provider
                    .isRecurring()));
            serializer.attribute("", "rightAlign", String.valueOf(provider
                    .isSnoozed()));
            serializer.attribute("", "countryCode", String.valueOf(provider
                    .getMessage()));
            serializer
                    .attribute("", "share", String.valueOf(provider.isEnabled()));
            serializer.attribute("", "countryDef", String.valueOf(provider
                    .isExpired()));
            serializer.attribute("", "followURL", String.valueOf(provider
                    .isNotify()));
            // Optional attributes follow the workspace provider rules: text attributes only when
            // non-null, flags only when true.
            if (provider.getSound() != null) {
                serializer.attribute("", "mkt", String.valueOf(provider
                        .getSound()));
            }
            if (provider.isPush()) {
                serializer.attribute("", "autoGenerated", String.valueOf(provider
                        .isPush()));
            }
            if (provider.getEmail() != null) {
                serializer.attribute("", "countriesDef", String.valueOf(provider
                        .getEmail()));
            }
            if (provider.isSms()) {
                serializer.attribute("", "hideInNews", String.valueOf(provider
                        .isSms()));
            }
            if (provider.isPopup()) {
                serializer.attribute("", "search", String.valueOf(provider
                        .isPopup()));
            }
            if (provider.isVibrate()) {
                serializer.attribute("", "openBrowser", String.valueOf(provider
                        .isVibrate()));
            }
            if (provider.getNote() != null) {
                serializer.attribute("", "lang", String.valueOf(provider.getNote()));
            }
            if (provider.getExtra() != null) {
                serializer.attribute("", "protocol", String.valueOf(provider
                        .getExtra()));
            }
            // The provider key is the element's text and has to come after the attributes, for the
            // same serializer ordering rule as in writeWorkspaces.
            serializer.text(String.valueOf(provider.getKey()));
            serializer.endTag("", "newsProvider");
        }

        serializer.endTag("", "news");
    }

    /**
     * Writes calendar only when the calendar config exists and has a source; name is written
     * without its own null check.
     */
    private void writeCalendar() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final CalendarConfig cc = config.getLegend();
        if (cc != null && (cc.getSource() != null)) {
            serializer.startTag("", "calendar");
            serializer.attribute("", "name", cc.getName());
            serializer.attribute("", "source", cc.getSource());
            serializer.endTag("", "calendar");
        }
    }

    /**
     * Writes push, always present even with no entries, then one notification per style entry with
     * id, name, source and provider; default comes from isDefaultEnabled and configure from
     * isVisible.
     */
    private void writePush() throws IllegalArgumentException,
            IllegalStateException, IOException {
        serializer.startTag("", "push");
        final List<MarketItem> chartStyles = config.getStyles()
                .getEntries();
        for (MarketItem item : chartStyles) {
            serializer.startTag("", "notification");

            serializer.attribute("", "id", String.valueOf(item.getId()));
            serializer.attribute("", "name", item.getName());
            serializer
                    .attribute("", "source", item.getSource());
            serializer.attribute("", "provider", item
                    .getProvider());
            serializer.attribute("", "default", String.valueOf(item
                    .isDefaultEnabled()));
            serializer.attribute("", "configure", String.valueOf(item
                    .isVisible()));

            serializer.endTag("", "notification");
        }
        serializer.endTag("", "push");
    }

    private void writeCopyrights() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final List<LabeledValue> items = config.getSeries();
        if (items != null && items.size() > 0) {
            serializer.startTag("", "copyrights");
            for (LabeledValue item : items) {
                // The cast below needs this instanceof test; the label becomes provider and the
                // value becomes text.
                if (!(item instanceof SimpleLabeledValue)) {
                    continue;
                }
                serializer.startTag("", "copyright");
                serializer.attribute("", "provider", ((SimpleLabeledValue) item).getLabel());
                serializer.attribute("", "text", ((SimpleLabeledValue) item).getValue());
                serializer.endTag("", "copyright");

            }
            serializer.endTag("", "copyrights");
        }
    }

    /**
     * Writes timescale only when at least one of all or default is present, and then only the
     * present ones, so the element never appears with neither attribute.
     */
    private void writeTimescale() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final Timescale v = config.getGrid();
        if (v != null && (v.getAll() != null || v.getDefaultValue() != null)) {
            serializer.startTag("", "timescale");
            if (v.getAll() != null) {
                serializer.attribute("", "all", v.getAll());
            }
            if (v.getDefaultValue() != null) {
                serializer.attribute("", "default", v.getDefaultValue());
            }
            serializer.endTag("", "timescale");
        }
    }

    /**
     * Writes ads only when page data exists: duration from getIndex, show from getTotal, then one
     * ad per page whose url is the page's base URL as text.
     */
    private void writeAds() throws IllegalArgumentException,
            IllegalStateException, IOException {
        final PageGroup pg = config.getLabels();

        if (pg != null) {
            serializer.startTag("", "ads");
            serializer.attribute("", "duration", String.valueOf(pg.getIndex()));
            serializer.attribute("", "show", String.valueOf(pg.getTotal()));

            final List<AdImageBundle> pages = pg.getPages();

            for (AdImageBundle adi : pages) {
                serializer.startTag("", "ad");
                serializer.attribute("", "url", String.valueOf(adi.getBaseUrl()));
                serializer.endTag("", "ad");
            }

            serializer.endTag("", "ads");
        }
    }

    /**
     * Writes one search_dir with key from the category, name, an optional mkt list, bestOnly from
     * isMultiSelect and an optional type; both workspace providers and instr_search filters use
     * it.
     */
    private void writeSearchDirectory(FilterItem val)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "search_dir");
        serializer.attribute("", "key", val.getCategory());
        serializer.attribute("", "name", val.getName());
        if (val.getValues() != null && !val.getValues().isEmpty()) {
            // Runs only for a non-null, non-empty list, so cutting the last character always
            // removes a trailing ";", e.g. ["X","Y"] gives "X;Y".
            String markets = "";
            for (String mkt : val.getValues()) {
                markets += mkt + ";";
            }
            serializer.attribute("", "mkt", markets.substring(0, markets
                    .length() - 1));
        }
        serializer.attribute("", "bestOnly", String.valueOf(val.isMultiSelect()));
        // A position of -1 leaves type out; any other value is written.
        if (val.getPosition() != (-1)) {
            serializer.attribute("", "type", String.valueOf(val.getPosition()));
        }
        serializer.endTag("", "search_dir");
    }

    /**
     * Writes a single symbol element whose searchSymbol attribute is the token's text.
     */
    private void writeSearchSymbol(TextToken item)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "symbol");
        serializer.attribute("", "searchSymbol", item.getText());
        serializer.endTag("", "symbol");
    }

    /**
     * An annotation with no children adds its value; one with children adds each child followed by
     * "|" and then its value. Entries end in ";" and the final ";" is cut. Example: A with value
     * v1 and no children, then B with children m1 and m2 and value v2, gives "v1;m1|m2|v2". An
     * empty collection gives "", which the callers use to skip the element.
     */
    private static String joinMarketGroups(Collection<Annotation> specs) {
        String result = "";
        Iterator<Annotation> iterator = specs.iterator();

        while (iterator.hasNext()) {
            Annotation annotation = iterator.next();

            // getChildren must be non-null for every annotation, since isEmpty is called on it
            // directly.
            if (annotation.getChildren().isEmpty()) {
                result += annotation.getValue() + ";";
            } else {
                final Collection<String> markets = annotation.getChildren();
                Iterator<String> iterator2 = markets.iterator();

                while (iterator2.hasNext()) {
                    String str = iterator2.next();
                    result += str + "|";
                }

                result = result + annotation.getValue() + ";";
            }
        }

        // The length check keeps an empty collection from calling substring(0, -1).
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Joins each item as "code:label" with ";" between items, e.g. code 3 with label Last and code
     * 5 with label Bid give "3:Last;5:Bid"; an empty collection gives "".
     */
    private static String joinAlertFields(
            Collection<LabeledCode> alertPropertyList) {
        String result = "";
        Iterator<LabeledCode> iterator = alertPropertyList.iterator();

        while (iterator.hasNext()) {
            LabeledCode alertProperty = iterator.next();
            result += alertProperty.getCode() + ":" + alertProperty.getLabel()
                    + ";";
        }

        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Returns the short widened to int, so results stay within -32768 to 32767. Every field id in
     * fieldsinfo, workspaces and fullquotes goes through here, so a change to this mapping changes
     * all of them together.
     */
    private int toFieldId(short id) {
        return id;
    }
}
