package unnamed;

/**
 * The calendar element of the user config: the name of the calendar tab and the source token the
 * calendar is requested with.
 */
public class CalendarConfig {
    private String name;
    private String source;

    public CalendarConfig(String name, String source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }
}
