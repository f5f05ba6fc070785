package unnamed;

/**
 * The timescale element of the configuration: the list of all timescales offered and the default
 * one, both kept as the configuration writes them.
 */
public class Timescale {
    private final String all;
    private final String defaultValue;

    public Timescale(String all, String defaultValue) {
        this.all = all;
        this.defaultValue = defaultValue;
    }

    public String getAll() {
        return all;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
