package unnamed;

/**
 * A news provider of the providers file: its key (the code the symbol filter allows and that news
 * alerts are keyed by), its name, its market symbol and the category it is listed under (a
 * language code, or "Miscellaneous").
 */
public class NewsProvider {

    private final String key;
    private final String name;
    private final String market;
    private final String category;

    public NewsProvider(String key, String name, String market, String category) {
        this.key = key;
        this.name = name;
        this.market = market;
        this.category = category;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getCategory() {
        return category;
    }
}
