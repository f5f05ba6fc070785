package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the market-data servers the app talks to, for runs on this machine: the global
 * config and user config downloads, the streaming server (xstream login, xpoll polling, xcmd
 * commands: login and story lists, quotes, charts, news, calendar, search, company data, online
 * lists and workspaces, alerts and push devices), the account pages and the statistics upload.
 * It answers from the data files under its data directory (and the reference files the app
 * bundles, under src/main/assets), keeps what the app saves in memory for the run, and sends
 * quote, chart, news and calendar updates to standing requests.
 *
 * <p>Start: {@code java -cp <classes> standin.StandInServer [port [dataDir [assetsDir]]]}, port
 * 8089, data stubs/server/data and assets src/main/assets by default (paths from the project
 * root), or {@link #start(int)} from a test.
 */
public final class StandInServer {

    /** The address the app's bundled files name; the served global config names the real one. */
    static final String BUNDLED_BASE = "http://127.0.0.1:8089";

    // MapObject field ids (the ordinals of the app's Fields enum) used here.
    static final int ERROR_CODE = 0, USER_ID = 2, STARTDATE = 3, ENDDATE = 4, ALERT_ID = 5,
            ALERT_CONDITION = 7, DAYS_TO_LIVE = 8, EXPIRATION_DATE = 9, EMAIL_SUBJECT = 15,
            EMAIL_CONTENT = 16, TRIGGER_DATE = 23, DELETION_DATE = 27, DELETION_REASON = 28,
            PUSH_DEVICES_ID = 32, PUSH_DEVICES_ARRAY = 34, PUSH_DEVICES = 35, ALERTS_HOLDER = 39,
            USER_ALERTS = 40, PUSH_DEVICES_NAME = 43, DATA_HOLDER = 44, TIMESTAMP = 48, STORY_ID = 49,
            HEADLINE = 50, NEWS_HOLDER = 51, SOURCE_PROVIDER = 53, NEWS_ID = 54, PUSH_MESSAGE = 57,
            INSTRUMENT = 59, PROVIDER = 60, INSTRUMENT_NAME = 61, PUSH_DEVICE_STATE = 68,
            NOTIFICATION_TYPE = 73, TRIGGER_VALUE = 79, COOKIE = 86, PUSH_LAST_ACTION_TIMESTAMP = 93,
            PUSH_SOURCES = 94, PUSH_DEVICE_NAME = 97, DELETE_DEVICES = 98, TRADES_HOLDER = 104;

    private final World world;
    private final HttpServer http;
    private final String base;
    private final String groupName;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in ticker");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Saved saved = new Saved();
    private volatile boolean stopped;
    private long ticks;

    // ---- start and stop -------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        Path assets = args.length > 2 ? Paths.get(args[2]) : null;
        StandInServer server = start(port, data, assets);
        System.out.println("stand-in server at " + server.getBaseUrl() + " (data " + data.toAbsolutePath() + ")");
    }

    /** Starts on 127.0.0.1:port with the data under stubs/server/data of the working directory. */
    public static StandInServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/data"), null);
    }

    /**
     * Starts on 127.0.0.1:port (0 picks a free port). A null assets directory means the app's
     * src/main/assets, found from the data directory (stubs/server/data).
     */
    public static StandInServer start(int port, Path dataDir, Path assetsDir) throws IOException {
        Path data = dataDir.toAbsolutePath().normalize();
        Path assets = assetsDir != null ? assetsDir : data.resolve("../../../src/main/assets").normalize();
        return new StandInServer(port, new World(data, assets));
    }

    private StandInServer(int port, World world) throws IOException {
        this.world = world;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        Matcher group = Pattern.compile("<groups[^>]*\\sname=\"([^\"]*)\"").matcher(globalConfig());
        groupName = group.find() ? group.group(1) : "";
        http.createContext("/", this::serve);
        http.setExecutor(workers);
        http.start();
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return base;
    }

    /**
     * Holds an instrument's real-time price at the given value from now on, open market or not, as
     * if it traded there; for tests that need the price to cross an alert's level.
     */
    public void setPrice(String symbol, double price) {
        World.Instrument i = world.findInstrument(symbol);
        synchronized (world) {
            i.live = price;
            i.liveTime = World.nowSeconds();
            i.held = true;
        }
    }

    public void stop() {
        stopped = true;
        ticker.shutdownNow();
        http.stop(0);
        workers.shutdownNow();
    }

    private static void log(String s) {
        if (!Boolean.getBoolean("standin.quiet")) {
            System.out.println("[stand-in] " + s);
        }
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/config/configGlobal.xml")) {
                reply(ex, 200, "text/xml; charset=utf-8", globalConfig().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/config/user.zip")) {
                reply(ex, 200, "application/zip", userConfigZip());
            } else if (path.equals("/sws")) {
                streaming(ex, query);
            } else if (path.endsWith("AppStatistics.aspx")) {
                statistics(ex);
            } else if (path.startsWith("/account/") && path.endsWith(".aspx")) {
                String page = path.substring("/account/".length(), path.length() - 5);
                reply(ex, 200, "application/json", Wire.json(account(page, query)).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignore) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                // xcmd is Base64 text sent as is; a '+' there would not be a space
                String value = eq < 0 ? "" : key.equals("xcmd") ? pair.substring(eq + 1)
                        : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.put(key, value);
            }
        }
        return q;
    }

    /** The bundled global config with this server's address in place of the bundled one. */
    private String globalConfig() throws IOException {
        String xml = new String(Files.readAllBytes(world.assetsDir.resolve("config/configGlobal.xml")), StandardCharsets.UTF_8);
        return xml.replace(BUNDLED_BASE, base);
    }

    /** The user config archive: the bundled user config, zipped as the app's download expects. */
    private byte[] userConfigZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("configUser.xml"));
            zip.write(Files.readAllBytes(world.assetsDir.resolve("config/configUser.xml")));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---- the streaming server -------------------------------------------------------------

    /** A client session: its outbox and its standing requests. */
    static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String address;
        final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        final Map<Integer, Object> standing = new ConcurrentHashMap<>();
        volatile World.User user;
        volatile long lastSeen = System.currentTimeMillis();
        volatile boolean streaming;

        Session(String address) {
            this.address = address;
        }

        void send(byte[] message) {
            outbox.add(message);
        }
    }

    static final class QuoteWatch {
        final World.Instrument instrument;
        final int level;
        final Map<Short, String> sent = new HashMap<>();

        QuoteWatch(World.Instrument instrument, int level) {
            this.instrument = instrument;
            this.level = level;
        }
    }

    static final class ChartWatch {
        final World.Instrument instrument;
        final int scale, level;

        ChartWatch(World.Instrument instrument, int scale, int level) {
            this.instrument = instrument;
            this.scale = scale;
            this.level = level;
        }
    }

    static final class NewsWatch {
        final World.NewsFilter filter;
        long checked = World.nowSeconds();

        NewsWatch(World.NewsFilter filter) {
            this.filter = filter;
        }
    }

    static final class CalendarWatch {
        long checked = World.nowSeconds();
    }

    static final class RatesWatch {
        String sent;
    }

    static final class ChangeWatch {
        long sent;
    }

    static final class AlertChannel {
        final String userId;

        AlertChannel(String userId) {
            this.userId = userId;
        }
    }

    private void streaming(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.containsKey("xstream")) {
            Session s = new Session(ex.getRemoteAddress().getAddress().getHostAddress());
            int result = groupName.isEmpty() || groupName.equals(q.get("group")) ? 0 : 2;
            byte[] header = Wire.loginHeader(6, result, s.id);
            log("xstream group=" + q.get("group") + " appid=" + q.get("appid") + " protocol="
                    + q.getOrDefault("protocol", "stream") + " -> " + (result == 0 ? s.id : "invalid group"));
            if (result != 0) {
                reply(ex, 200, "application/octet-stream", header);
                return;
            }
            sessions.put(s.id, s);
            if ("polling".equals(q.get("protocol"))) {
                reply(ex, 200, "application/octet-stream", concat(header, drain(s)));
            } else {
                stream(ex, s, header);
            }
            return;
        }
        Session s = sessions.get(q.getOrDefault("sessid", ""));
        if (s == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        s.lastSeen = System.currentTimeMillis();
        if (q.containsKey("xpoll")) {
            reply(ex, 200, "application/octet-stream", drain(s));
        } else if (q.containsKey("xcmd")) {
            commands(s, Base64.getUrlDecoder().decode(q.get("xcmd")));
            reply(ex, 200, "text/plain", new byte[0]);
        } else {
            reply(ex, 400, "text/plain", new byte[0]);
        }
    }

    /** Keeps the response open and writes the session's messages as they come. */
    private void stream(HttpExchange ex, Session s, byte[] header) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        s.streaming = true;
        try {
            out.write(header);
            out.flush();
            while (!stopped && sessions.get(s.id) == s) {
                byte[] first = s.outbox.poll(10, TimeUnit.SECONDS);
                if (first != null) {
                    out.write(first);
                    out.write(drain(s));
                    out.flush();
                    s.lastSeen = System.currentTimeMillis();
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client closed the stream
        } finally {
            s.streaming = false;
            sessions.remove(s.id, s);
            try {
                out.close();
            } catch (IOException ignore) {
                // already closed
            }
        }
    }

    private static byte[] drain(Session s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] m;
        while ((m = s.outbox.poll()) != null) {
            out.write(m, 0, m.length);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The packets of one xcmd, in order: type, request id, then the type's fields. */
    private void commands(Session s, byte[] bytes) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            while (true) {
                int type;
                try {
                    type = in.readByte();
                } catch (EOFException end) {
                    return;
                }
                int id = in.readInt();
                switch (type) {
                    case 1: {
                        boolean flag = in.readByte() != 0;
                        String symbol = in.readUTF();
                        String market = in.readUTF();
                        int steps = in.readUnsignedByte();
                        if (steps > 0) {
                            in.readByte();
                            in.skipBytes(2 * steps);
                        }
                        symbol(s, id, flag, symbol, market);
                        break;
                    }
                    case 2: {
                        in.readByte();
                        String name = in.readUTF();
                        in.readUTF();
                        int scale = in.readInt();
                        in.readShort();
                        chart(s, id, name, scale);
                        break;
                    }
                    case 3: {
                        in.readByte();
                        String name = in.readUTF();
                        String alias = in.readUTF();
                        int size = in.readShort();
                        liveList(s, id, name, alias, size);
                        break;
                    }
                    case 4:
                        keyValue(s, id, in.readUTF(), in.readUTF());
                        break;
                    case 5:
                        s.standing.remove(id);
                        break;
                    case 10: {
                        String name = in.readUTF();
                        String alias = in.readUTF();
                        String category = in.readUTF();
                        int count = in.readShort();
                        long min = in.readInt();
                        long max = in.readInt();
                        in.readByte();
                        query(s, id, name, alias, category, count, min, max);
                        break;
                    }
                    case 12: {
                        in.readByte();
                        String name = in.readUTF();
                        in.readUTF();
                        int scale = in.readInt();
                        int count = in.readShort();
                        long left = in.readInt();
                        long top = in.readInt();
                        chartRange(s, id, name, scale, count, left, top);
                        break;
                    }
                    case 0x25: {
                        boolean flag = in.readBoolean();
                        mapObject(s, id, flag, Wire.readMap(in));
                        break;
                    }
                    case 0x26:
                        in.readUTF();
                        String[] country = world.countryFor(s.address);
                        log("country for " + s.address + " -> " + country[0]);
                        s.send(Wire.info(id, country[0], country[1], "", ""));
                        break;
                    default:
                        log("unknown packet type " + type + "; rest of the command dropped");
                        return;
                }
            }
        } catch (IOException e) {
            log("bad command: " + e);
        }
    }

    // ---- type 1: tables -------------------------------------------------------------------

    private void symbol(Session s, int id, boolean flag, String symbol, String market) {
        long now = World.nowSeconds();
        if (symbol.startsWith("{")) {
            // the session monitor of the logged-in user: the time of the user's latest login
            World.User u = s.user;
            if (u == null) {
                s.send(Wire.removed(id, 1));
                return;
            }
            ChangeWatch watch = new ChangeWatch();
            watch.sent = saved.changed(u.cid);
            s.standing.put(id, watch);
            s.send(Wire.table(id, monitorFields(u, watch.sent)));
            return;
        }
        if (symbol.equals("FOREXRATEP.CONF")) {
            RatesWatch watch = new RatesWatch();
            watch.sent = world.forexRates(now);
            if (flag) {
                s.standing.put(id, watch);
            }
            s.send(Wire.table(id, single((short) 16121, watch.sent)));
            return;
        }
        if (symbol.endsWith(".FEST") || symbol.endsWith(".FESQ")) {
            Map<Short, String> fields = world.estimateFields(symbol);
            s.send(fields == null ? Wire.removed(id, 1) : Wire.table(id, fields));
            return;
        }
        World.Instrument i = world.findInstrument(symbol);
        int level = i == null ? -1 : entitlement(s, symbol, i);
        log("quote " + symbol + (flag ? " (standing)" : "") + " -> "
                + (i == null ? "unknown" : level < 0 ? "not entitled" : "level " + level));
        if (level < 0) {
            s.send(Wire.removed(id, i == null ? 1 : 3));
            return;
        }
        QuoteWatch watch = new QuoteWatch(i, level);
        Map<Short, String> fields = world.quoteFields(i, i.shortName, level, now);
        watch.sent.putAll(fields);
        if (flag) {
            s.standing.put(id, watch);
        }
        s.send(Wire.table(id, fields));
    }

    /** The level the symbol gets: its prefix's, or lower if the user's entitlement says so. */
    private static int entitlement(Session s, String symbol, World.Instrument i) {
        int user = World.userLevel(s.user, i.market);
        return user < 0 ? -1 : Math.max(user, World.prefixLevel(symbol));
    }

    private static Map<Short, String> monitorFields(World.User u, long changed) {
        Map<Short, String> f = new LinkedHashMap<>();
        f.put((short) 25, u.wireName());
        f.put((short) 17, String.valueOf(changed));
        return f;
    }

    private static Map<Short, String> single(short field, String value) {
        Map<Short, String> f = new LinkedHashMap<>();
        f.put(field, value);
        return f;
    }

    // ---- types 2 and 12: charts -----------------------------------------------------------

    private void chart(Session s, int id, String name, int scale) {
        World.Instrument i = world.findInstrument(name);
        int level = i == null ? -1 : entitlement(s, name, i);
        List<World.Bar> bars = level < 0 ? new ArrayList<>() : world.bars(i, scale, level, World.nowSeconds());
        log("chart " + name + " scale " + scale + " -> " + bars.size() + " bars");
        if (bars.isEmpty()) {
            s.send(Wire.removed(id, 1));
            return;
        }
        s.standing.put(id, new ChartWatch(i, scale, level));
        s.send(Wire.series(id, bars.subList(bars.size() - 1, bars.size()), i.decimals));
    }

    private void chartRange(Session s, int id, String name, int scale, int count, long left, long top) {
        World.Instrument i = world.findInstrument(name);
        int level = i == null ? -1 : entitlement(s, name, i);
        if (level < 0) {
            s.send(Wire.removed(id, 1));
            return;
        }
        List<World.Bar> bars = World.range(world.bars(i, scale, level, World.nowSeconds()), left, top, count);
        log("chart range " + name + " scale " + scale + " [" + left + ", " + top + "] max " + count + " -> " + bars.size());
        s.send(Wire.series(id, bars, i.decimals));
    }

    // ---- types 3 and 10: lists ------------------------------------------------------------

    private boolean isCalendar(String name) {
        return name.equals(world.settings.get("calendar").split("\\|")[0]);
    }

    private void liveList(Session s, int id, String name, String alias, int size) {
        long now = World.nowSeconds();
        List<Wire.Entry> entries = new ArrayList<>();
        if (isCalendar(name)) {
            for (World.Event e : world.events("", now - 7 * 86400L, now + 7 * 86400L, 200)) {
                entries.add(world.entry(e, now));
            }
            s.standing.put(id, new CalendarWatch());
        } else {
            World.NewsFilter filter = world.newsFilter(name);
            for (World.Story story : world.news(filter, null, now, Math.min(200, Math.max(size, 20)))) {
                entries.add(World.entry(story));
            }
            s.standing.put(id, new NewsWatch(filter));
        }
        log("live list " + name + "|" + alias + " -> " + entries.size());
        s.send(Wire.snapshot(id, entries));
    }

    @SuppressWarnings("unchecked")
    private void query(Session s, int id, String name, String alias, String category, int count, long min, long max) {
        long now = World.nowSeconds();
        Map<String, Object> json = name.startsWith("{") ? Wire.parseObject(name) : null;
        List<Wire.Entry> entries = new ArrayList<>();
        if (json != null && (json.containsKey("directory") || Long.valueOf(14).equals(json.get("req_type")))) {
            boolean browser = Long.valueOf(14).equals(json.get("req_type"));
            int pageSize = number(json.get("count"), 20);
            int first = browser ? number(json.get("page_start"), 0) * pageSize : number(json.get("index"), 0);
            List<World.Instrument> found;
            if (browser) {
                found = world.listInstruments(String.valueOf(json.getOrDefault("search", "")));
            } else {
                List<String> marketCodes = new ArrayList<>();
                for (Object m : (List<Object>) json.getOrDefault("markets", new ArrayList<>())) {
                    marketCodes.add(String.valueOf(m));
                }
                found = world.search((String) json.get("directory"), marketCodes, (String) json.get("instrument_type"),
                        (String) json.get("search_type"), String.valueOf(json.getOrDefault("search", "")));
            }
            for (int k = first; k < found.size() && k < first + pageSize; k++) {
                World.Instrument i = found.get(k);
                entries.add(new Wire.Entry(false, k, i.symbol, Wire.json(world.instrumentJson(i, s.user))));
            }
            log((browser ? "market instruments " : "instrument search ") + json.get("search") + " -> "
                    + entries.size() + " of " + found.size());
            s.send(entries.isEmpty() ? Wire.removed(id, 1) : Wire.events(id, entries));
            return;
        }
        if (isCalendar(name)) {
            for (World.Event e : world.events(category, min, max, count)) {
                entries.add(world.entry(e, now));
            }
            log("calendar " + category + " [" + min + ", " + max + "] -> " + entries.size());
            s.send(Wire.events(id, entries));
            return;
        }
        World.NewsFilter filter = world.newsFilter(name);
        filter.start = Math.max(filter.start, min);
        filter.end = max > 0 && (filter.end <= 0 || max < filter.end) ? max : filter.end;
        if (filter.countryCodes) {
            // "P^ALL_CTR": for each provider, the countries it has news for, as one string of
            // two-letter codes
            for (String provider : filter.providers.keySet()) {
                Set<String> codes = new LinkedHashSet<>();
                for (World.Story story : world.stories) {
                    if (story.provider.equals(provider) && story.time <= now && story.time >= filter.start) {
                        for (String c : story.countries) {
                            codes.add(c.toLowerCase(Locale.ROOT));
                        }
                    }
                }
                entries.add(new Wire.Entry(false, (int) now, provider, String.join("", codes)));
            }
        } else {
            for (World.Story story : world.news(filter, category, now, count > 0 ? count : filter.count)) {
                entries.add(World.entry(story));
            }
        }
        log("news query " + name + "|" + alias + " text '" + category + "' -> " + entries.size());
        s.send(Wire.events(id, entries));
    }

    private static int number(Object o, int fallback) {
        return o instanceof Number ? ((Number) o).intValue() : fallback;
    }

    // ---- type 4: texts --------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private void keyValue(Session s, int id, String key, String value) throws IOException {
        long now = World.nowSeconds();
        Map<String, Object> json = key.startsWith("{") ? Wire.parseObject(key) : null;
        if (json == null) {
            // a story: "<story id>|<feed type>", the id followed by its instruments in braces
            String text = null;
            for (World.Story story : world.stories) {
                if (story.id.equals(key.replaceFirst("\\{.*", "")) && story.time <= now) {
                    text = story.body;
                }
            }
            for (World.Event e : world.events) {
                if (e.id.equals(key)) {
                    text = e.story;
                }
            }
            log("story " + key + (text == null ? " -> unknown" : ""));
            s.send(text == null ? Wire.removed(id, 1) : Wire.text(id, text));
            return;
        }
        if (Boolean.TRUE.equals(json.get("History"))) {
            String storyId = String.valueOf(json.get("StoryId"));
            World.Event found = null;
            for (World.Event e : world.events) {
                if (e.id.equals(storyId)) {
                    found = e;
                }
            }
            if (found == null) {
                s.send(Wire.removed(id, 1));
                return;
            }
            List<Object> history = new ArrayList<>();
            for (World.Event e : world.events) {
                if (world.sameSeries(e, found)) {
                    history.add(Wire.parseJson(world.eventJson(e, now)));
                }
            }
            s.send(Wire.text(id, Wire.json(Wire.obj("f2", found.story, "f11", history))));
            return;
        }
        int type = number(json.get("req_type"), -1);
        log("request " + type + (json.containsKey("file_name") ? " " + json.get("file_name") : "")
                + (json.containsKey("pref_type") ? " " + json.get("pref_type") : ""));
        switch (type) {
            case 15: {
                String[] names = String.valueOf(json.get("user_name")).split(Pattern.quote("\\\\"), 2);
                World.User u = names.length == 2 ? world.findUser(names[0], names[1]) : null;
                if (u == null || !u.password.equals(String.valueOf(json.get("user_pass")))) {
                    log("login " + json.get("user_name") + " refused");
                    s.send(Wire.removed(id, 2));
                    return;
                }
                s.user = u;
                log("login " + json.get("user_name") + " ok");
                s.send(Wire.text(id, Wire.json(Wire.obj("CID", u.cid, "DL", u.delayed, "NEWS", u.news,
                        "RT", u.realTime, "APPS", List.of(world.settings.get("app")), "EOD", u.endOfDay))));
                return;
            }
            case 16: {
                // the product request starts the user's session; the user's sessions elsewhere
                // hear of it through their monitors and end
                long time = s.user != null ? saved.touch(s.user.cid, s.id) : System.currentTimeMillis();
                s.send(Wire.text(id, Wire.json(Wire.obj("time", String.valueOf(time)))));
                return;
            }
            case 17:
                s.user = null;
                return;
            case 12: {
                // the app takes only a text answer here: a company without data gets an empty one
                String isin = String.valueOf(json.get("isin"));
                if (Boolean.TRUE.equals(json.get("includeStatistics"))) {
                    s.send(Wire.text(id, Wire.json(Wire.obj("time_statistics", world.keyFigureRows(isin)))));
                } else {
                    String description = world.profiles.get(isin);
                    s.send(Wire.text(id, Wire.json(description == null ? Wire.obj()
                            : Wire.obj("description", description))));
                }
                return;
            }
            case 13: {
                String text = world.referenceFile(String.valueOf(json.get("file_name")));
                s.send(text == null ? Wire.removed(id, 1) : Wire.text(id, text));
                return;
            }
            case 20:
            case 21:
            case 22:
            case 23:
                s.send(Wire.text(id, Wire.json(preferences(s, type, json))));
                return;
            default:
                s.send(Wire.removed(id, 1));
        }
    }

    // ---- online quote lists and workspaces ------------------------------------------------

    /** Saved lists (MMQL) and workspaces (MMWS) per user name, by id, in saving order. */
    final class Saved {
        final Map<String, Map<String, Map<String, Object>>> byUser = new HashMap<>();
        final Map<String, Long> changes = new HashMap<>();
        final Map<String, Map<Integer, Wire.MapObj>> alerts = new HashMap<>();
        final Map<String, List<Wire.MapObj>> deleted = new HashMap<>();
        final Map<String, List<Wire.MapObj>> triggered = new HashMap<>();
        final Map<String, Map<Integer, Wire.MapObj>> devices = new HashMap<>();
        final Set<String> delivered = new LinkedHashSet<>();
        final List<Object> statistics = new ArrayList<>();
        int nextId = 100;

        /** The time of the user's latest login (its product request), 0 before any. */
        synchronized long changed(String user) {
            return changes.getOrDefault(user, 0L);
        }

        /** The session of the user's latest login, which need not hear of it. */
        final Map<String, String> changedIn = new HashMap<>();

        /** Notes a login of the user in the session; returns its time. */
        synchronized long touch(String user, String sessionId) {
            long now = Math.max(System.currentTimeMillis(), changed(user) + 1);
            changes.put(user, now);
            changedIn.put(user, sessionId);
            return now;
        }

        /**
         * The user's saved preferences of one type; a super-user ("SU_" name) starts with the
         * data's lists as quote lists and one workspace holding them all.
         */
        synchronized Map<String, Map<String, Object>> of(String user, String type) {
            Map<String, Map<String, Object>> prefs = byUser.get(user + "/" + type);
            if (prefs == null) {
                prefs = new LinkedHashMap<>();
                byUser.put(user + "/" + type, prefs);
                if (user.startsWith("SU_")) {
                    List<Object> pages = new ArrayList<>();
                    for (Map.Entry<String, String[]> list : world.lists.entrySet()) {
                        Map<String, Object> data = listData(list.getValue());
                        if ("MMQL".equals(type)) {
                            prefs.put(list.getKey(), Wire.obj("ID", list.getKey(), "Name", list.getValue()[0], "data", data));
                        }
                        Map<String, Object> page = new LinkedHashMap<>(data);
                        page.put("Name", list.getValue()[0]);
                        page.put("UID", list.getKey());
                        pages.add(page);
                    }
                    if ("MMWS".equals(type)) {
                        prefs.put("WS1", Wire.obj("ID", "WS1", "Name", "Markets", "data", pages));
                    }
                }
            }
            return prefs;
        }
    }

    /** A list in the saved form: one page of symbols with the default columns. */
    private static Map<String, Object> listData(String[] list) {
        List<Object> symbols = new ArrayList<>(List.of(list).subList(1, list.length));
        List<Object> mask = new ArrayList<>();
        int[][] columns = {{1000001, 20}, {3, 15}, {6, 15}, {19, 20}, {12, 20}, {13, 20}, {5800, 20}};
        for (int[] c : columns) {
            mask.add(Wire.obj("FID", (long) c[0], "Width", (long) c[1]));
        }
        return Wire.obj("HideSC", 0L, "Cur", List.of("Default"), "Mask", List.of(mask), "Symbols", List.of(symbols));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> preferences(Session s, int type, Map<String, Object> json) {
        String user = String.valueOf(json.get("user_name"));
        String prefType = String.valueOf(json.getOrDefault("pref_type", "MMQL"));
        String prefId = String.valueOf(json.getOrDefault("pref_id", ""));
        synchronized (saved) {
            if (type == 20) {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> p : saved.of(user, prefType).values()) {
                    items.add(Wire.obj("ID", p.get("ID"), "Name", p.get("Name")));
                }
                return Wire.obj("data", items);
            }
            if (type == 21) {
                boolean workspace = json.containsKey("androidWorkspaceQuoteLists");
                Map<String, Object> p = find(saved.of(user, workspace ? "MMWS" : "MMQL"), prefId);
                if (p == null && !workspace) {
                    // a page of a workspace asked for by its name
                    for (Map<String, Object> ws : saved.of(user, "MMWS").values()) {
                        for (Object page : (List<?>) ws.get("data")) {
                            Map<?, ?> pm = (Map<?, ?>) page;
                            if (prefId.equals(pm.get("Name")) || prefId.equals(pm.get("UID"))) {
                                return Wire.obj("data", pm);
                            }
                        }
                    }
                }
                return p == null ? Wire.obj("error", "true") : Wire.obj("data", p.get("data"));
            }
            if (type == 22) {
                Map<String, Map<String, Object>> prefs = saved.of(user, prefType);
                Map<String, Object> existing = find(prefs, prefId);
                String id = existing != null ? String.valueOf(existing.get("ID")) : String.valueOf(saved.nextId++);
                Object data = json.get("pref_data");
                if (data instanceof String) {
                    data = Wire.parseJson((String) data);
                }
                if ("MMWS".equals(prefType) && data instanceof List) {
                    // a workspace's new quote lists get their ids here, as the app reads them back
                    for (Object page : (List<?>) data) {
                        ((Map<String, Object>) page).putIfAbsent("UID", String.valueOf(saved.nextId++));
                    }
                }
                prefs.put(id, Wire.obj("ID", id, "Name", json.getOrDefault("pref_name", id), "data", data));
                return Wire.obj("error", "false", "data", id);
            }
            Map<String, Map<String, Object>> lists = saved.of(user, "MMQL");
            Map<String, Object> p = find(lists, prefId);
            if (p == null) {
                lists = saved.of(user, "MMWS");
                p = find(lists, prefId);
            }
            if (p == null) {
                return Wire.obj("error", "true");
            }
            lists.remove(String.valueOf(p.get("ID")));
            return Wire.obj("error", "false");
        }
    }

    private static Map<String, Object> find(Map<String, Map<String, Object>> prefs, String idOrName) {
        Map<String, Object> p = prefs.get(idOrName);
        if (p == null) {
            for (Map<String, Object> candidate : prefs.values()) {
                if (idOrName.equals(candidate.get("Name"))) {
                    return candidate;
                }
            }
        }
        return p;
    }

    // ---- type 0x25: alerts and push devices -----------------------------------------------

    private void mapObject(Session s, int id, boolean flag, Wire.MapObj m) {
        // requests without a user id (deletions, devices) are the user's that subscribed here
        String userId = m.string(USER_ID, s.user != null ? s.user.cid : "");
        for (Object w : s.standing.values()) {
            userId = w instanceof AlertChannel && !m.has(USER_ID) ? ((AlertChannel) w).userId : userId;
        }
        String user = userId.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        log("map object " + m.objectId + " user " + user);
        synchronized (saved) {
            Map<Integer, Wire.MapObj> alerts = saved.alerts.computeIfAbsent(user, k -> new LinkedHashMap<>());
            List<Wire.MapObj> deleted = saved.deleted.computeIfAbsent(user, k -> new ArrayList<>());
            Map<Integer, Wire.MapObj> devices = saved.devices.computeIfAbsent(user, k -> new LinkedHashMap<>());
            switch (m.objectId) {
                case 15:
                case 26:
                    s.standing.put(id, new AlertChannel(userId));
                    break;
                case 24:
                    s.send(Wire.map(id, new Wire.MapObj(0).put(USER_ID, new String[] {userId})));
                    break;
                case 3:
                    s.send(Wire.map(id, new Wire.MapObj(3).put(PUSH_DEVICES_ARRAY, devices.values().toArray(new Wire.MapObj[0]))));
                    break;
                case 7: {
                    List<Wire.MapObj> listed = new ArrayList<>();
                    for (Wire.MapObj alert : alerts.values()) {
                        listed.add(daysLeft(alert.copy(alert.objectId), now));
                    }
                    Wire.MapObj holder = new Wire.MapObj(USER_ALERTS).put(ALERTS_HOLDER, listed.toArray(new Wire.MapObj[0]));
                    s.send(Wire.map(id, new Wire.MapObj(7).put(DATA_HOLDER, new Wire.MapObj[] {holder})));
                    break;
                }
                case 12:
                case 13: {
                    // 12 asks for the deleted alerts, answered as 13; 13 for the triggered ones,
                    // answered as 12
                    long start = m.number(STARTDATE, 0), end = m.number(ENDDATE, Long.MAX_VALUE);
                    List<Wire.MapObj> inRange = new ArrayList<>();
                    for (Wire.MapObj d : m.objectId == 12 ? deleted : saved.triggered.getOrDefault(user, new ArrayList<>())) {
                        long when = d.number(m.objectId == 12 ? DELETION_DATE : TRIGGER_DATE, 0);
                        if (when >= start && when <= end) {
                            inRange.add(d);
                        }
                    }
                    int answer = m.objectId == 12 ? 13 : 12;
                    s.send(Wire.map(id, new Wire.MapObj(answer).put(ALERTS_HOLDER, inRange.toArray(new Wire.MapObj[0]))));
                    break;
                }
                case 11: {
                    Wire.MapObj alert = alerts.get((int) m.number(ALERT_ID, -1));
                    s.send(Wire.map(id, alert == null ? new Wire.MapObj(11).put(ERROR_CODE, new byte[] {4})
                            : daysLeft(alert.copy(11), now)));
                    break;
                }
                case 6:
                case 14: {
                    int alertId = m.objectId == 6 ? saved.nextId++ : (int) m.number(ALERT_ID, -1);
                    Wire.MapObj alert = m.copy(6);
                    alert.put(ALERT_ID, new int[] {alertId});
                    alert.put(USER_ID, new String[] {userId});
                    Wire.MapObj before = alerts.get(alertId);
                    alert.put(STARTDATE, new long[] {before != null ? before.number(STARTDATE, now) : now});
                    long days = m.number(DAYS_TO_LIVE, 30);
                    alert.put(EXPIRATION_DATE, new long[] {now + days * 86400000L});
                    alerts.put(alertId, alert);
                    if (m.objectId == 6) {
                        s.send(Wire.map(id, alert));
                    }
                    notifyUser(user, m.objectId == 6 ? 1 : 3, new int[] {alertId}, m.string(COOKIE, ""));
                    break;
                }
                case 31: {
                    List<Integer> ids = new ArrayList<>();
                    for (long a : m.numbers(ALERT_ID)) {
                        Wire.MapObj alert = alerts.remove((int) a);
                        if (alert != null) {
                            Wire.MapObj gone = alert.copy(6);
                            gone.put(DELETION_DATE, new long[] {now});
                            gone.put(DELETION_REASON, new String[] {"deleted by user"});
                            deleted.add(gone);
                            ids.add((int) a);
                        }
                    }
                    if (!ids.isEmpty()) {
                        notifyUser(user, 2, ids.stream().mapToInt(Integer::intValue).sorted().toArray(), "");
                    }
                    break;
                }
                case 1: {
                    int deviceId = (int) m.number(PUSH_DEVICES_ID, -1);
                    if (deviceId < 0 || !devices.containsKey(deviceId)) {
                        deviceId = deviceId < 0 ? saved.nextId++ : deviceId;
                    }
                    Wire.MapObj device = devices.getOrDefault(deviceId, new Wire.MapObj(35));
                    device.fields.putAll(m.fields);
                    device.put(PUSH_DEVICES_ID, new int[] {deviceId});
                    device.put(PUSH_DEVICE_STATE, new boolean[] {true});
                    device.put(PUSH_LAST_ACTION_TIMESTAMP, new long[] {now});
                    if (!device.has(PUSH_SOURCES)) {
                        device.put(PUSH_SOURCES, new String[] {""});
                    }
                    devices.put(deviceId, device);
                    s.send(Wire.map(id, new Wire.MapObj(1).put(PUSH_DEVICES_ID, new int[] {deviceId})));
                    break;
                }
                case 2: {
                    for (long d : m.numbers(PUSH_DEVICES_ID)) {
                        Wire.MapObj device = devices.get((int) d);
                        if (device != null) {
                            device.put(PUSH_DEVICE_STATE, new boolean[] {false});
                            device.put(PUSH_LAST_ACTION_TIMESTAMP, new long[] {now});
                        }
                    }
                    s.send(Wire.map(id, new Wire.MapObj(2).put(PUSH_DEVICES_ID, m.fields.getOrDefault(PUSH_DEVICES_ID, new int[0]))));
                    break;
                }
                case 39: {
                    Wire.MapObj device = devices.get((int) m.number(PUSH_DEVICES_ID, -1));
                    if (device != null) {
                        // each "id|0/1" replaces the device's state of that source; the list is ','-separated
                        Map<String, String> sources = new LinkedHashMap<>();
                        for (String source : (device.string(PUSH_SOURCES, "") + "," + String.join(",", m.strings(PUSH_SOURCES))).split(",")) {
                            if (!source.isEmpty()) {
                                sources.put(source.split("\\|")[0], source);
                            }
                        }
                        device.put(PUSH_SOURCES, new String[] {String.join(",", sources.values())});
                        notifyUser(user, 10, new int[0], ""); // devices changed: the sessions reload them
                    }
                    break;
                }
                case 40:
                    // "id|name" per device
                    for (String rename : m.strings(PUSH_DEVICE_NAME)) {
                        String[] p = rename.split("\\|", 2);
                        Wire.MapObj device = p.length == 2 && p[0].matches("-?\\d+") ? devices.get(Integer.parseInt(p[0])) : null;
                        if (device != null) {
                            device.put(PUSH_DEVICES_NAME, new String[] {p[1]});
                        }
                    }
                    break;
                case 41:
                    for (long d : m.numbers(DELETE_DEVICES)) {
                        devices.remove((int) d);
                    }
                    break;
                case 17:
                    s.send(Wire.map(id, inbox(s, user, m.number(PUSH_DEVICES_ID, -1))));
                    break;
                case 19:
                case 21:
                case 43:
                    for (long n : m.numbers(m.objectId == 19 ? NEWS_ID : ALERT_ID)) {
                        saved.delivered.add(user + "/" + m.objectId + "/" + n);
                    }
                    break;
                case 22:
                case 42: {
                    Wire.MapObj alert = alerts.get((int) m.number(ALERT_ID, -1));
                    for (Wire.MapObj t : saved.triggered.getOrDefault(user, new ArrayList<>())) {
                        alert = t.number(ALERT_ID, -1) == m.number(ALERT_ID, -2) ? t : alert;
                    }
                    Map<String, Object> condition = alert == null ? null : condition(alert);
                    World.Instrument i = condition == null ? null : world.findInstrument(String.valueOf(condition.get("symbol")));
                    Wire.MapObj story = new Wire.MapObj(m.objectId);
                    story.put(EMAIL_CONTENT, new String[] {alert == null ? "" : alert.string(EMAIL_CONTENT, "")});
                    story.put(INSTRUMENT, new String[] {i == null ? "" : i.symbol});
                    story.put(PROVIDER, new String[] {i == null ? "" : i.market.code});
                    story.put(INSTRUMENT_NAME, new String[] {i == null ? "" : i.name});
                    s.send(Wire.map(id, story));
                    break;
                }
                default:
                    s.send(Wire.map(id, new Wire.MapObj(m.objectId).put(ERROR_CODE, new byte[] {1})));
            }
        }
    }

    /** Tells the user's sessions with an alert channel (object 25) what changed. */
    private void notifyUser(String user, int type, int[] alertIds, String cookie) {
        for (Session other : sessions.values()) {
            for (Map.Entry<Integer, Object> w : other.standing.entrySet()) {
                if (w.getValue() instanceof AlertChannel && ((AlertChannel) w.getValue()).userId.equalsIgnoreCase(user)) {
                    Wire.MapObj note = new Wire.MapObj(25);
                    note.put(USER_ID, new String[] {((AlertChannel) w.getValue()).userId});
                    note.put(NOTIFICATION_TYPE, new int[] {type});
                    note.put(ALERT_ID, alertIds);
                    note.put(COOKIE, new String[] {cookie});
                    other.send(Wire.map(w.getKey(), note));
                    break;
                }
            }
        }
    }

    /**
     * The notification inbox: today's stories of the user's news, less the sources that the asking
     * device has switched off, and the price alerts triggered for the device, not yet marked
     * delivered.
     */
    private Wire.MapObj inbox(Session s, String user, long device) {
        long now = World.nowSeconds();
        Map<String, String> pushSources = userConfig("<notification id=\"(\\d+)\"[^>]*source=\"(\\w+)\"");
        Set<String> off = new HashSet<>();
        Wire.MapObj asking = saved.devices.getOrDefault(user, new HashMap<>()).get((int) device);
        for (String source : asking == null ? new String[0] : asking.string(PUSH_SOURCES, "").split(",")) {
            if (source.endsWith("|0")) {
                off.add(pushSources.get(source.substring(0, source.indexOf('|'))));
            }
        }
        Map<String, String> feeds = userConfig(">(\\w+)(\\|\\w+)</newsProvider>");
        List<Wire.MapObj> news = new ArrayList<>();
        for (World.Story story : world.stories) {
            boolean entitled = s.user == null || s.user.news.contains(story.provider);
            if (entitled && !off.contains(story.provider) && story.time <= now && story.time > now - 86400L
                    && !saved.delivered.contains(user + "/19/" + story.id) && news.size() < 10) {
                Wire.MapObj item = new Wire.MapObj(16);
                item.put(TIMESTAMP, new long[] {story.time * 1000L});
                item.put(HEADLINE, new String[] {story.headline});
                item.put(NEWS_ID, new int[] {Integer.parseInt(story.id)});
                item.put(STORY_ID, new String[] {story.id});
                item.put(SOURCE_PROVIDER, new String[] {story.provider + feeds.getOrDefault(story.provider, "")});
                news.add(item);
            }
        }
        // the triggered price alerts sent to the asking device, not yet marked delivered
        List<Wire.MapObj> alerts = new ArrayList<>();
        for (Wire.MapObj t : saved.triggered.getOrDefault(user, new ArrayList<>())) {
            List<String> devices = List.of(t.string(PUSH_DEVICES, "").split(","));
            if (devices.contains(String.valueOf(device)) && !saved.delivered.contains(user + "/21/" + t.number(ALERT_ID, -1))) {
                alerts.add(new Wire.MapObj(9).put(TRIGGER_DATE, new long[] {t.number(TRIGGER_DATE, 0)})
                        .put(PUSH_MESSAGE, new String[] {t.string(EMAIL_SUBJECT, "")})
                        .put(ALERT_ID, new int[] {(int) t.number(ALERT_ID, -1)}));
            }
        }
        return new Wire.MapObj(17).put(NEWS_HOLDER, news.toArray(new Wire.MapObj[0]))
                .put(ALERTS_HOLDER, alerts.toArray(new Wire.MapObj[0])).put(TRADES_HOLDER, new Wire.MapObj[0]);
    }

    /**
     * What the pattern's two groups find in the user config the server hands out, the first group
     * the key: the news providers' feeds by code ("MKTW" -> "|sungard" of "MKTW|sungard"), the push
     * notifications' sources by id.
     */
    private Map<String, String> userConfig(String pattern) {
        Map<String, String> found = new HashMap<>();
        try {
            Matcher m = Pattern.compile(pattern).matcher(Files.readString(world.assetsDir.resolve("config/configUser.xml")));
            while (m.find()) {
                found.put(m.group(1), m.group(2));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return found;
    }

    /** An alert as the client reads it: its days to live counted from today to its expiry's day. */
    private static Wire.MapObj daysLeft(Wire.MapObj alert, long now) {
        long days = alert.number(EXPIRATION_DATE, now) / 86400000L - now / 86400000L;
        return alert.put(DAYS_TO_LIVE, new int[] {(int) days});
    }

    // ---- alerts that trigger --------------------------------------------------------------

    /** The condition of an alert: the JSON after "SHOW|" in its ALERT_CONDITION; null if unreadable. */
    private static Map<String, Object> condition(Wire.MapObj alert) {
        String text = alert.string(ALERT_CONDITION, "");
        return Wire.parseObject(text.substring(text.indexOf('|') + 1));
    }

    /**
     * The value of the watched quote field when an alert's threshold condition holds at the real-time
     * quote ("<" triggers once the value is below the threshold, ">=" once it is at or above it, and
     * so on), else null.
     */
    private Double triggerValue(Wire.MapObj alert, long now) {
        Map<String, Object> c = condition(alert);
        World.Instrument i = c == null ? null : world.findInstrument(String.valueOf(c.get("symbol")));
        if (i == null || !"threshold".equals(c.get("kind")) || !(c.get("field") instanceof Number)
                || !(c.get("threshold") instanceof Number)) {
            return null;
        }
        String text = world.priceFields(i, world.quote(i, 0, now), now).get(((Number) c.get("field")).shortValue());
        double value;
        try {
            value = Double.parseDouble(text);
        } catch (RuntimeException e) {
            return null;
        }
        double level = ((Number) c.get("threshold")).doubleValue();
        boolean holds;
        switch (String.valueOf(c.get("label"))) {
            case "<": holds = value < level; break;
            case "<=": holds = value <= level; break;
            case ">": holds = value > level; break;
            case ">=": holds = value >= level; break;
            default: holds = false;
        }
        return holds ? value : null;
    }

    /**
     * Moves each active alert whose condition holds to the user's triggered alerts, stamped with the
     * trigger date and value and with its e-mail's placeholders filled, and tells the user's sessions
     * (object 25, type 5).
     */
    private void triggerAlerts(long now) {
        synchronized (saved) {
            for (Map.Entry<String, Map<Integer, Wire.MapObj>> user : saved.alerts.entrySet()) {
                List<Integer> fired = new ArrayList<>();
                for (Wire.MapObj alert : user.getValue().values()) {
                    Double value = triggerValue(alert, now);
                    if (value == null) {
                        continue;
                    }
                    Map<String, Object> c = condition(alert);
                    World.Instrument i = world.findInstrument(String.valueOf(c.get("symbol")));
                    String date = java.time.Instant.ofEpochSecond(now).toString();
                    Wire.MapObj t = alert.copy(6);
                    t.put(TRIGGER_DATE, new long[] {now * 1000L});
                    t.put(TRIGGER_VALUE, new String[] {world.format(i, value)});
                    for (int field : new int[] {EMAIL_SUBJECT, EMAIL_CONTENT}) {
                        t.put(field, new String[] {alert.string(field, "").replace("${INSTRUMENT}", i.shortName)
                                .replace("${CURRENT_VALUE}", world.format(i, value)).replace("${DATE}", date)});
                    }
                    saved.triggered.computeIfAbsent(user.getKey(), k -> new ArrayList<>()).add(t);
                    fired.add((int) alert.number(ALERT_ID, -1));
                }
                for (int id : fired) {
                    user.getValue().remove(id);
                    notifyUser(user.getKey(), 5, new int[] {id}, "");
                }
            }
        }
    }

    // ---- updates --------------------------------------------------------------------------

    /**
     * Every second: moves the prices; every other second sends the changed quote fields and chart
     * ticks; every five seconds the stories and calendar results that came out, the rates and
     * the user's later logins elsewhere. Also ends sessions nobody polled for ten minutes.
     */
    private void tick() {
        try {
            long now = World.nowSeconds();
            ticks++;
            Map<World.Instrument, Double> traded = new HashMap<>();
            if (ticks % 2 == 0) {
                for (World.Instrument i : world.instruments.values()) {
                    double volume = world.tick(i, now);
                    if (!Double.isNaN(volume)) {
                        traded.put(i, volume);
                    }
                }
            }
            if (ticks % 2 == 0) {
                triggerAlerts(now);
            }
            boolean slow = ticks % 5 == 0;
            for (Session s : sessions.values()) {
                if (!s.streaming && System.currentTimeMillis() - s.lastSeen > 600_000L) {
                    sessions.remove(s.id);
                    continue;
                }
                for (Map.Entry<Integer, Object> e : s.standing.entrySet()) {
                    update(s, e.getKey(), e.getValue(), now, traded, slow);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void update(Session s, int id, Object watch, long now, Map<World.Instrument, Double> traded, boolean slow) {
        if (watch instanceof QuoteWatch && traded.size() > 0) {
            QuoteWatch q = (QuoteWatch) watch;
            if (q.level == 2) {
                return;
            }
            Map<Short, String> fields = world.priceFields(q.instrument, world.quote(q.instrument, q.level, now), now);
            Map<Short, String> changed = new LinkedHashMap<>();
            for (Map.Entry<Short, String> f : fields.entrySet()) {
                if (f.getKey() != 16001 && !f.getValue().equals(q.sent.get(f.getKey()))) {
                    changed.put(f.getKey(), f.getValue());
                }
            }
            if (!changed.isEmpty()) {
                changed.put((short) 16001, fields.get((short) 16001));
                q.sent.putAll(changed);
                s.send(Wire.table(id, changed));
            }
        } else if (watch instanceof ChartWatch) {
            ChartWatch c = (ChartWatch) watch;
            Double volume = traded.get(c.instrument);
            if (volume != null && c.level == 0) {
                World.Quote q = world.quote(c.instrument, 0, now);
                long time = c.scale <= 0 ? now : now - Math.floorMod(now, (long) c.scale);
                Map<Integer, Double> tick = new LinkedHashMap<>();
                tick.put(100, (double) time);
                tick.put(104, q.last);
                tick.put(105, volume);
                tick.put(106, q.high);
                s.send(Wire.tick(id, c.instrument.sequence, tick));
            }
        } else if (slow && watch instanceof NewsWatch) {
            NewsWatch n = (NewsWatch) watch;
            for (World.Story story : world.stories) {
                if (story.time > n.checked && world.matches(story, n.filter, null, now)) {
                    s.send(Wire.update(id, World.entry(story)));
                }
            }
            n.checked = now;
        } else if (slow && watch instanceof CalendarWatch) {
            CalendarWatch c = (CalendarWatch) watch;
            for (World.Event e : world.events) {
                if (e.time > c.checked && e.time <= now) {
                    s.send(Wire.update(id, world.entry(e, now)));
                }
            }
            c.checked = now;
        } else if (slow && watch instanceof RatesWatch) {
            RatesWatch r = (RatesWatch) watch;
            String rates = world.forexRates(now);
            if (!rates.equals(r.sent)) {
                r.sent = rates;
                s.send(Wire.table(id, single((short) 16121, rates)));
            }
        } else if (slow && watch instanceof ChangeWatch && s.user != null) {
            ChangeWatch c = (ChangeWatch) watch;
            long changed = saved.changed(s.user.cid);
            if (changed > c.sent) {
                c.sent = changed;
                synchronized (saved) {
                    if (!s.id.equals(saved.changedIn.get(s.user.cid))) {
                        s.send(Wire.table(id, monitorFields(s.user, changed)));
                    }
                }
            }
        }
    }

    // ---- account pages and statistics -----------------------------------------------------

    /**
     * The account pages: "r" 0 ok, 2 invalid credentials, 3 no such account, 6 unknown page.
     * Passwords match in clear or as MD5 hex; registrations and changes are kept for the run.
     */
    private Map<String, Object> account(String page, Map<String, String> q) {
        log("account page " + page);
        synchronized (saved) {
            World.User u = q.containsKey("email") ? world.findUserByEmail(q.get("email")) : null;
            switch (page.toLowerCase(Locale.ROOT)) {
                case "login":
                    return u != null && passwordMatches(u, q.get("passw"))
                            ? Wire.obj("r", 0, "v", List.of(Wire.obj("user_group", groupName))) : Wire.obj("r", 2);
                case "registernew": {
                    if ("update".equals(q.get("type"))) {
                        return Wire.obj("r", u == null ? 3 : 0);
                    }
                    if (u != null) {
                        return Wire.obj("r", 7);
                    }
                    World.User n = new World.User();
                    World.User template = world.users.get(0);
                    n.email = q.getOrDefault("email", "");
                    n.customer = n.email;
                    n.user = q.getOrDefault("group", groupName);
                    n.password = q.getOrDefault("passw", "");
                    n.cid = "C" + (saved.nextId++);
                    n.realTime = template.realTime;
                    n.delayed = template.delayed;
                    n.endOfDay = template.endOfDay;
                    n.news = template.news;
                    world.users.add(n);
                    return Wire.obj("r", 0, "id", n.cid);
                }
                case "resetpassword":
                    if (u == null) {
                        return Wire.obj("r", 3);
                    }
                    if (q.containsKey("oldpassw")) {
                        if (!passwordMatches(u, q.get("oldpassw"))) {
                            return Wire.obj("r", 2);
                        }
                        u.password = q.get("passw");
                    }
                    return Wire.obj("r", 0);
                case "isocountries": {
                    List<Object> v = new ArrayList<>();
                    for (String[] c : world.countries) {
                        v.add(Wire.obj("c", c[0], "n", c[1]));
                    }
                    return Wire.obj("r", 0, "v", v);
                }
                case "registerlogin":
                case "resendconfemail": {
                    String id = q.getOrDefault("id", "");
                    for (World.User known : world.users) {
                        if (known.cid.equals(id) || known.email.equalsIgnoreCase(id)) {
                            return Wire.obj("r", 0);
                        }
                    }
                    return Wire.obj("r", 3);
                }
                case "requestdisclaimer":
                    return Wire.obj("r", 0, "disclaimer_id", "1", "lastUpdate", world.settings.get("asof"),
                            "text", "Prices and news are for information only.");
                case "acceptdisclaimer":
                    return Wire.obj("r", 0);
                case "gettradingaccounts":
                case "gettradingaccounttypes":
                    return Wire.obj("r", 0, "v", new ArrayList<>());
                default:
                    return Wire.obj("r", 6);
            }
        }
    }

    private static boolean passwordMatches(World.User u, String given) {
        if (given == null) {
            return false;
        }
        return given.equals(u.password) || given.equalsIgnoreCase(md5(u.password));
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The statistics uploads kept so far, oldest first. */
    public List<Object> statistics() {
        synchronized (saved) {
            return new ArrayList<>(saved.statistics);
        }
    }

    /** The statistics upload: "statistic=<JSON>&appId=<id>"; kept, answered [{"r":0}]. */
    private void statistics(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Object statistic = form.containsKey("statistic") ? Wire.parseObject(form.get("statistic")) : null;
        int r = statistic == null ? 1 : 0;
        if (statistic != null) {
            synchronized (saved) {
                saved.statistics.add(statistic);
            }
        }
        log("statistics from " + form.get("appId") + (r == 0 ? " kept" : " unreadable"));
        reply(ex, 200, "application/json", Wire.json(List.of(Wire.obj("r", r))).getBytes(StandardCharsets.UTF_8));
    }
}
