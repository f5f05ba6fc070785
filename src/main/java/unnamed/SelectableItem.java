/*
 * A mutable tree-node payload that pairs a string value with a selected flag, which the adapters
 * read and flip.
 */
package unnamed;

public class SelectableItem {
    private String value;
    private boolean selected;

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    
    public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
