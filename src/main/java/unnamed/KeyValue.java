/*
 * Mutable holder of three strings (key, label and value), each null until set; EntryList collects
 * these.
 */
package unnamed;

public class KeyValue {
    private String key;
    private String label;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
