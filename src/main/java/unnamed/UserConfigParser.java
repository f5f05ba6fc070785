/*
 * Reads the user configuration XML into a Report, and writes a Report back out through toXml.
 * parse first builds a tree of Android SAX Element objects, one for each recognised path under
 * config, and attaches start or end-text listeners to them. Xml.parse then fires those listeners
 * as elements open and close, and applyVisibleFields completes the Report once the whole stream
 * has been read. A parent's start listener creates an object and keeps it in a field, and its
 * children's listeners attach their results to that object. toXml is static and uses none of the
 * parser's state.
 */
package unnamed;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.veldefen.core.config.user.quotelist.FullQuotePageDTO;
import com.veldefen.core.config.user.quotelist.FullQuoteRowDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a Report from the config XML through Android SAX listeners. The mutable fields below hold
 * the element most recently opened at each level. Child and end-text listeners work on whatever
 * their enclosing start listener created last. One instance handles one document: config and the
 * per-workspace map are created once, in the constructor, so a second parse call adds to the same
 * Report.
 */
public final class UserConfigParser
{
    /**
     * Passed to every QuoteSymbol built from a quote element; the parser itself never calls it.
     */
    private final QuoteSource resolver;
    /**
     * Its base code is dropped from field ids in parseField and in applyVisibleFields. It is also
     * handed to QuoteSymbol.parseAttributes and QuoteGroup.inflateQuotes.
     */
    private final CodeMap settings;
    /**
     * Second lookup for a field id. parseField takes an item's asset type, connect id and name
     * from it, and applyVisibleFields falls back to it when availablefields did not declare the
     * id.
     */
    private final ItemRegistry fieldCatalog;
    /**
     * The one Report that every listener writes into and that parse returns.
     */
    private final Report config;
    /**
     * One list of field ids per wks element, keyed by the id the layout returned for that group.
     * Hashtable accepts no null keys or values; the keys come from an int and the lists are always
     * created, so neither is null.
     */
    private final Map<Integer, List<Short>> visibleFieldsByWorkspace;
    /**
     * Picks the list that the workspace visiblefields end listener appends to.
     */
    private int currentWorkspaceId;
    /**
     * The group made by the latest wks start. The quote end, symbol, search_dir and workspace
     * newsProvider listeners all write into it.
     */
    private QuoteGroup workspace;
    /**
     * Made at each newsProvider start and given its key by the matching end listener.
     */
    private QuoteAlert newsProvider;
    /**
     * The section made by the latest fullquote start; each page is added to it.
     */
    private QuotePageGroup fullQuote;
    /**
     * Built and filled within a single row start listener.
     */
    private FullQuoteRowDTO fullQuoteRow;
    /**
     * Built at quote start from the attributes and added to the workspace only when its text ends.
     */
    private QuoteSymbol quote;
    /**
     * The page made by the latest page start; full-quote rows are added to it.
     */
    private FullQuotePageDTO fullQuotePage;
    /**
     * The ValueList made by the latest type start; its end listener adds the integers from the
     * body.
     */
    private ValueList typeConfig;
    /**
     * Estimate rows are appended here.
     */
    private EstimatesSection section;
    /**
     * Info rows are appended here.
     */
    private EntryList infoSection;

    /**
     * Only stores the collaborators and creates the empty result containers. No listener exists
     * until parse builds the element tree.
     */
    public UserConfigParser(final QuoteSource resolver, final CodeMap settings, final ItemRegistry fieldCatalog) {
        this.resolver = resolver;
        this.settings = settings;
        this.fieldCatalog = fieldCatalog;
        // Created here and not in parse, so the returned Report is the same object on each call.
        this.config = new Report();
        // Filled by the wks start listener and read only by applyVisibleFields.
        this.visibleFieldsByWorkspace = new Hashtable<Integer, List<Short>>();
        // Stays -1 until the first wks element starts.
        this.currentWorkspaceId = -1;
    }

    /**
     * The listeners fill the Report while Xml.parse reads the stream. Per-workspace visible fields
     * are applied afterwards because they need the complete field list and layout.
     */
    public Report parse(final InputStream inStream, final boolean isStrict) throws IOException, SAXException {
        // Each call builds a new element tree, but every listener in it writes into the same
        // config and map fields.
        final RootElement root = this.buildRootElement(isStrict);
        // The stream is decoded as UTF-8. Every listener runs on the calling thread inside this
        // call, so by the time it returns the Report holds all element data.
        Xml.parse(inStream, Xml.Encoding.UTF_8, root.getContentHandler());
        // With no wks element the map is empty, and this step changes nothing.
        this.applyVisibleFields();
        // Returned by reference, so the caller holds the same object the listeners filled.
        return this.config;
    }

    /**
     * Runs only after the whole document is read, so every workspace and the global field list
     * exist. A workspace with its own non-empty visiblefields gets those ids in listed order. One
     * with an empty list gets the global ids instead. Ids equal to the base code are dropped. Each
     * id is looked up first among the fields declared in availablefields, then in the catalog. Ids
     * known to neither are skipped.
     */
    private void applyVisibleFields() {
        // Made by the fieldsinfo start listener; both branches below read it.
        final ViewSettings formatSettings = config.getFormatSettings();
        // Hashtable does not iterate in insertion order. Each entry, however, writes only to its
        // own group, so the order in which workspaces are handled does not change the result.
        for (final Map.Entry<Integer, List<Short>> entry : visibleFieldsByWorkspace.entrySet()) {
            // The key is the value addGroup returned in the wks listener.
            final QuoteGroup group = config.getLayout().getGroups().get(entry.getKey());
            final List<Short> fields = entry.getValue();
            // An explicit list gives the workspace exactly those ids, in the order the XML lists
            // them.
            if (fields.size() > 0) {
                for (int i = 0; i < fields.size(); ++i) {
                    final short fieldId = fields.get(i);
                    if (fieldId != settings.getBaseCode()) {
                        // Declared fields come first, so a field's custom name and its align and
                        // defw values from availablefields win over the catalog's defaults.
                        ItemDescriptor item = formatSettings.getItem(fieldId);
                        if (item == null) {
                            item = fieldCatalog.getItem(fieldId);
                        }
                        if (item != null) {
                            // An id that appears twice in the list is passed to addQuote twice.
                            group.addQuote(item);
                        }
                    }
                }
            }
            else {
                // no visible fields listed for this workspace: take the global ones
                group.inflateQuotes(formatSettings.getIds(), formatSettings, settings);
            }
        }
    }

