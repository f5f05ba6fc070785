package unnamed;

/**
 * One formatted cell of a quote row: the text to show, the parsed value it came from (null when
 * the text is not a number) and the number of decimals the text was formatted with.
 */
public class CellRenderer {

    private final Double rawValue;
    private final String text;
    private final int scale;

    public CellRenderer(Double rawValue, String text, int scale) {
        this.rawValue = rawValue;
        this.text = text;
        this.scale = scale;
    }

    public String getText() {
        return this.text;
    }

    public Double getRawValue() {
        return this.rawValue;
    }

    public int getScale() {
        return this.scale;
    }
}
