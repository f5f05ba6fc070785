package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * The market the stand-in describes, read from the data files: markets, instruments with their
 * price history, news, calendar, company data, lists, countries and accounts. The data's as-of
 * day is moved to today, so "now" falls on it; quotes, charts and lists are computed for now.
 */
final class World {

    static final class Market {
        String code, suffix, name, mic, city, country, currency;
        int open, close, delay; // minutes of the UTC day, delay in minutes
    }

    static final class Bar {
        long time; // seconds, real time
        double open, high, low, close, volume;

        Bar(long time, double open, double high, double low, double close, double volume) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.volume = volume;
        }
    }

    static final class Instrument {
        String symbol, directory, typeCode, isin, name, shortName, currency;
        Market market;
        int decimals;
        final List<Bar> daily = new ArrayList<>();
        final List<Bar> intraday = new ArrayList<>();
        // the live price moved by tick(); NaN until the first tick of a session
        double live = Double.NaN;
        double liveVolume;
        long liveTime;
        int sequence;
        // the live price was set from outside (StandInServer.setPrice) and stays until set again
        boolean held;
    }

    /** The figures of a quote at one entitlement level. */
    static final class Quote {
        double last, open, high, low, previous, volume;
        long tradeTime;
    }

    static final class Story {
        String id, provider, headline, body;
        long time;
        Set<String> countries, isins, subjects;
    }

    static final class Event {
        String id, country, currency, importance, headline, previous, consensus, actual, symbol, story;
        long time;
    }

    static final class User {
        String customer, user, password, cid, email;
        List<String> realTime, delayed, endOfDay, news;

        String wireName() {
            return customer + "\\\\" + user;
        }
    }

    static final int BAR_SECONDS = 900;

    final Path dataDir;
    final Path assetsDir;
    final long shiftSeconds;
    final Map<String, String> settings = new HashMap<>();
    final Map<String, Market> markets = new LinkedHashMap<>();
    final Map<String, Instrument> instruments = new LinkedHashMap<>();
    final Map<String, String[]> lists = new LinkedHashMap<>(); // code -> name, symbols...
    final List<Story> stories = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, String> profiles = new HashMap<>();
    final Map<String, TreeMap<Integer, Map<Short, Double>>> keyFigures = new HashMap<>();
    final Map<String, TreeMap<Integer, Map<Short, Double>>> estimates = new HashMap<>();
    final List<String[]> countries = new ArrayList<>();
    final List<User> users = new ArrayList<>();
    private final Random random = new Random(20250314L);

    World(Path dataDir, Path assetsDir) throws IOException {
        this.dataDir = dataDir;
        this.assetsDir = assetsDir;
        for (String[] r : records("settings.txt")) {
            settings.put(r[0], r.length > 2 ? r[1] + "|" + r[2] : r[1]);
        }
        LocalDate asOf = LocalDate.parse(settings.get("asof"));
        shiftSeconds = (LocalDate.now(ZoneOffset.UTC).toEpochDay() - asOf.toEpochDay()) * 86400L;
        for (String[] r : records("markets.txt")) {
            Market m = new Market();
            m.code = r[0];
            m.suffix = r[1];
            m.name = r[2];
            m.mic = r[3];
            m.city = r[4];
            m.country = r[5];
            m.currency = r[6];
            m.open = minutes(r[7]);
            m.close = minutes(r[8]);
            m.delay = Integer.parseInt(r[9]);
            markets.put(m.code, m);
        }
        for (String[] r : records("instruments.txt")) {
            Instrument i = new Instrument();
            i.symbol = r[0];
            i.market = markets.get(r[1]);
            i.directory = r[2];
            i.typeCode = r[3];
            i.isin = r[4];
            i.name = r[5];
            i.shortName = r[6];
            i.currency = r[7];
            i.decimals = Integer.parseInt(r[8]);
            instruments.put(i.symbol, i);
        }
        for (String[] r : records("history.txt")) {
            Instrument i = instruments.get(r[0]);
            boolean intraday = r[1].length() > 10;
            long time = (intraday ? LocalDateTime.parse(r[1].replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC)
                    : LocalDate.parse(r[1]).toEpochDay() * 86400L) + shiftSeconds;
            Bar bar = new Bar(time, num(r[2]), num(r[3]), num(r[4]), num(r[5]), num(r[6]));
            (intraday ? i.intraday : i.daily).add(bar);
        }
        // a listing without a history of its own (a venue trading another listing of its ISIN)
        // trades at the prices of the listing that has one
        for (Instrument i : instruments.values()) {
            for (Instrument o : instruments.values()) {
                if (i.daily.isEmpty() && !i.isin.isEmpty() && i.isin.equals(o.isin) && !o.daily.isEmpty()) {
                    i.daily.addAll(o.daily);
                    i.intraday.addAll(o.intraday);
                }
            }
        }
        for (String[] r : records("lists.txt")) {
            List<String> entry = new ArrayList<>();
            entry.add(r[1]);
            entry.addAll(Arrays.asList(r[2].split(",")));
            lists.put(r[0], entry.toArray(new String[0]));
        }
        for (String[] r : records("news.txt")) {
            Story s = new Story();
            s.id = r[0];
            s.provider = r[1];
            s.time = dataTime(r[2]);
            s.countries = set(r[3]);
            s.isins = set(r[4]);
            s.subjects = set(r[5]);
            s.headline = r[6];
            s.body = r[7];
            stories.add(s);
        }
        stories.sort((a, b) -> Long.compare(b.time, a.time));
        for (String[] r : records("calendar.txt")) {
            Event e = new Event();
            e.id = r[0];
            e.time = dataTime(r[1]);
            e.country = r[2];
            e.currency = r[3];
            e.importance = r[4];
            e.headline = r[5];
            e.previous = r[6];
            e.consensus = r[7];
            e.actual = r[8];
            e.symbol = r[9];
            e.story = r[10];
            events.add(e);
        }
        events.sort((a, b) -> Long.compare(a.time, b.time));
        for (String[] r : records("companies.txt")) {
            profiles.put(r[0], r[1]);
        }
        readFigures("keyfigures.txt", keyFigures);
        readFigures("estimates.txt", estimates);
        countries.addAll(records("countries.txt"));
        for (String[] r : records("users.txt")) {
            User u = new User();
            u.customer = r[0];
            u.user = r[1];
            u.password = r[2];
            u.cid = r[3];
            u.email = r[4];
            u.realTime = list(r[5]);
            u.delayed = list(r[6]);
            u.endOfDay = list(r[7]);
            u.news = list(r[8]);
            users.add(u);
        }
    }

    // ---- files ----------------------------------------------------------------------------

    /** The records of a data file: '|' separated fields, '#' lines and blank lines skipped. */
    List<String[]> records(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                out.add(line.split("\\|", -1));
            }
        }
        return out;
    }

    /**
     * A file the app asks for by name (req_type 13: "<path>.FILE", possibly with a folder such
     * as "Common\"): from the data directory, else the app's bundled copy. Null if neither has it.
     */
    String referenceFile(String requested) throws IOException {
        String name = requested.endsWith(".FILE") ? requested.substring(0, requested.length() - 5) : requested;
        name = name.substring(Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/')) + 1);
        for (Path dir : new Path[] {dataDir, assetsDir}) {
            Path file = dir.resolve(name);
            if (!name.isEmpty() && Files.isRegularFile(file)) {
                return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void readFigures(String file, Map<String, TreeMap<Integer, Map<Short, Double>>> into) throws IOException {
        for (String[] r : records(file)) {
            Map<Short, Double> values = new LinkedHashMap<>();
            for (String pair : r[2].split(",")) {
                String[] kv = pair.split("=");
                values.put(Short.valueOf(kv[0]), num(kv[1]));
            }
            into.computeIfAbsent(r[0], k -> new TreeMap<>()).put(Integer.valueOf(r[1]), values);
        }
    }

    private long dataTime(String dateTime) {
        return LocalDateTime.parse(dateTime.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC) + shiftSeconds;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static double num(String s) {
        return Double.parseDouble(s.trim());
    }

    private static Set<String> set(String csv) {
        return new LinkedHashSet<>(list(csv));
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    // ---- time -----------------------------------------------------------------------------

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The year the data's year offsets count from (the as-of year moved to today). */
    static int currentYear() {
        return LocalDate.now(ZoneOffset.UTC).getYear();
    }

    boolean isOpen(Market m, long seconds) {
        int minute = (int) ((seconds % 86400L) / 60L);
        return minute >= m.open && minute < m.close;
    }

    // ---- instruments and quotes -----------------------------------------------------------

    /**
     * The instrument a request names: entitlement prefixes ("/", "//", "/2/") dropped, then the
     * symbol itself, or a forex symbol by its part up to '=' ("EUR=P" is "EUR=").
     */
    Instrument findInstrument(String requested) {
        String s = stripPrefix(requested).trim();
        Instrument i = instruments.get(s);
        if (i == null && s.indexOf('=') > 0) {
            i = instruments.get(s.substring(0, s.indexOf('=') + 1));
        }
        if (i == null) {
            for (Instrument candidate : instruments.values()) {
                if (candidate.isin.equalsIgnoreCase(s)) {
                    return candidate;
                }
            }
        }
        return i;
    }

    static String stripPrefix(String s) {
        if (s.startsWith("/2/")) {
            return s.substring(3);
        }
        if (s.startsWith("//")) {
            return s.substring(2);
        }
        return s.startsWith("/") ? s.substring(1) : s;
    }

    /** 0 real time, 1 delayed, 2 end of day, from the symbol's prefix. */
    static int prefixLevel(String requested) {
        if (requested.startsWith("//")) {
            return 2;
        }
        return requested.startsWith("/") ? 1 : 0;
    }

    /** The user's level for a market: 0 real time, 1 delayed, 2 end of day, -1 none. */
    static int userLevel(User u, Market m) {
        if (u == null) {
            return 0;
        }
        if (u.realTime.contains(m.code)) {
            return 0;
        }
        if (u.delayed.contains(m.code)) {
            return 1;
        }
        return u.endOfDay.contains(m.code) ? 2 : -1;
    }

    /** The quote as the level sees it at the given time. */
    Quote quote(Instrument i, int level, long now) {
        Quote q = new Quote();
        long t = now - (level == 1 ? i.market.delay * 60L : 0L);
        int days = i.daily.size();
        if (level == 2) {
            Bar lastDay = i.daily.get(days - 1);
            q.last = lastDay.close;
            q.open = lastDay.open;
            q.high = lastDay.high;
            q.low = lastDay.low;
            q.volume = lastDay.volume;
            q.previous = days > 1 ? i.daily.get(days - 2).close : Double.NaN;
            q.tradeTime = lastDay.time + i.market.close * 60L;
            return q;
        }
        q.previous = i.daily.get(days - 1).close;
        q.last = q.previous;
        q.open = q.high = q.low = Double.NaN;
        q.tradeTime = i.daily.get(days - 1).time + i.market.close * 60L;
        for (Bar b : i.intraday) {
            if (b.time + BAR_SECONDS > t) {
                break;
            }
            if (Double.isNaN(q.open)) {
                q.open = b.open;
                q.high = b.high;
                q.low = b.low;
            }
            q.high = Math.max(q.high, b.high);
            q.low = Math.min(q.low, b.low);
            q.volume += b.volume;
            q.last = b.close;
            q.tradeTime = b.time + BAR_SECONDS;
        }
        if (level == 0 && !Double.isNaN(i.live) && (i.held || isOpen(i.market, now))) {
            q.last = i.live;
            q.volume += i.liveVolume;
            q.tradeTime = i.liveTime;
            q.open = Double.isNaN(q.open) ? i.live : q.open;
            q.high = Double.isNaN(q.high) ? i.live : Math.max(q.high, i.live);
            q.low = Double.isNaN(q.low) ? i.live : Math.min(q.low, i.live);
        }
        return q;
    }

    /**
     * Moves the live price one step towards the close of the bar running now, with some noise.
     * Only in the market's hours; returns the volume traded with the move, NaN when the price
     * did not move. A held price does not move (0).
     */
    synchronized double tick(Instrument i, long now) {
        if (i.held) {
            return 0;
        }
        if (!isOpen(i.market, now)) {
            i.live = Double.NaN;
            i.liveVolume = 0;
            return Double.NaN;
        }
        Bar running = null;
        for (Bar b : i.intraday) {
            if (b.time <= now && now < b.time + BAR_SECONDS) {
                running = b;
            }
        }
        double current = Double.isNaN(i.live) ? quote(i, 0, now).last : i.live;
        double target = running == null ? current : running.close;
        double step = (target - current) * 0.25 + random.nextGaussian() * current * 0.0004;
        double unit = Math.pow(10, -i.decimals);
        double next = Math.round((current + step) / unit) * unit;
        if (next == i.live) {
            return Double.NaN;
        }
        double traded = running == null || running.volume == 0 ? 0
                : Math.round(running.volume / (BAR_SECONDS / 2.0) * (0.5 + random.nextDouble()));
        i.live = next;
        i.liveVolume += traded;
        i.liveTime = now;
        i.sequence++;
        return traded;
    }

    String format(Instrument i, double v) {
        return format(v, i.decimals);
    }

    static String format(double v, int decimals) {
        return Double.isNaN(v) ? "N/A" : String.format(Locale.US, "%." + decimals + "f", v);
    }

    /**
     * The quote's fields by the app's field codes (fieldsMapping.txt): 16000 display name, 16002
     * name, 16012 symbol, 16007 currency, 16450 ISIN, 16463 type, 16303 decimals, 16411 symbol,
     * 16011 last, 16004 bid, 16005 ask, 16006 change, 16034 change %, 16008 open, 16013 high,
     * 16015 low, 16003 volume, 16201 previous close, 16933 trade time, 16001 local time, 16009
     * trade date (times in seconds).
     */
    Map<Short, String> quoteFields(Instrument i, String display, int level, long now) {
        Quote q = quote(i, level, now);
        Map<Short, String> f = new LinkedHashMap<>();
        f.put((short) 16000, display);
        f.put((short) 16002, i.name);
        f.put((short) 16012, i.symbol);
        f.put((short) 16007, i.currency);
        f.put((short) 16450, i.isin.isEmpty() ? "N/A" : i.isin);
        f.put((short) 16463, i.typeCode);
        f.put((short) 16303, String.valueOf(i.decimals));
        f.put((short) 16411, i.symbol);
        f.putAll(priceFields(i, q, now));
        return f;
    }

    /** The fields that move with the price. */
    Map<Short, String> priceFields(Instrument i, Quote q, long now) {
        Map<Short, String> f = new LinkedHashMap<>();
        boolean index = i.typeCode.startsWith("I");
        double spread = Math.max(Math.pow(10, -i.decimals), q.last * 0.0004);
        f.put((short) 16011, format(i, q.last));
        f.put((short) 16004, index ? "N/A" : format(i, q.last - spread / 2));
        f.put((short) 16005, index ? "N/A" : format(i, q.last + spread / 2));
        f.put((short) 16006, format(i, q.last - q.previous));
        f.put((short) 16034, format((q.last - q.previous) / q.previous * 100.0, 2));
        f.put((short) 16008, format(i, q.open));
        f.put((short) 16013, format(i, q.high));
        f.put((short) 16015, format(i, q.low));
        f.put((short) 16003, format(q.volume, 0));
        f.put((short) 16201, format(i, q.previous));
        f.put((short) 16933, String.valueOf(q.tradeTime));
        f.put((short) 16001, String.valueOf(now));
        f.put((short) 16009, String.valueOf(q.tradeTime - q.tradeTime % 86400L));
        return f;
    }

    /** USD per unit for the currencies quoted that way (EUR, GBP, GBX), from the forex quotes. */
    String forexRates(long now) {
        StringBuilder sb = new StringBuilder("USD\t1\n");
        for (Instrument i : instruments.values()) {
            if ("FX".equals(i.directory)) {
                String currency = i.symbol.substring(0, i.symbol.indexOf('='));
                double rate = quote(i, 0, now).last;
                sb.append(currency).append('\t').append(format(rate, i.decimals + 2)).append('\n');
                if ("GBP".equals(currency)) {
                    sb.append("GBX\t").append(format(rate / 100.0, i.decimals + 2)).append('\n');
                }
            }
        }
        return sb.toString();
    }

    // ---- charts ---------------------------------------------------------------------------

    /**
     * Bars at the time scale (seconds; 0 = the 15-minute bars as they are): intraday bars below a
     * day, daily bars (with today's bar built from the intraday ones) from a day up. Only what the
     * level may see at the given time; the running bar ends at the current price.
     */
    List<Bar> bars(Instrument i, int scale, int level, long now) {
        long t = now - (level == 1 ? i.market.delay * 60L : 0L);
        Quote q = quote(i, level, now);
        List<Bar> base = new ArrayList<>();
        if (scale >= 86400) {
            base.addAll(i.daily);
            if (level != 2 && !Double.isNaN(q.open)) {
                long day = t - t % 86400L;
                base.add(new Bar(day, q.open, q.high, q.low, q.last, q.volume));
            }
        } else if (level != 2) {
            double lastClose = q.previous;
            for (Bar b : i.intraday) {
                if (b.time + BAR_SECONDS <= t) {
                    base.add(b);
                    lastClose = b.close;
                } else if (b.time <= t && level == 0 && !Double.isNaN(i.live) && isOpen(i.market, now)) {
                    base.add(new Bar(b.time, lastClose, Math.max(lastClose, q.last), Math.min(lastClose, q.last),
                            q.last, i.liveVolume));
                }
            }
        }
        if (scale <= 0) {
            return base;
        }
        List<Bar> out = new ArrayList<>();
        for (Bar b : base) {
            long bucket = b.time - Math.floorMod(b.time, (long) scale);
            Bar last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && last.time == bucket) {
                last.high = Math.max(last.high, b.high);
                last.low = Math.min(last.low, b.low);
                last.close = b.close;
                last.volume += b.volume;
            } else {
                out.add(new Bar(bucket, b.open, b.high, b.low, b.close, b.volume));
            }
        }
        return out;
    }

    /** At most count bars, the newest ones with start <= time <= end (0 and -1 mean open). */
    static List<Bar> range(List<Bar> bars, long start, long end, int count) {
        List<Bar> out = new ArrayList<>();
        for (Bar b : bars) {
            if ((start <= 0 || b.time >= start) && (end <= 0 || b.time <= end)) {
                out.add(b);
            }
        }
        return count > 0 && out.size() > count ? out.subList(out.size() - count, out.size()) : out;
    }

    // ---- news and calendar ----------------------------------------------------------------

    /** A news request's filter: providers, with an instrument or country each, or a JSON query. */
    static final class NewsFilter {
        final Map<String, String> providers = new LinkedHashMap<>(); // provider -> isin/symbol or ""
        final Map<String, String> countryOf = new HashMap<>();
        boolean countryCodes; // "P^ALL_CTR": the answer lists the providers' countries
        List<String> keywords = new ArrayList<>();
        Set<String> instrumentsAny = new LinkedHashSet<>();
        Set<String> subjects = new LinkedHashSet<>();
        Set<String> currencies = new LinkedHashSet<>();
        Set<String> regions = new LinkedHashSet<>();
        boolean all = false;
        long start, end;
        int count = 200;
    }

    /** Reads "P1;P2#ISIN;P3^de" or a JSON query ({"source":..,"instrument":..,...}). */
    NewsFilter newsFilter(String name) {
        NewsFilter f = new NewsFilter();
        Map<String, Object> json = name.trim().startsWith("{") ? Wire.parseObject(name) : null;
        if (json != null) {
            for (String p : String.valueOf(json.getOrDefault("source", "")).split("[;,]")) {
                addProvider(f, p.trim());
            }
            // "/EUR OR /JPY", or the news search's "isin,symbol" keys joined by commas
            for (String i : String.valueOf(json.getOrDefault("instrument", "")).split(" OR |,")) {
                if (!stripPrefix(i.trim()).isEmpty()) {
                    f.instrumentsAny.add(stripPrefix(i.trim()));
                }
            }
            for (String k : String.valueOf(json.getOrDefault("keywords", "")).split("\\s+")) {
                if (!k.isEmpty()) {
                    f.keywords.add(k.toLowerCase(Locale.ROOT));
                }
            }
            f.subjects.addAll(list(String.valueOf(json.getOrDefault("subject", "")).replace(';', ',')));
            f.currencies.addAll(list(String.valueOf(json.getOrDefault("currency", "")).replace(';', ',')));
            f.regions.addAll(list(String.valueOf(json.getOrDefault("region", "")).replace(';', ',')));
            f.all = Boolean.TRUE.equals(json.get("is_and"));
            f.start = json.get("start_date") instanceof Number ? ((Number) json.get("start_date")).longValue() : 0;
            f.end = json.get("end_date") instanceof Number ? ((Number) json.get("end_date")).longValue() : 0;
            if (json.get("count") instanceof Number) {
                f.count = ((Number) json.get("count")).intValue();
            }
        } else {
            for (String p : name.split(";")) {
                addProvider(f, p.trim());
            }
        }
        return f;
    }

    private static void addProvider(NewsFilter f, String spec) {
        if (spec.isEmpty()) {
            return;
        }
        int hash = spec.indexOf('#');
        int caret = spec.indexOf('^');
        if (caret > 0) {
            String provider = spec.substring(0, caret);
            String country = spec.substring(caret + 1);
            if ("ALL_CTR".equals(country)) {
                f.countryCodes = true;
            } else {
                f.countryOf.put(provider, country);
            }
            f.providers.put(provider, "");
        } else if (hash > 0) {
            f.providers.put(spec.substring(0, hash), spec.substring(hash + 1));
        } else {
            f.providers.put(spec, "");
        }
    }

    /** Whether the story is out at the time and passes the filter and the search text. */
    boolean matches(Story s, NewsFilter f, String text, long now) {
        if (s.time > now || (f.start > 0 && s.time < f.start) || (f.end > 0 && s.time > f.end)) {
            return false;
        }
        if (!f.providers.isEmpty()) {
            if (!f.providers.containsKey(s.provider)) {
                return false;
            }
            String instrument = f.providers.get(s.provider);
            if (!instrument.isEmpty() && !mentions(s, instrument)) {
                return false;
            }
            String country = f.countryOf.get(s.provider);
            if (country != null && !s.countries.contains(country.toUpperCase(Locale.ROOT))) {
                return false;
            }
        }
        List<Boolean> tests = new ArrayList<>();
        if (!f.instrumentsAny.isEmpty()) {
            boolean any = false;
            for (String i : f.instrumentsAny) {
                any |= mentions(s, i);
            }
            tests.add(any);
        }
        if (!f.subjects.isEmpty()) {
            tests.add(!Collections.disjoint(f.subjects, s.subjects));
        }
        if (!f.currencies.isEmpty()) {
            boolean any = false;
            for (String c : f.currencies) {
                any |= s.headline.contains(c) || s.body.contains(c) || countryOfCurrency(c, s.countries);
            }
            tests.add(any);
        }
        if (!f.regions.isEmpty()) {
            tests.add(!Collections.disjoint(f.regions, s.countries));
        }
        List<String> words = new ArrayList<>(f.keywords);
        if (text != null) {
            for (String w : text.trim().split("\\s+")) {
                if (!w.isEmpty()) {
                    words.add(w.toLowerCase(Locale.ROOT));
                }
            }
        }
        for (String w : words) {
            String all = (s.headline + " " + s.body).toLowerCase(Locale.ROOT);
            tests.add(all.contains(w));
        }
        if (tests.isEmpty()) {
            return true;
        }
        return f.all || text != null && !text.trim().isEmpty() ? !tests.contains(false) : tests.contains(true);
    }

    /** Whether a story country trades in the currency (GBX and GBP count as one). */
    private boolean countryOfCurrency(String currency, Set<String> storyCountries) {
        for (Market m : markets.values()) {
            if (currency.length() == 3 && m.currency.regionMatches(0, currency, 0, 2) && storyCountries.contains(m.country)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the story names the instrument, by ISIN, symbol or currency ("EUR" for "EUR="). */
    private boolean mentions(Story s, String instrument) {
        if (s.isins.contains(instrument)) {
            return true;
        }
        Instrument i = findInstrument(instrument);
        if (i != null && !i.isin.isEmpty() && s.isins.contains(i.isin)) {
            return true;
        }
        // a currency ("EUR" of "/EUR OR /JPY"): currency or economy news of its countries
        String currency = instrument.replace("=", "");
        return currency.length() == 3 && (s.headline.contains(currency) || s.body.contains(currency)
                || (s.subjects.contains("FX") || s.subjects.contains("ECO")) && countryOfCurrency(currency, s.countries));
    }

    /** The newest stories passing the filter, at most count, newest first. */
    List<Story> news(NewsFilter f, String text, long now, int count) {
        List<Story> out = new ArrayList<>();
        for (Story s : stories) {
            if (matches(s, f, text, now) && (count <= 0 || out.size() < count)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * A story's list entry; its flag tells that a story text can be fetched for it. The story id
     * carries the story's instruments by ISIN, {"Syms":[{"isin"}]}, which the story screen reads
     * from the part in braces and looks up with an instrument search.
     */
    static Wire.Entry entry(Story s) {
        List<Object> syms = new ArrayList<>();
        for (String isin : s.isins) {
            syms.add(Wire.obj("isin", isin));
        }
        return new Wire.Entry(!s.body.isEmpty(), (int) s.time, s.id + Wire.json(Wire.obj("Syms", syms)), s.headline);
    }

    /** The calendar event in the app's form (f1 headline ... f13 release time). */
    String eventJson(Event e, long now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("f1", e.headline);
        m.put("f3", e.importance);
        m.put("f4", e.country);
        m.put("f5", e.currency);
        putNumber(m, "f6", e.previous);
        if (e.time <= now) {
            putNumber(m, "f7", e.actual);
        }
        putNumber(m, "f8", e.consensus);
        m.put("f9", e.symbol);
        m.put("f12", e.time);
        m.put("f13", e.time);
        return Wire.json(m);
    }

    private static void putNumber(Map<String, Object> m, String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            m.put(key, Double.valueOf(value.trim()));
        }
    }

    Wire.Entry entry(Event e, long now) {
        return new Wire.Entry(false, (int) e.time, e.id, eventJson(e, now));
    }

    /**
     * Events between start and end (seconds, 0 = open) whose headline, country or currency holds
     * every word of the text (empty = all); with a count, the latest that many.
     */
    List<Event> events(String text, long start, long end, int count) {
        List<Event> out = new ArrayList<>();
        for (Event e : events) {
            String about = (e.headline + " " + e.country + " " + e.currency).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                matches &= about.contains(word);
            }
            if ((start <= 0 || e.time >= start) && (end <= 0 || e.time <= end) && matches) {
                out.add(e);
            }
        }
        return count > 0 && out.size() > count ? new ArrayList<>(out.subList(out.size() - count, out.size())) : out;
    }

    /** The releases of the same indicator as the event: same headline and country. */
    boolean sameSeries(Event a, Event b) {
        return a.headline.equals(b.headline) && a.country.equals(b.country);
    }

    // ---- search ---------------------------------------------------------------------------

    /** The instrument in the form of search and list answers. */
    Map<String, Object> instrumentJson(Instrument i, User user) {
        int level = userLevel(user, i.market);
        String ticker = i.symbol.indexOf('.') > 0 ? i.symbol.substring(0, i.symbol.indexOf('.')) : i.symbol;
        return Wire.obj("isin", i.isin, "symbol", i.symbol, "name", i.name, "psymbol", i.symbol,
                "pname", i.name, "type", String.valueOf(typeNumber(i.typeCode)),
                "delay", level == 0 ? 0 : level == 1 ? i.market.delay : 1440, "mic", i.market.code,
                "ticker", ticker, "mname", i.market.name, "mcity", i.market.city, "mcountry", i.market.country);
    }

    /** The app's quote type for a type code: the number its first letters stand for. */
    static int typeNumber(String typeCode) {
        String[][] codes = {{"XS", "0"}, {"XF", "10"}, {"I", "1"}, {"S", "2"}, {"B", "4"}, {"M", "6"},
            {"F", "7"}, {"O", "8"}, {"W", "9"}};
        for (String[] c : codes) {
            if (typeCode.startsWith(c[0])) {
                return Integer.parseInt(c[1]);
            }
        }
        return 100;
    }

    /**
     * Instrument search: the directory (search_dir key) and markets narrow it, the text matches
     * symbol, name or ISIN (only the ISIN for search_type "ISIN").
     */
    List<Instrument> search(String directory, List<String> marketCodes, String type, String searchType, String text) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<Instrument> out = new ArrayList<>();
        for (Instrument i : instruments.values()) {
            boolean inMarket = marketCodes.isEmpty() || marketCodes.contains(i.market.code)
                    || marketCodes.contains(i.market.mic);
            boolean inDirectory = directory == null || directory.isEmpty() || directory.equals(i.directory);
            boolean ofType = type == null || type.isEmpty() || i.typeCode.startsWith(type);
            boolean found = "ISIN".equalsIgnoreCase(searchType) ? i.isin.equalsIgnoreCase(t)
                    : t.isEmpty() || i.symbol.toLowerCase(Locale.ROOT).startsWith(t)
                    || i.name.toLowerCase(Locale.ROOT).contains(t) || i.isin.equalsIgnoreCase(t);
            if (inMarket && inDirectory && ofType && found) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * The market browser: a list's members ("#" and an index symbol: the index's constituents),
     * a market's instruments, or a text search.
     */
    List<Instrument> listInstruments(String search) {
        String s = search == null ? "" : search.trim();
        List<Instrument> out = new ArrayList<>();
        String[] list = lists.get(s.startsWith("#") ? s.substring(1) : s);
        if (list != null) {
            for (int k = 1; k < list.length; k++) {
                if (instruments.containsKey(list[k])) {
                    out.add(instruments.get(list[k]));
                }
            }
            return out;
        }
        if (markets.containsKey(s)) {
            for (Instrument i : instruments.values()) {
                if (i.market.code.equals(s)) {
                    out.add(i);
                }
            }
            return out;
        }
        return search(null, Collections.emptyList(), null, null, s);
    }

    // ---- company data ---------------------------------------------------------------------

    /** Reported figures per year with the ratios computed from them, as "f<id>" strings. */
    List<Object> keyFigureRows(String isin) {
        List<Object> rows = new ArrayList<>();
        TreeMap<Integer, Map<Short, Double>> years = keyFigures.get(isin);
        if (years == null) {
            return rows;
        }
        for (Map.Entry<Integer, Map<Short, Double>> y : years.entrySet()) {
            Map<Short, Double> v = new LinkedHashMap<>(y.getValue());
            double assets = v.getOrDefault((short) 16533, 0.0) + v.getOrDefault((short) 16534, 0.0)
                    + v.getOrDefault((short) 16538, 0.0);
            double debt = v.getOrDefault((short) 16540, 0.0);
            double equity = v.getOrDefault((short) 16542, 0.0);
            ratio(v, 16567, v.get((short) 16545), v.get((short) 16529), 100);
            ratio(v, 16568, v.get((short) 16530), v.get((short) 16529), 100);
            ratio(v, 16569, v.get((short) 16531), assets, 100);
            ratio(v, 16570, v.get((short) 16531), equity, 100);
            ratio(v, 16571, v.get((short) 16531), equity + debt, 100);
            Double interest = v.get((short) 16546);
            ratio(v, 16572, interest == null ? null : v.get((short) 16530) + interest, interest, 1);
            ratio(v, 16573, v.get((short) 16538), v.get((short) 16539), 1);
            ratio(v, 16575, debt, equity, 100);
            ratio(v, 16576, debt, equity + debt, 100);
            ratio(v, 16577, debt, assets, 100);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("symbol", isin + "-" + (currentYear() + y.getKey()) + ".A");
            for (Map.Entry<Short, Double> f : v.entrySet()) {
                double value = f.getValue();
                row.put("f" + f.getKey(), value == Math.rint(value) && Math.abs(value) > 100
                        ? format(value, 0) : format(value, 2));
            }
            rows.add(row);
        }
        return rows;
    }

    private static void ratio(Map<Short, Double> v, int id, Double a, Double b, double factor) {
        if (a != null && b != null && b != 0) {
            v.put((short) id, a / b * factor);
        }
    }

    /**
     * The estimate table of "<isin>-<year>.FEST" or "<isin>-<year>-Q<n>.FESQ": the year's
     * estimates, a quarter's being its share of the year's flows. Null when there are none.
     */
    Map<Short, String> estimateFields(String code) {
        boolean quarter = code.endsWith(".FESQ");
        String body = code.substring(0, code.length() - 5);
        String[] parts = body.split("-");
        if (parts.length < 2) {
            return null;
        }
        TreeMap<Integer, Map<Short, Double>> years = estimates.get(parts[0]);
        Instrument instrument = findInstrument(parts[0]);
        int year;
        try {
            year = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        Map<Short, Double> values = years == null ? null : years.get(year - currentYear());
        if (values == null) {
            return null;
        }
        double share = 1.0;
        if (quarter) {
            if (parts.length < 3 || !parts[2].matches("Q[1-4]")) {
                return null;
            }
            share = new double[] {0.23, 0.24, 0.25, 0.28}[parts[2].charAt(1) - '1'];
        }
        Map<Short, String> f = new LinkedHashMap<>();
        for (Map.Entry<Short, Double> e : values.entrySet()) {
            boolean flow = e.getKey() >= 19460 && e.getKey() <= 19465;
            f.put(e.getKey(), format(flow ? e.getValue() * share : e.getValue(), flow ? 2 : 0));
        }
        if (values.containsKey((short) 6916)) {
            // the recommendations' total (6932) and consensus (6922): buy 1 ... sell 3, no opinion
            // left out
            double total = 0, opinions = 0, weighted = 0;
            for (short c = 6916; c <= 6921; c++) {
                double n = values.getOrDefault(c, 0.0);
                total += n;
                if (c < 6921) {
                    opinions += n;
                    weighted += n * (1 + (c - 6916) * 0.5);
                }
            }
            f.put((short) 6932, format(total, 0));
            f.put((short) 6922, format(opinions == 0 ? Double.NaN : weighted / opinions, 2));
        }
        LocalDate yearEnd = LocalDate.of(year, 12, 31);
        f.put((short) 19482, String.valueOf(LocalDate.now(ZoneOffset.UTC).minusDays(3).toEpochDay() * 86400L));
        f.put((short) 19491, String.valueOf(yearEnd.toEpochDay() * 86400L));
        f.put((short) 17795, "Millions");
        f.put((short) 16007, instrument == null ? "N/A" : instrument.currency);
        return f;
    }

    // ---- accounts -------------------------------------------------------------------------

    User findUser(String customer, String user) {
        for (User u : users) {
            if (u.customer.equalsIgnoreCase(customer) && u.user.equalsIgnoreCase(user)) {
                return u;
            }
        }
        return null;
    }

    User findUserByEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The login-screen country for a client address: the longest matching prefix. */
    String[] countryFor(String address) {
        String[] best = null;
        int bestLength = -1;
        for (String[] c : countries) {
            for (String prefix : c[2].split(",")) {
                if (address.startsWith(prefix) && prefix.length() > bestLength) {
                    best = c;
                    bestLength = prefix.length();
                }
            }
        }
        return best != null ? best : countries.get(0);
    }
}
