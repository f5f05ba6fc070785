/*
 * Presents a SymbolInfo as NewsData by forwarding each getter: isRead to isEnabled, getTime to
 * getLevel, getId to getKey, getTitle to getLabel, getPriority to getPosition and getRawKey to
 * getSymbol.
 */
package unnamed;

public class SymbolInfoWrapper implements NewsData {
	private SymbolInfo records;
	
	public SymbolInfoWrapper(SymbolInfo info) {
		records=info;
	}
	
	@Override
	public boolean isRead() {
		return records.isEnabled();
	}

	@Override
	public int getTime() {
		return records.getLevel();
	}

	@Override
	public String getId() {
		return records.getKey();
	}

	@Override
	public String getTitle() {
		return records.getLabel();
	}

	@Override
	public int getPriority() {
		return records.getPosition();
	}

	@Override
	public String getRawKey() {
		return records.getSymbol();
	}

}
