package unnamed;

/**
 * A push notification the configuration offers ("notification" in the "push" section): its id,
 * name, source and provider, whether it is on by default and whether the user may switch it
 * (only those are shown in the preferences).
 */
public class MarketItem {

    private final int id;
    private final String name;
    private final String source;
    private final String provider;
    private final boolean defaultEnabled;
    private final boolean visible;

    public MarketItem(int id, String name, String source, String provider, boolean defaultEnabled, boolean visible) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.provider = provider;
        this.defaultEnabled = defaultEnabled;
        this.visible = visible;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getSource() {
        return this.source;
    }

    public String getProvider() {
        return this.provider;
    }

    public boolean isDefaultEnabled() {
        return this.defaultEnabled;
    }

    /**
     * True when the user may switch the notification on or off.
     */
    public boolean isVisible() {
        return this.visible;
    }
}
