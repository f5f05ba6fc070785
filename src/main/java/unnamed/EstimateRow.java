/*
 * Plain holder for one estimates list row. A row is either a header row with a header and its
 * value, or a two-line row with a title, a subtitle and two values. EstimatesFragment fills one of
 * the two sets, and EstimatesRowAdapter picks the layout by whether header is null.
 */
package unnamed;

/**
 * Row shown in the estimates list
 */
public class EstimateRow {
    /**
     * A non-null header marks a header row; the title, subtitle and two values are then left
     * unset.
     */
    private String header;
    private String headerValue;
    private String title;
    private String firstValue;
    private String subtitle;
    private String secondValue;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
