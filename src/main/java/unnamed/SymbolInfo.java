/*
 * Message of type 19 describing one symbol entry: position, enabled flag, level, key, label and
 * symbol. Its toString shows only the label, in brackets.
 */
package unnamed;

public class SymbolInfo extends Message {
	
	private int position;
	private boolean enabled;
	private int level;
	private String key;
	private String label;
	public String symbol;
	
	public SymbolInfo(boolean isAvailable, int alertLevel, String description, String key, int id, String symbol) {
		
		super((byte)19);
		this.position = id;
		this.enabled = isAvailable;
		this.level = alertLevel;
		// Arguments map by position, so description is stored as key and key is stored as label.
		this.key = description;
		this.label = key;
		this.symbol = symbol;
	}
	
	public boolean isEnabled() {
		
		return enabled;
	}

	public int getLevel() {
		
		return level;
	}

	public String getKey() {
		
		return key;
	}
	
	public String getLabel() {
		
		return label;
	}
	
	public int getPosition() {
		
		return position;
	}
	
	public String getSymbol() {
		
		return symbol;
	}
	
	public String toString() {
		
		return "[" + getLabel() + "]";
	}
}
