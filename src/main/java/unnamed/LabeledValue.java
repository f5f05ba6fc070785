/*
 * Abstract base holding a label and a string value fixed at construction. The constructor takes
 * the label first, and subclasses such as SimpleLabeledValue just pass both through.
 */
package unnamed;

/**
 * String value and another label.
 */
public abstract class LabeledValue {

    private final String label;
    private final String value;

    protected LabeledValue(String label, String value) {
        super();
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

}
