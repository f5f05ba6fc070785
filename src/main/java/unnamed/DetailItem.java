package unnamed;

/**
 * A row of the company details list: the field code, the group header and title split from the
 * field description, and the field's value (null when the answer had none).
 */
public class DetailItem {
    private short code;
    private String header;
    private String title;
    private String value;

    public DetailItem(short code, String header, String title, String value) {
        this.code = code;
        this.header = header;
        this.title = title;
        this.value = value;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
