/*
 * Message of type 2 mapping short symbol ids to names, with two id arrays. setSymbolIds replaces
 * one array wholesale, and addName grows the other with each id not seen before. Each array has
 * its own lock object, and the name map is a synchronized Hashtable.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Map;

public final class SymbolTable extends Message {
	
	private final int id;
	private final Object symbolIdsLock;
	private final Object listedIdsLock;
	private short[] symbolIds;
	private short[] listedIds;
	private Map<Short, String> names;

	public SymbolTable(int id) {
		
		super((byte)2);
		
		this.id = id;
		symbolIdsLock = new Object();
		listedIdsLock = new Object();
		// Starting with empty arrays means the getters never return null.
		symbolIds = new short[0];
		listedIds = new short[0];
		names = new Hashtable<Short, String>();
	}

	public int getId() {
		
		return id;
	}
	
	/**
	 * Thread safe.
	 */
	public short[] getSymbolIds() {
		
		synchronized (symbolIdsLock) {
			
			return symbolIds;
		}
	}
	
	/**
	 * Thread safe.
	 */
	public short[] getListedIds() {
		
		synchronized (listedIdsLock) {
			
			return listedIds;
		}
	}
	
	/**
	 * Thread safe.
	 */
	public void setSymbolIds(short[] ids) {
		
		synchronized (symbolIdsLock) {
			
			symbolIds = ids;
		}
	}
	
	/**
	 * Thread safe.
	 */
	public void addName(short id, String symbol) {
		
		// Hashtable.put returns the previous value, so only a first-time id is appended; re-adding
		// id 5 just replaces its name.
		if (names.put(id, symbol) == null) {
			
			synchronized (listedIdsLock) {
				
				// Copy-on-write: a new array one element longer replaces the old one, so arrays
				// already returned by getListedIds never change.
				short[] listed = new short[listedIds.length + 1];
				System.arraycopy(listedIds, 0, listed, 0, listedIds.length);
				listed[listedIds.length] = id;
				listedIds = listed;
			}
		}
	}
	
	/**
	 * Thread safe.
	 */
	public String getName(short id) {
		
		String symbol = names.get(id);
		// An unknown id reads as "N/A".
		return (symbol != null) ? symbol : "N/A";
	}
}
