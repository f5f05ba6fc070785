/*
 * Wraps a string array; the mode argument is discarded.
 */
package unnamed;

public class StringHolder {
    private String[] values;

    public StringHolder(String[] values, int mode) {
        this.values = values;
    }

    public String[] getValues() {
        return values;
    }
}
