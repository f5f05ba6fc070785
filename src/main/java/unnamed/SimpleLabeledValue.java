/*
 * Concrete LabeledValue that adds nothing, so a label and value pair can be created directly,
 * since the base is abstract.
 */
package unnamed;

public class SimpleLabeledValue extends LabeledValue {

    public SimpleLabeledValue(String label, String value) {
        super(label, value);
    }
}
