/*
 * Both fields are final, so an instance never changes after construction; AlertConfig collects
 * these as its selectable options.
 */
package unnamed;

/**
 * Numeric code and label.
 */
public class LabeledCode {

    private final int code;
    private final String label;

    public LabeledCode(int code, String label) {
        super();
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @SuppressWarnings({"UnusedDeclaration", "ReturnOfPrimitiveType"})
    public int getCode() {
        return code;
    }

}