    /**
     * Only the parent of each element has to be fetched before its children. The document, not
     * this call sequence, decides the order in which listeners fire. Several listeners read
     * objects made by other elements: format settings from fieldsinfo, options from news, and the
     * layout from workspaces. The document must open those elements first.
     */
    private RootElement buildRootElement(final boolean isStrict) {
        // Listeners are registered only on the paths built below. Elements at other paths, and
        // attributes no listener reads, have no effect on the Report.
        final RootElement root = new RootElement("config");
        root.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // The version attribute is required and must parse as a float. A missing or
                // malformed value ends the parse with an exception.
                final String version = attributes.getValue("version");
                // For example, version="2.5" is stored through setScale as 2.5f.
                config.setScale(Float.parseFloat(version));
            }
        });
        // fieldsinfo and its children: availablefields/field, visiblefields, dateformatq, and
        // defaultChart with its default entries.
        final Element fieldsInfo = this.parseFieldsInfo(root);
        final Element availableFields = this.getAvailableFields(fieldsInfo);
        this.parseField(availableFields);
        this.parseVisibleFields(fieldsInfo);
        this.parseDateFormat(fieldsInfo);
        final Element chartConfig = this.parseDefaultChart(fieldsInfo);
        this.parseDefault(chartConfig);
        // hiddenCols and postTradeMkts are leaf elements directly under config.
        this.parseHiddenColumns(root);
        this.parsePostTradeMarkets(root);
        // estimates has no listener of its own. Its section/row and info/row children are separate
        // Element paths, so their two row listeners do not clash.
        final Element estimates = this.getEstimates(root);
        final Element estimatesSection = this.parseSection(estimates);
        this.parseSectionRow(estimatesSection);
        final Element info = this.parseInfo(estimates);
        this.parseInfoRow(info);
        // workspaces/wks and the five children of wks. Their visiblefields, search_dir and
        // newsProvider paths differ from the same-named elements under fieldsinfo, instr_search
        // and news, so each path gets its own listener.
        final Element workspaces = this.parseWorkspaces(root);
        final Element workspace = this.parseWorkspace(workspaces);
        this.parseQuote(workspace);
        this.parseWorkspaceVisibleFields(workspace);
        this.parseSearchDir(workspace);
        this.parseSymbol(workspace);
        this.parseNewsProvider(workspace);
        // fullquotes/fullquote/page/row is a four-level chain; each level attaches to the object
        // its parent made last.
        final Element fullQuotes = this.parseFullQuotes(root);
        final Element fullQuote = this.parseFullQuote(fullQuotes);
        final Element page = this.parsePage(fullQuote);
        this.parseFullQuoteRow(page);
        // tabOrder with its country entries.
        final Element tabOrder = this.parseTabOrder(root);
        this.parseCountry(tabOrder);
        // chart with charts_denied.
        final Element chart = this.parseChart(root);
        this.parseChartsDenied(chart);
        // alerts_config with alerts_allowed, alerts_fields and fields_type/type; all of them write
        // into the AlertConfig that alerts_config creates.
        final Element alertsConfig = this.parseAlertsConfig(root);
        this.parseAlertsAllowed(alertsConfig);
        this.parseAlertsFields(alertsConfig);
        final Element fieldsType = this.getFieldsType(alertsConfig);
        this.parseType(fieldsType);
        // news with its top-level newsProvider entries.
        final Element news = this.parseNews(root);
        this.parseSecondaryNewsProvider(news);
        this.parseCalendar(root);
        final Element push = this.parsePush(root);
        this.parseNotification(push);
        final Element copyrights = this.parseCopyrights(root);
        this.parseCopyright(copyrights);
        this.parseTimescale(root);
        final Element ads = this.parseAds(root);
        this.parseAd(ads);
        // instr_search/search_dir uses the same attribute reader as the search_dir inside wks.
        final Element instrSearch = this.parseInstrSearch(root);
        this.parseSearchDirConfig(instrSearch);
        // parse passes this root's content handler to Xml.parse.
        return root;
    }

    /**
     * Registered on estimates/section/row.
     */
    private Element parseSectionRow(final Element section) {
        final Element row = section.getChild("row");
        row.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String estimate = attributes.getValue("name");
                final String ind = attributes.getValue("fields");
                // name and fields are passed through unchanged, null when absent.
                final Estimate estimate2 = new Estimate(estimate, ind);
                // Appended to the section opened by the latest section element, so row must be
                // nested in it.
                UserConfigParser.this.section.addEstimate(estimate2);
            }
        });
        return row;
    }

    private Element parseInfoRow(final Element section) {
        final Element row = section.getChild("row");
        row.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String names = attributes.getValue("names");
                final String columns = attributes.getValue("columns");
                final String symbol = attributes.getValue("symbol");
                final KeyValue entry = new KeyValue();
                // columns goes into the label and names into the key, crosswise to the attribute
                // names.
                entry.setLabel(columns);
                entry.setKey(names);
                // The value is set only when symbol is present.
                if (symbol != null) {
                    entry.setValue(symbol);
                }
                // Appended to the list made by the latest info element.
                infoSection.addEntry(entry);
            }
        });
        return row;
    }

    /**
     * Registered on config/fieldsinfo.
     */
    private Element parseFieldsInfo(final RootElement parent) {
        final Element fieldsInfo = parent.getChild("fieldsinfo");
        fieldsInfo.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // Each fieldsinfo start replaces the report's format settings, so fields and ids
                // from an earlier fieldsinfo no longer reach the Report.
                final ViewSettings formatSettings = new ViewSettings();
                config.setFormatSettings(formatSettings);
                // align becomes first row, color_update last row, defw row count and decimals
                // column count. parseField later reads back first row and row count as defaults
                // for each field. Any value that is not an integer throws NumberFormatException.
                final String datagrid_lastrow = attributes.getValue("align");
                if (datagrid_lastrow != null) {
                    formatSettings.setFirstRow(Integer.parseInt(datagrid_lastrow));
                }
                final String datagrid_colors = attributes.getValue("color_update");
                if (datagrid_colors != null) {
                    formatSettings.setLastRow(Integer.parseInt(datagrid_colors));
                }
                final String defw = attributes.getValue("defw");
                if (defw != null) {
                    formatSettings.setRowCount(Integer.parseInt(defw));
                }
                final String decimals = attributes.getValue("decimals");
                if (decimals != null) {
                    formatSettings.setColumnCount(Integer.parseInt(decimals));
                }
            }
        });
        return fieldsInfo;
    }

    /**
     * Registered on config/hiddenCols.
     */
    private Element parseHiddenColumns(final RootElement parent) {
        final Element cols = parent.getChild("hiddenCols");
        cols.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // cols is required: a StringTokenizer built on null throws NullPointerException.
                final String colsConfig = attributes.getValue("cols");
                // The cols attribute holds ids separated by ';'; "3;7" adds 3 and 7, and empty
                // tokens are skipped.
                final StringTokenizer st = new StringTokenizer(colsConfig, ";");
                while (st.hasMoreTokens()) {
                    final String element = st.nextToken();
                    final int id = Integer.parseInt(element);
                    // Duplicate ids are passed to addSelectedId each time they appear.
                    config.addSelectedId(id);
                }
            }
        });
        return cols;
    }

    private Element parsePostTradeMarkets(final RootElement root) {
        final Element postTrade = root.getChild("postTradeMkts");
        postTrade.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String postTradeMkts = attributes.getValue("code");
                // Each postTradeMkts element builds a new map and replaces the one before it.
                final HashMap<String, String> postTradeMarkets = new HashMap<String, String>();
                // Entries are separated by ';', each in the form "key|value". For example,
                // "A|B;C|D" maps A to B and C to D. Every entry needs a '|'. A repeated key keeps
                // its last value.
                final StringTokenizer st = new StringTokenizer(postTradeMkts, ";");
                while (st.hasMoreTokens()) {
                    final String element = st.nextToken();
                    final String[] items = element.split("\\|");
                    // Parts after the second are ignored; "A|B|C" maps A to B.
                    postTradeMarkets.put(items[0], items[1]);
                }
                config.setProperties(postTradeMarkets);
            }
        });
        return postTrade;
    }

    /**
     * A path step only; estimates itself carries no data.
     */
    private Element getEstimates(final RootElement root) {
        return root.getChild("estimates");
    }

    private Element parseSection(final Element estimates) {
        final Element section = estimates.getChild("section");
        section.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // A missing name reaches EstimatesSection as null.
                final String name = attributes.getValue("name");
                // Each section element replaces both the current section and the report's estimate
                // section.
                UserConfigParser.this.section = new EstimatesSection(name);
                config.setEstimateSection(UserConfigParser.this.section);
            }
        });
        return section;
    }

    private Element parseInfo(final Element estimates) {
        final Element info = estimates.getChild("info");
        info.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // Each info element replaces the report's estimate rows with a new empty list.
                infoSection = new EntryList();
                config.setEstimateRows(infoSection);
            }
        });
        return info;
    }

    /**
     * A path step only; availablefields has no attributes or text that are read.
     */
    private Element getAvailableFields(final Element fieldsInfo) {
        return fieldsInfo.getChild("availablefields");
    }

    private Element parseField(final Element availableFields) {
        final Element field = availableFields.getChild("field");
        field.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String fieldIdAttr = attributes.getValue("id");
                // id is required and must fit in a short. A missing or non-numeric id throws
                // NumberFormatException.
                final short fieldId = Short.parseShort(fieldIdAttr);
                // The base code is never stored as a field; applyVisibleFields skips it as well.
                if (fieldId == settings.getBaseCode()) {
                    return;
                }
                final String customName = attributes.getValue("name");
                // Boxed so that an id unknown to the catalog can keep a null asset type.
                Byte assetType = null;
                int connectFieldId = -1;
                final ItemDescriptor item = fieldCatalog.getItem(fieldId);
                if (item != null) {
                    assetType = item.getCode();
                    connectFieldId = item.getPosition();
                }
                else {
                    // An id unknown to the catalog becomes its own connect id, and its asset type
                    // stays null.
                    connectFieldId = fieldId;
                }
                // Name precedence is the name attribute, then the catalog name, otherwise null.
                final String fieldName = (customName != null) ? customName : ((item != null) ? item.getName() : null);
                // The item is added to the settings before its optional attributes are applied;
                // since it is the same object, the setters below still show in the stored item.
                final ItemDescriptor quote = new ItemDescriptor(fieldId, connectFieldId, fieldName, assetType);
                // getFormatSettings() exists here only because availablefields sits inside
                // fieldsinfo, whose start listener creates it.
                config.getFormatSettings().addItem(quote);
                final String trading = attributes.getValue("trading");
                if (trading != null) {
                    // trading sets the selected flag; when absent, the item keeps its own default.
                    quote.setSelected(Boolean.parseBoolean(trading));
                }
                final String datagrid_lastrow = attributes.getValue("align");
                if (datagrid_lastrow != null) {
                    // For example, with fieldsinfo align="2" and no align on the field, the height
                    // becomes 2.
                    quote.setHeight(Integer.parseInt(datagrid_lastrow));
                }
                else {
                    // Without its own align, the field takes getFirstRow() from the format
                    // settings.
                    quote.setHeight(config.getFormatSettings().getFirstRow());
                }
                final String datagrid_colors = attributes.getValue("color_update");
                if (datagrid_colors != null) {
                    // color_update and decimals have no fallback, unlike align and defw. When
                    // absent, the item keeps its own rank and order.
                    quote.setRank(Integer.parseInt(datagrid_colors));
                }
                final String defw = attributes.getValue("defw");
                if (defw != null) {
                    quote.setWidth(Integer.parseInt(defw));
                }
                else {
                    // Without its own defw, the field takes the defw given on fieldsinfo, stored
                    // there through setRowCount.
                    quote.setWidth(config.getFormatSettings().getRowCount());
                }
                final String decimals = attributes.getValue("decimals");
                if (decimals != null) {
                    quote.setOrder(Integer.parseInt(decimals));
                }
                final String suffix = attributes.getValue("suffix");
                if (suffix != null) {
                    // suffix is stored as the item's tag.
                    quote.setTag(suffix);
                }
            }
        });
        return field;
    }

    /**
     * Registered on fieldsinfo/visiblefields; the ids become the global list used by workspaces
     * that list none of their own.
     */
    private Element parseVisibleFields(final Element fieldsInfo) {
        final Element visibleFieldsInfo = fieldsInfo.getChild("visiblefields");
        visibleFieldsInfo.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                final StringTokenizer st = new StringTokenizer(body, "|");
                // Fetched once the element's text is complete, so it is the settings made by the
                // enclosing fieldsinfo.
                final ViewSettings formatSettings = config.getFormatSettings();
                while (st.hasMoreTokens()) {
                    final String visibleFieldIdAttr = st.nextToken();
                    // Ids are separated by '|'. For example, "1|5|12" adds 1, 5 and 12.
                    // StringTokenizer skips empty tokens, so "1||5" adds only 1 and 5. Each id
                    // must fit in a short, or NumberFormatException is thrown.
                    final short visibleFieldId = Short.parseShort(visibleFieldIdAttr);
                    // Base-code ids are not filtered here.
                    formatSettings.addId(visibleFieldId);
                }
            }
        });
        return visibleFieldsInfo;
    }

    /**
     * Registered on fieldsinfo/dateformatq.
     */
    private Element parseDateFormat(final Element fieldsInfo) {
        final Element dateStart = fieldsInfo.getChild("dateformatq");
        dateStart.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                // Blank text leaves the date format that ViewSettings already holds.
                if (!StringUtils.isBlank(body)) {
                    // Workspaces without their own dateformat take this value in the wks listener.
                    config.getFormatSettings().setDateFormat(body);
                }
            }
        });
        return dateStart;
    }

    /**
     * Registered on fieldsinfo/defaultChart.
     */
    private Element parseDefaultChart(final Element fieldsInfo) {
        final Element chart = fieldsInfo.getChild("defaultChart");
        chart.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String names = attributes.getValue("val");
                // val may be absent and is passed as null. Each defaultChart replaces the table
                // that its default children fill.
                final NameTable nameTable = new NameTable(names);
                config.getFormatSettings().setNames(nameTable);
            }
        });
        return chart;
    }

    /**
     * Registered on defaultChart/default, below fieldsinfo.
     */
    private Element parseDefault(final Element fieldsInfo) {
        final Element visibleFieldsInfo = fieldsInfo.getChild("default");
        visibleFieldsInfo.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String label = attributes.getValue("val");
                final String types = attributes.getValue("type");
                // type lists integer keys separated by ';', and each key maps to the same label.
                // For example, type "1;4" with val "X" stores X under 1 and under 4. type is
                // required. The table written to comes from the enclosing defaultChart element.
                final String[] tokens = types.split(";");
                final NameTable nameTable = config.getFormatSettings().getNames();
                for (final String token : tokens) {
                    // Each token must be an integer; type="" splits into one empty token and
                    // throws NumberFormatException.
                    nameTable.putEntry(Integer.parseInt(token), label);
                }
            }
        });
        return visibleFieldsInfo;
    }

    /**
     * Registered on config/workspaces.
     */
    private Element parseWorkspaces(final RootElement root) {
        final Element workspaces = root.getChild("workspaces");
        workspaces.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String refresh = attributes.getValue("marketsRefresh");
                Integer refreshTime = null;
                // An absent marketsRefresh leaves the refresh time null rather than 0.
                if (refresh != null) {
                    refreshTime = Integer.parseInt(refresh);
                }
                // The new layout replaces any earlier one, and the wks groups that follow are
                // added to it.
                final QuoteConfigSet grouping = new QuoteConfigSet(attributes.getValue("default"), refreshTime);
                config.setLayout(grouping);
            }
        });
        return workspaces;
    }

    /**
     * Registered on workspaces/wks.
     */
    private Element parseWorkspace(final Element workspaces) {
        final Element workspaceElement = workspaces.getChild("wks");
        workspaceElement.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // A missing name reaches QuoteGroup as null.
                workspace = new QuoteGroup(attributes.getValue("name"));
                // The id returned by addEntry keys the visible-fields map. applyVisibleFields
                // later passes that id to getEntries().get(), so it must be this group's position
                // in the layout's entry list. The workspace visiblefields listener appends to the
                // empty list put here.
                currentWorkspaceId = config.getLayout().addGroup(workspace);
                // Every workspace gets a list, even one with no visiblefields child. Such a
                // workspace keeps an empty list, which applyVisibleFields treats as "use the
                // global ids".
                visibleFieldsByWorkspace.put(currentWorkspaceId, new ArrayList<Short>());
                final String isNews = attributes.getValue("isNews");
                // An absent isNews reads as false, so the workspace has no filter.
                workspace.setEditable(Boolean.parseBoolean(isNews));
                // Only workspaces with isNews="true" get a filter. The workspace newsProvider end
                // listener adds to that filter, so it relies on this branch having run.
                if (workspace.isEditable()) {
                    // The filter is keyed by the new group's id.
                    final ItemSection filterConfig = new ItemSection(workspace.getId());
                    workspace.setFilter(filterConfig);
                    final String datagrid_lastrow = attributes.getValue("fetchResults");
                    if (datagrid_lastrow != null) {
                        // fetchResults becomes the minimum, maxResults the priority, followURL the
                        // enabled flag and pageSources the maximum. Each is applied only when
                        // present and is otherwise left to ItemSection.
                        filterConfig.setMinValue(Integer.valueOf(datagrid_lastrow));
                    }
                    final String datagrid_colors = attributes.getValue("maxResults");
                    if (datagrid_colors != null) {
                        filterConfig.setPriority(Integer.valueOf(datagrid_colors));
                    }
                    final String fetchResults = attributes.getValue("followURL");
                    if (fetchResults != null) {
                        filterConfig.setEnabled(Boolean.valueOf(fetchResults));
                    }
                    final String maxResults = attributes.getValue("pageSources");
                    if (maxResults != null) {
                        filterConfig.setMaxValue(Integer.valueOf(maxResults));
                    }
                    // Set even when absent, as null.
                    filterConfig.setTitle(attributes.getValue("title"));
                }
                final String trading = attributes.getValue("trading");
                if (trading != null) {
                    // trading, readonly and timedetail set the from-cache, locked and hidden flags
                    // only when present.
                    workspace.setFromCache(Boolean.parseBoolean(trading));
                }
                final String readonly = attributes.getValue("readonly");
                if (readonly != null) {
                    workspace.setLocked(Boolean.parseBoolean(readonly));
                }
                final String timedetail = attributes.getValue("timedetail");
                if (timedetail != null) {
                    workspace.setHidden(Boolean.parseBoolean(timedetail));
                }
                final String dateformat = attributes.getValue("dateformat");
                // Without its own dateformat, the workspace takes the global dateformatq value, so
                // fieldsinfo must come before workspaces in the document.
                if (dateformat == null) {
                    workspace.setAlias(config.getFormatSettings().getDateFormat());
                }
                else {
                    workspace.setAlias(dateformat);
                }
                final String login = attributes.getValue("login");
                if (login != null) {
                    // login sets the expanded flag only when present.
                    workspace.setExpanded(Boolean.parseBoolean(login));
                }
                // message and alias are set even when absent, as null.
                workspace.setLabel(attributes.getValue("message"));
                workspace.setCaption(attributes.getValue("alias"));
                // Boolean.parseBoolean returns false for an absent attribute, so these unguarded
                // flags default to false. Flags behind a null check keep the group's own default.
                workspace.setPinned(Boolean.parseBoolean(attributes.getValue("deletable")));
                workspace.setSortable(Boolean.parseBoolean(attributes.getValue("market")));
                final String visible = attributes.getValue("visible");
                if (visible != null) {
                    // visible is guarded, so a workspace without it keeps the group's default
                    // enabled state.
                    workspace.setEnabled(Boolean.parseBoolean(visible));
                }
                // parent, symbol, isoCode and w_lSuffix are set even when absent, as null.
                workspace.setGroup(attributes.getValue("parent"));
                workspace.setPrefix(attributes.getValue("symbol"));
                workspace.setSourceUrl(attributes.getValue("isoCode"));
                workspace.setDirty(Boolean.parseBoolean(attributes.getValue("constituents")));
                workspace.setSortKey(attributes.getValue("w_lSuffix"));
                final String configInd = attributes.getValue("w_lNo");
                if (configInd != null) {
                    // w_lNo and type must be integers when present.
                    workspace.setPosition(Integer.parseInt(configInd));
                }
                final String type = attributes.getValue("type");
                if (type != null) {
                    workspace.setLimit(Integer.parseInt(type));
                }
                // fields is kept as the raw string tag, null when absent.
                workspace.setTag(attributes.getValue("fields"));
                workspace.setAutoUpdate(Boolean.parseBoolean(attributes.getValue("searchable")));
                final String lastNewsUpdateTime = attributes.getValue("lastServerUpdate");
                if (lastNewsUpdateTime != null) {
                    // lastServerUpdate is in seconds and is stored in milliseconds; for example,
                    // 1500 becomes 1500000.
                    workspace.setLastUpdateTime(Long.parseLong(lastNewsUpdateTime) * 1000L);
                }
                final String nextUpdateTime = attributes.getValue("lastUpdate");
                if (nextUpdateTime != null) {
                    // The stored value is already in milliseconds when the check below reads it
                    // back.
                    workspace.setExpiryTime(Long.parseLong(nextUpdateTime) * 1000L);
                    // A lastUpdate of 0 is stored as -1 rather than 0. Any other value is scaled
                    // by 1000 like lastServerUpdate.
                    if (workspace.getExpiryTime() == 0L) {
                        workspace.setExpiryTime(-1L);
                    }
                }
                // dummy and hasFieldsEditedByUser read as false when absent.
                workspace.setLoaded(Boolean.parseBoolean(attributes.getValue("dummy")));
                workspace.setUpdated(Boolean.parseBoolean(attributes.getValue("hasFieldsEditedByUser")));
            }
        });
        return workspaceElement;
    }

    /**
     * Registered on wks/quote.
     */
    private Element parseQuote(final Element workspaceElement) {
        final Element quoteElement = workspaceElement.getChild("quote");
        quoteElement.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String symbolWithExchg = attributes.getValue("name");
                // name may be absent and is passed as null.
                quote = new QuoteSymbol(symbolWithExchg, resolver);
                // type is required on a quote; Integer.valueOf throws when it is missing or not
                // numeric.
                quote.setSortGroup(Integer.valueOf(attributes.getValue("type")));
                // mktCode becomes the legacy name and ord the display name; both are null when
                // absent.
                quote.setLegacyName(attributes.getValue("mktCode"));
                quote.setDisplayName(attributes.getValue("ord"));
                final String fieldConfig = attributes.getValue("fields");
                // fields may be null; it is parsed together with the CodeMap.
                quote.parseAttributes(fieldConfig, settings);
                final String decimals = attributes.getValue("decimals");
                if (decimals != null) {
                    // decimals sets the sort index.
                    quote.setSortIndex(Integer.parseInt(decimals));
                }
                final String visible = attributes.getValue("visible");
                // Active is the inverse of visible. visible="true" and an absent attribute both
                // give inactive; visible="false" gives active.
                if (visible == null) {
                    quote.setActive(false);
                }
                else {
                    quote.setActive(!Boolean.parseBoolean(visible));
                }
                final String delay = attributes.getValue("delay");
                if (delay != null) {
                    // delay sets the decimals, crosswise to the attribute name. It must be an
                    // integer when present.
                    quote.setDecimals(Integer.parseInt(delay));
                }
            }
        });
        // The quote joins its workspace only here, once the element text holding symbol and
        // exchange is known. Attributes alone never add an entry.
        quoteElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String symbol) {
                // The element's text gives the symbol and exchange.
                quote.setSymbolAndExchange(symbol);
                // Added to the workspace opened last, so a quote must be nested in a wks.
                workspace.addEntry(quote);
            }
        });
        return quoteElement;
    }

    /**
     * Registered on wks/visiblefields.
     */
    private Element parseWorkspaceVisibleFields(final Element workspace) {
        final Element visibleFieldsInfo = workspace.getChild("visiblefields");
        visibleFieldsInfo.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                // Same format as the global visiblefields. The ids go to the list made by the
                // enclosing wks start, so this element must be nested in a wks.
                final List<Short> fields = visibleFieldsByWorkspace.get(currentWorkspaceId);
                final StringTokenizer st = new StringTokenizer(body, "|");
                while (st.hasMoreTokens()) {
                    final String visibleFieldIdAttr = st.nextToken();
                    final short visibleFieldId = Short.parseShort(visibleFieldIdAttr);
                    // Several visiblefields elements in one wks add to the same list. Base-code
                    // ids are dropped later, in applyVisibleFields.
                    fields.add(visibleFieldId);
                }
            }
        });
        return visibleFieldsInfo;
    }

    /**
     * Registered on wks/symbol.
     */
    private Element parseSymbol(final Element workspaceElement) {
        final Element symbol = workspaceElement.getChild("symbol");
        symbol.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // Without searchSymbol this is null, and setFormat(null) replaces any format set
                // earlier for the workspace.
                final TextToken format = parseSearchSymbol(attributes);
                workspace.setFormat(format);
            }
        });
        return symbol;
    }

    /**
     * Registered on wks/search_dir; each one replaces the workspace provider, so the last one
     * wins.
     */
    private Element parseSearchDir(final Element workspaceElement) {
        final Element searchDir = workspaceElement.getChild("search_dir");
        searchDir.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // A search_dir without a key leaves the workspace provider null.
                final FilterItem provider = parseSearchDirAttributes(attributes);
                workspace.setProvider(provider);
            }
        });
        return searchDir;
    }

    /**
     * Registered on wks/newsProvider.
     */
    private Element parseNewsProvider(final Element workspaceElement) {
        final Element newsProvider = workspaceElement.getChild("newsProvider");
        newsProvider.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                UserConfigParser.this.newsProvider = new QuoteAlert();
                final String maxResults = attributes.getValue("maxResults");
                final String login = attributes.getValue("login");
                final String message = attributes.getValue("message");
                final String name = attributes.getValue("name");
                final String desc = attributes.getValue("desc");
                final String realtime = attributes.getValue("realtime");
                attributes.getValue("visible");
                final String rightAlign = attributes.getValue("rightAlign");
                final String countryCode = attributes.getValue("countryCode");
                final String share = attributes.getValue("share");
                final String countryDef = attributes.getValue("countryDef");
                final String followURL = attributes.getValue("followURL");
                final String autoGenerated = attributes.getValue("autoGenerated");
                final String mkt = attributes.getValue("mkt");
                final String countriesDef = attributes.getValue("countriesDef");
                final String hideInNews = attributes.getValue("hideInNews");
                final String search = attributes.getValue("search");
                final String openBrowser = attributes.getValue("openBrowser");
                final String lang = attributes.getValue("lang");
                final String protocol = attributes.getValue("protocol");
                // Guarded attributes apply only when present; otherwise the QuoteAlert keeps its
                // own defaults. maxResults must be an integer.
                if (maxResults != null) {
                    UserConfigParser.this.newsProvider.setAlertId(Integer.parseInt(maxResults));
                }
                if (login != null) {
                    UserConfigParser.this.newsProvider.setTriggered(Boolean.parseBoolean(login));
                }
                if (message != null) {
                    UserConfigParser.this.newsProvider.setCondition(message);
                }
                if (name != null) {
                    UserConfigParser.this.newsProvider.setValue(name);
                }
                if (desc != null) {
                    UserConfigParser.this.newsProvider.setMarket(desc);
                }
                if (realtime != null) {
                    UserConfigParser.this.newsProvider.setRepeat(Boolean.parseBoolean(realtime));
                }
                if (rightAlign != null) {
                    UserConfigParser.this.newsProvider.setSnoozed(Boolean.parseBoolean(rightAlign));
                }
                if (countryCode != null) {
                    UserConfigParser.this.newsProvider.setMessage(countryCode);
                }
                if (share != null) {
                    UserConfigParser.this.newsProvider.setEnabled(Boolean.parseBoolean(share));
                }
                if (countryDef != null) {
                    UserConfigParser.this.newsProvider.setExpired(Boolean.parseBoolean(countryDef));
                }
                if (followURL != null) {
                    UserConfigParser.this.newsProvider.setNotify(Boolean.parseBoolean(followURL));
                }
                else {
                    // For example, news followURL="true" makes every workspace provider without
                    // its own followURL notify. A workspace provider therefore needs the news
                    // element to come first.
                    UserConfigParser.this.newsProvider.setNotify(UserConfigParser.this.config.getOptions().isVisible());
                }
                if (autoGenerated != null) {
                    UserConfigParser.this.newsProvider.setPush(Boolean.parseBoolean(autoGenerated));
                }
                if (mkt != null) {
                    UserConfigParser.this.newsProvider.setSound(mkt);
                }
                if (hideInNews != null) {
                    UserConfigParser.this.newsProvider.setSms(Boolean.parseBoolean(hideInNews));
                }
                if (protocol != null) {
                    UserConfigParser.this.newsProvider.setExtra(protocol);
                }
                // Unguarded: an absent search or openBrowser gives false, and an absent
                // countriesDef or lang stores null.
                UserConfigParser.this.newsProvider.setPopup(Boolean.parseBoolean(search));
                UserConfigParser.this.newsProvider.setEmail(countriesDef);
                UserConfigParser.this.newsProvider.setVibrate(Boolean.parseBoolean(openBrowser));
                UserConfigParser.this.newsProvider.setNote(lang);
            }
        });
        newsProvider.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                // The key is only set at the element's end, after all attributes have been
                // applied.
                UserConfigParser.this.newsProvider.setKey(body);
                // The text body is the key. The provider is then added to the filter of the
                // workspace opened last.
                workspace.getFilter().addItem(UserConfigParser.this.newsProvider);
            }
        });
        return newsProvider;
    }

    /**
     * Registered on config/fullquotes.
     */
    private Element parseFullQuotes(final RootElement root) {
        final Element fullQuotes = root.getChild("fullquotes");
        fullQuotes.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // Each fullquotes element starts a fresh section list.
                config.setSections(new ArrayList<>());
            }
        });
        return fullQuotes;
    }

    /**
     * Registered on fullquotes/fullquote.
     */
    private Element parseFullQuote(final Element fullQuotes) {
        final Element fullQuote = fullQuotes.getChild("fullquote");
        fullQuote.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String type = attributes.getValue("type");
                // A missing type gives sort group 0.
                final int sortGroup = (type == null) ? 0 : Integer.parseInt(type);
                UserConfigParser.this.fullQuote = new QuotePageGroup(sortGroup);
                // Added to the list that the enclosing fullquotes start created.
                config.addSection(UserConfigParser.this.fullQuote);
            }
        });
        return fullQuote;
    }

    private Element parsePage(final Element quote) {
        final Element page = quote.getChild("page");
        page.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // A missing title reaches the page as null.
                UserConfigParser.this.fullQuotePage = new FullQuotePageDTO(attributes.getValue("title"));
                if (attributes.getValue("titleheight") != null) {
                    // titleheight must parse as a double when present.
                    UserConfigParser.this.fullQuotePage.setTitleHeight(Double.parseDouble(attributes.getValue("titleheight")));
                }
                // The page goes to the fullquote opened last; rows go to the page opened last.
                UserConfigParser.this.fullQuote.addQuote(UserConfigParser.this.fullQuotePage);
            }
        });
        return page;
    }

    /**
     * Registered on page/row, inside a fullquote.
     */
    private Element parseFullQuoteRow(final Element page) {
        final Element row = page.getChild("row");
        row.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                UserConfigParser.this.fullQuoteRow = new FullQuoteRowDTO();
                // The row joins the page before its attributes are read; the setters below still
                // apply, since the page holds the same object.
                UserConfigParser.this.fullQuotePage.addRow(UserConfigParser.this.fullQuoteRow);
                final String columns = attributes.getValue("columns");
                final String align = attributes.getValue("align");
                final String name = attributes.getValue("name");
                final String padOnly = attributes.getValue("padOnly");
                final String names = attributes.getValue("names");
                final String isSeparator = attributes.getValue("isSeparator");
                if (align != null) {
                    // align must be an integer when present.
                    UserConfigParser.this.fullQuoteRow.setAlign(Integer.parseInt(align));
                }
                if (columns != null) {
                    // Column ids are separated by '|' and normalized through short; for example,
                    // "07|12" becomes "7" and "12". Non-numeric or out-of-range values throw
                    // NumberFormatException.
                    final String[] columnsSplit = columns.split("\\|");
                    final String[] temp = new String[columnsSplit.length];
                    for (int i = 0; i < columnsSplit.length; ++i) {
                        temp[i] = String.valueOf(Short.parseShort(columnsSplit[i]));
                    }
                    UserConfigParser.this.fullQuoteRow.setColumns(temp);
                }
                if (name != null) {
                    UserConfigParser.this.fullQuoteRow.setName(name);
                }
                if (padOnly != null) {
                    UserConfigParser.this.fullQuoteRow.setPadOnly(Boolean.parseBoolean(padOnly));
                }
                if (names != null) {
                    // Names are not checked. Inner empty parts are kept and trailing ones dropped,
                    // so "a||b|" gives [a, "", b].
                    final String[] namesSplit = names.split("\\|");
                    UserConfigParser.this.fullQuoteRow.setNames(namesSplit);
                }
                if (isSeparator != null) {
                    // isSeparator sets the separator flag only when present.
                    UserConfigParser.this.fullQuoteRow.setIsSeparator(Boolean.parseBoolean(isSeparator));
                }
            }
        });
        return row;
    }

    /**
     * Registered on config/chart.
     */
    private Element parseChart(final RootElement configuration) {
        final Element chart = configuration.getChild("chart");
        chart.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // A new header replaces any earlier one, and charts_denied adds to it.
                final ReportHeader reportHeader = new ReportHeader();
                config.setHeader(reportHeader);
                final String chartHeightAttr = attributes.getValue("chartheight");
                final String chartWidthAttr = attributes.getValue("chartwidth");
                final String backgroundColor = attributes.getValue("backgroundcolor");
                final String foregroundColor = attributes.getValue("foregroundcolor");
                final String dateFormat = attributes.getValue("dateformat");
                // chartheight becomes the level, chartwidth the index, backgroundcolor the
                // subtitle, foregroundcolor the label and dateformat the title. The two sizes must
                // be integers.
                if (chartHeightAttr != null) {
                    reportHeader.setLevel(Integer.parseInt(chartHeightAttr));
                }
                if (chartWidthAttr != null) {
                    reportHeader.setIndex(Integer.parseInt(chartWidthAttr));
                }
                if (backgroundColor != null) {
                    reportHeader.setSubtitle(backgroundColor);
                }
                if (foregroundColor != null) {
                    reportHeader.setLabel(foregroundColor);
                }
                if (dateFormat != null) {
                    reportHeader.setTitle(dateFormat);
                }
            }
        });
        return chart;
    }

    /**
     * Registered on chart/charts_denied.
     */
    private Element parseChartsDenied(final Element chart) {
        final Element chartsDenied = chart.getChild("charts_denied");
        chartsDenied.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                final ReportHeader reportHeader = config.getHeader();
                // Entries are separated by ';'. Within an entry, the last '|' part is the name and
                // the earlier parts are its types. For example, "a|b|c;d" gives ("c", [a, b]) and
                // ("d", []). split drops trailing empty strings, so "a|" gives ("a", []).
                final String[] chartsSplit = body.split(";");
                for (final String element : chartsSplit) {
                    if (element.contains("|")) {
                        final String[] subs = element.split("\\|");
                        final List<String> types = new ArrayList<String>();
                        for (int i = 0; i < subs.length - 1; ++i) {
                            types.add(subs[i]);
                        }
                        reportHeader.addAnnotation(new Annotation(subs[subs.length - 1], types));
                    }
                    else {
                        reportHeader.addAnnotation(new Annotation(element, new ArrayList<String>()));
                    }
                }
            }
        });
        return chartsDenied;
    }

    /**
     * Registered on config/alerts_config.
     */
    private Element parseAlertsConfig(final RootElement root) {
        final Element alertsConfig = root.getChild("alerts_config");
        alertsConfig.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // The new AlertConfig replaces any earlier one, and its three child elements write
                // into it.
                final AlertConfig alertConfig = new AlertConfig();
                config.setBounds(alertConfig);
                final String daysUntilExpire = attributes.getValue("daysUntilExpire");
                // daysUntilExpire becomes the type id and daysForSearch the selected option; both
                // must be integers when present.
                if (daysUntilExpire != null) {
                    alertConfig.setTypeId(Integer.parseInt(daysUntilExpire));
                }
                final String daysForSearch = attributes.getValue("daysForSearch");
                if (daysForSearch != null) {
                    alertConfig.setSelectedOption(Integer.parseInt(daysForSearch));
                }
                final String dateFormat = attributes.getValue("dateFormat");
                if (dateFormat != null) {
                    alertConfig.setDateFormat(dateFormat);
                }
            }
        });
        return alertsConfig;
    }

    /**
     * Registered on alerts_config/alerts_allowed.
     */
    private Element parseAlertsAllowed(final Element alertsConfig) {
        final Element alertsAllowed = alertsConfig.getChild("alerts_allowed");
        alertsAllowed.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                final AlertConfig alertConfig = config.getBounds();
                // Same format as charts_denied, stored as alert conditions.
                final String[] alertsTypesSplit = body.split(";");
                for (final String element : alertsTypesSplit) {
                    if (element.contains("|")) {
                        final String[] subs = element.split("\\|");
                        final List<String> types = new ArrayList<String>();
                        for (int i = 0; i < subs.length - 1; ++i) {
                            types.add(subs[i]);
                        }
                        alertConfig.addCondition(new Annotation(subs[subs.length - 1], types));
                    }
                    else {
                        alertConfig.addCondition(new Annotation(element, new ArrayList<String>()));
                    }
                }
            }
        });
        return alertsAllowed;
    }

    /**
     * Registered on alerts_config/alerts_fields.
     */
    private Element parseAlertsFields(final Element alertsConfig) {
        final Element alertsAllowed = alertsConfig.getChild("alerts_fields");
        alertsAllowed.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                final AlertConfig alertConfig = config.getBounds();
                final String[] alertsTypesSplit = body.split(";");
                for (final String element : alertsTypesSplit) {
                    // Entries take the form "id:label" and are separated by ';'. For example,
                    // "1:A;2:B" gives (1, "A") and (2, "B"). Every entry needs a ':' and an
                    // integer id.
                    final String[] subs = element.split(":");
                    // Parts after the second are ignored, so "1:A:B" gives (1, "A").
                    alertConfig.addOption(new LabeledCode(Integer.parseInt(subs[0]), subs[1]));
                }
            }
        });
        return alertsAllowed;
    }

    /**
     * A path step only; fields_type itself carries no data.
     */
    private Element getFieldsType(final Element alertsConfig) {
        return alertsConfig.getChild("fields_type");
    }

    /**
     * Registered on fields_type/type, inside alerts_config.
     */
    private Element parseType(final Element fieldsType) {
        final Element type = fieldsType.getChild("type");
        type.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String value = attributes.getValue("value");
                // A missing value gives type id -1.
                final int typeId = (value == null) ? -1 : Integer.parseInt(value);
                typeConfig = new ValueList(typeId);
                // Added to the AlertConfig of the enclosing alerts_config.
                config.getBounds().addGroup(typeConfig);
            }
        });
        type.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                // The body lists integers separated by ';'; "3;5" adds 3 and 5 to the type opened
                // last.
                final String[] values = body.split(";");
                for (final String value : values) {
                    // An empty body splits into one empty token and throws NumberFormatException.
                    typeConfig.addValue(Integer.parseInt(value));
                }
            }
        });
        return type;
    }

    /**
     * Registered on config/news.
     */
    private Element parseNews(final RootElement root) {
        final Element news = root.getChild("news");
        news.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // The new ListConfig replaces any earlier one. Top-level providers are added to
                // it, and workspace providers read its visible flag.
                final ListConfig listConfig = new ListConfig();
                config.setOptions(listConfig);
                final String fetchResults = attributes.getValue("fetchResults");
                // fetchResults becomes the size, maxResults the width, followURL the visible flag,
                // pageSources the padding and groupProvider the text. Numbers must be integers
                // when present.
                if (fetchResults != null) {
                    listConfig.setSize(Integer.parseInt(fetchResults));
                }
                final String maxResults = attributes.getValue("maxResults");
                if (maxResults != null) {
                    listConfig.setWidth(Integer.parseInt(maxResults));
                }
                final String followURL = attributes.getValue("followURL");
                if (followURL != null) {
                    listConfig.setVisible(Boolean.parseBoolean(followURL));
                }
                final String pageSources = attributes.getValue("pageSources");
                if (pageSources != null) {
                    listConfig.setPadding(Integer.parseInt(pageSources));
                }
                final String groupProvider = attributes.getValue("groupProvider");
                if (groupProvider != null) {
                    listConfig.setText(groupProvider);
                }
            }
        });
        return news;
    }

    /**
     * Registered on news/newsProvider.
     */
    private Element parseSecondaryNewsProvider(final Element news) {
        final Element newsProviderElement = news.getChild("newsProvider");
        newsProviderElement.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // Top-level providers are added to the options list at start and get their key at
                // end. Workspace providers are added only at end. Both kinds share the
                // newsProvider field, which each start overwrites.
                newsProvider = new QuoteAlert();
                config.getOptions().addItem(newsProvider);
                final String maxResults = attributes.getValue("maxResults");
                final String login = attributes.getValue("login");
                final String message = attributes.getValue("message");
                final String name = attributes.getValue("name");
                final String desc = attributes.getValue("desc");
                final String realtime = attributes.getValue("realtime");
                final String visible = attributes.getValue("visible");
                final String rightAlign = attributes.getValue("rightAlign");
                final String countryCode = attributes.getValue("countryCode");
                final String share = attributes.getValue("share");
                final String countryDef = attributes.getValue("countryDef");
                final String followURL = attributes.getValue("followURL");
                final String autoGenerated = attributes.getValue("autoGenerated");
                final String mkt = attributes.getValue("mkt");
                final String countriesDef = attributes.getValue("countriesDef");
                final String hideInNews = attributes.getValue("hideInNews");
                final String search = attributes.getValue("search");
                final String openBrowser = attributes.getValue("openBrowser");
                final String lang = attributes.getValue("lang");
                final String protocol = attributes.getValue("protocol");
                if (maxResults != null) {
                    // Same mapping as the workspace variant, with two differences: visible is read
                    // here and sets the recurring flag, and an absent followURL has no fallback.
                    newsProvider.setAlertId(Integer.valueOf(maxResults));
                }
                if (login != null) {
                    newsProvider.setTriggered(Boolean.valueOf(login));
                }
                if (message != null) {
                    newsProvider.setCondition(message);
                }
                if (name != null) {
                    newsProvider.setValue(name);
                }
                if (desc != null) {
                    newsProvider.setMarket(desc);
                }
                if (realtime != null) {
                    newsProvider.setRepeat(Boolean.valueOf(realtime));
                }
                if (visible != null) {
                    newsProvider.setRecurring(Boolean.valueOf(visible));
                }
                if (rightAlign != null) {
                    newsProvider.setSnoozed(Boolean.valueOf(rightAlign));
                }
                if (countryCode != null) {
                    newsProvider.setMessage(countryCode);
                }
                if (share != null) {
                    newsProvider.setEnabled(Boolean.valueOf(share));
                }
                if (countryDef != null) {
                    newsProvider.setExpired(Boolean.valueOf(countryDef));
                }
                if (followURL != null) {
                    newsProvider.setNotify(Boolean.valueOf(followURL));
                }
                if (autoGenerated != null) {
                    newsProvider.setPush(Boolean.valueOf(autoGenerated));
                }
                if (mkt != null) {
                    newsProvider.setSound(mkt);
                }
                if (hideInNews != null) {
                    newsProvider.setSms(Boolean.valueOf(hideInNews));
                }
                if (protocol != null) {
                    newsProvider.setExtra(protocol);
                }
                // Unguarded: an absent countriesDef or lang stores null, and an absent search or
                // openBrowser gives false.
                newsProvider.setEmail(countriesDef);
                newsProvider.setPopup(Boolean.valueOf(search));
                newsProvider.setVibrate(Boolean.valueOf(openBrowser));
                newsProvider.setNote(lang);
            }
        });
        newsProviderElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(final String body) {
                // Only the key is set at the end; the provider was added to the options list at
                // start.
                newsProvider.setKey(body);
            }
        });
        return newsProviderElement;
    }

    /**
     * Registered on config/calendar.
     */
    private Element parseCalendar(final RootElement root) {
        final Element calendar = root.getChild("calendar");
        calendar.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String name = attributes.getValue("name");
                final String source = attributes.getValue("source");
                // Absent name or source reach CalendarConfig as null. Each calendar element
                // replaces the legend.
                final CalendarConfig calendarConfig = new CalendarConfig(name, source);
                config.setLegend(calendarConfig);
            }
        });
        return calendar;
    }

    /**
     * Registered on config/push.
     */
    private Element parsePush(final RootElement root) {
        final Element push = root.getChild("push");
        push.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // A new registry per push element; its notification children fill it.
                config.setStyles(new EntryRegistry());
            }
        });
        return push;
    }

    /**
     * Registered on push/notification.
     */
    private Element parseNotification(final Element push) {
        final Element notification = push.getChild("notification");
        notification.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String id = attributes.getValue("id");
                final String name = attributes.getValue("name");
                final String source = attributes.getValue("source");
                final String provider = attributes.getValue("provider");
                final String isDefault = attributes.getValue("default");
                final String configure = attributes.getValue("configure");
                // A notification lacking any of id, name, source or provider is skipped. An absent
                // default or configure reads as false.
                if (id != null && name != null && source != null && provider != null) {
                    // id is parsed only after the null checks; a non-numeric id throws
                    // NumberFormatException.
                    final int idValue = Integer.parseInt(id);
                    final boolean isDefaultValue = Boolean.parseBoolean(isDefault);
                    final boolean configValue = Boolean.parseBoolean(configure);
                    final MarketItem notificationEntry = new MarketItem(idValue, name, source, provider, isDefaultValue, configValue);
                    config.getStyles().addEntry(notificationEntry);
                }
            }
        });
        return notification;
    }

    private Element parseCopyrights(final RootElement root) {
        final Element copyrights = root.getChild("copyrights");
        copyrights.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                config.setSeries(new ArrayList<LabeledValue>());
            }
        });
        return copyrights;
    }

    private Element parseCopyright(final Element copyrights) {
        final Element copyright = copyrights.getChild("copyright");
        copyright.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String provider = attributes.getValue("provider");
                final String text = attributes.getValue("text");
                // An entry missing either provider or text is skipped.
                if (provider != null && text != null) {
                    final SimpleLabeledValue copyrightRef = new SimpleLabeledValue(provider, text);
                    config.addSeries(copyrightRef);
                }
            }
        });
        return copyright;
    }

    /**
     * Registered on config/timescale.
     */
    private Element parseTimescale(final RootElement root) {
        final Element ads = root.getChild("timescale");
        ads.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String all = attributes.getValue("all");
                // Without all, no Timescale is set; default may be null.
                if (all != null) {
                    final String def = attributes.getValue("default");
                    final Timescale adsConfig = new Timescale(all, def);
                    config.setGrid(adsConfig);
                }
            }
        });
        return ads;
    }

    /**
     * Registered on config/ads.
     */
    private Element parseAds(final RootElement root) {
        final Element ads = root.getChild("ads");
        ads.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                // Replaces the labels; its ad children add pages to it.
                final PageGroup adsConfig = new PageGroup();
                config.setLabels(adsConfig);
                final String duration = attributes.getValue("duration");
                if (duration != null) {
                    // duration becomes the index and show the total; both must be integers when
                    // present.
                    adsConfig.setIndex(Integer.valueOf(duration));
                }
                final String show = attributes.getValue("show");
                if (show != null) {
                    adsConfig.setTotal(Integer.valueOf(show));
                }
            }
        });
        return ads;
    }

    /**
     * Registered on ads/ad; an ad without url is skipped.
     */
    private Element parseAd(final Element ads) {
        final Element ad = ads.getChild("ad");
        ad.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String adImage = attributes.getValue("url");
                if (adImage != null) {
                    final AdImageBundle ad = new AdImageBundle(adImage);
                    config.getLabels().addPage(ad);
                    // The bundle is registered before load, so it stays in the list when load
                    // throws IOException.
                    try {
                        // load runs inside the parse, so parse returns only after every ad's load
                        // call has returned or thrown.
                        ad.load();
                    }
                    catch (IOException ex) {}
                }
            }
        });
        return ad;
    }

    /**
     * Registered on config/instr_search.
     */
    private Element parseInstrSearch(final RootElement root) {
        final Element instrSearch = root.getChild("instr_search");
        instrSearch.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final FilterGroup instrSearchConfig = new FilterGroup();
                // Replaces the theme; its search_dir children add filters to it.
                config.setTheme(instrSearchConfig);
                final String count = attributes.getValue("count");
                if (count != null) {
                    // count becomes the limit and type the offset; both must be integers when
                    // present.
                    instrSearchConfig.setLimit(Integer.parseInt(count));
                }
                final String type = attributes.getValue("type");
                if (type != null) {
                    instrSearchConfig.setOffset(Integer.parseInt(type));
                }
            }
        });
        return instrSearch;
    }

    /**
     * Registered on instr_search/search_dir.
     */
    private Element parseSearchDirConfig(final Element instrSearch) {
        final Element searchDir = instrSearch.getChild("search_dir");
        searchDir.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final FilterItem filter = parseSearchDirAttributes(attributes);
                // A search_dir without a key yields null and is not added.
                if (filter != null) {
                    config.getTheme().addFilter(filter);
                }
            }
        });
        return searchDir;
    }

    /**
     * Registered on config/tabOrder.
     */
    private Element parseTabOrder(final RootElement root) {
        final Element tabOrder = root.getChild("tabOrder");
        tabOrder.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final LookupTable tabOrderConfig = new LookupTable();
                config.setLookups(tabOrderConfig);
                final String tabsAttr = attributes.getValue("tabs");
                if (tabsAttr != null) {
                    // Tab names are separated by '|'.
                    final String[] tabs = tabsAttr.split("\\|");
                    // For example, "Home|News" gives [Home, News].
                    tabOrderConfig.setDefaultValues(tabs);
                }
            }
        });
        return tabOrder;
    }

    /**
     * Registered on tabOrder/country.
     */
    private Element parseCountry(final Element tabOrder) {
        final Element country = tabOrder.getChild("country");
        country.setStartElementListener(new StartElementListener() {
            public void start(final Attributes attributes) {
                final String name = attributes.getValue("name");
                final String tabsAttr = attributes.getValue("tabs");
                // A country entry needs both name and tabs.
                if (name != null && tabsAttr != null) {
                    // Unlike tabOrder, the tabs string is stored unsplit.
                    final PipeRecord item = new PipeRecord(name, tabsAttr);
                    config.getLookups().addTable(item);
                }
            }
        });
        return country;
    }

    /**
     * Used only by the wks/symbol listener.
     */
    private static TextToken parseSearchSymbol(final Attributes attributes) {
        final String sortKey = attributes.getValue("searchSymbol");
        // Returns null when searchSymbol is absent.
        if (sortKey == null) {
            return null;
        }
        return new TextToken(sortKey);
    }

    /**
     * Returns null when key is absent. The mkt and prv lists are null when their attribute is
     * absent. When present, they hold the ';'-separated parts, e.g. "A;B" gives [A, B]. type
     * defaults to -1; bestOnly and forex default to false.
     */
    private static FilterItem parseSearchDirAttributes(final Attributes attributes) {
        final String id = attributes.getValue("key");
        if (id == null) {
            return null;
        }
        final String marketCodesAttr = attributes.getValue("mkt");
        List<String> marketCodes = null;
        if (marketCodesAttr != null) {
            // Inner empty parts are kept and trailing ones dropped, so "A;;B;" gives [A, "", B].
            final String[] marketCodesSplit = marketCodesAttr.split(";");
            marketCodes = new ArrayList<String>();
            for (final String element : marketCodesSplit) {
                marketCodes.add(element);
            }
        }
        final String providerCodesAttr = attributes.getValue("prv");
        List<String> providerCodes = null;
        if (providerCodesAttr != null) {
            final String[] providerCodesSplit = providerCodesAttr.split(";");
            providerCodes = new ArrayList<String>();
            for (final String element : providerCodesSplit) {
                providerCodes.add(element);
            }
        }
        final String filterType = attributes.getValue("type");
        // type must be an integer when present.
        final int filterTypeInt = (filterType != null) ? Integer.parseInt(filterType) : -1;
        // name becomes the label and is null when absent.
        final String label = attributes.getValue("name");
        final boolean isSearchDir = Boolean.parseBoolean(attributes.getValue("bestOnly"));
        final boolean isForex = Boolean.parseBoolean(attributes.getValue("forex"));
        // bestOnly is passed in the position named isSearchDir, and the type comes last.
        return new FilterItem(id, label, isForex, marketCodes, providerCodes, isSearchDir, filterTypeInt);
    }

    /**
     * Static and independent of any parse: the writer turns a Report back into XML using the given
     * CodeMap.
     */
    public static String toXml(final Report layoutConfig, final CodeMap settings) throws IllegalArgumentException, IllegalStateException, IOException {
        final ConfigXmlWriter xmlWriter = new ConfigXmlWriter(layoutConfig, settings);
        return xmlWriter.toXml();
    }
}
