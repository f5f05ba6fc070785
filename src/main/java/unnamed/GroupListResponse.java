/*
 * Reply of type 0x19 that gathers named groups under a request id and two booleans, where each
 * group has its own attribute map and AlertBean list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupListResponse extends Message {

	private int requestId;
	private ArrayList<GroupEntry> groups;
	private boolean active;
	private boolean archived;

	public GroupListResponse(int requestId, boolean active, boolean reverse) {
		
		// Starts from a fresh empty list so that addGroup has somewhere to append.
		this(requestId, active, reverse, new ArrayList<GroupEntry>());
	}
	
	public GroupListResponse(int requestId, boolean active, boolean reverse, ArrayList<GroupEntry> entries) {
		
		super((byte)0x19);
		
		this.requestId = requestId;
		// The caller's list is kept by reference, so addGroup also grows that same list.
		groups = entries;
		this.active = active;
		// The reverse argument is stored as archived.
		archived = reverse;
	}
	
	public void addGroup(GroupEntry g) {
		
		groups.add(g);
	}
	
	public static class GroupEntry {
		
		private HashMap<Byte, String> attributes;
		private ArrayList<AlertBean> entries;
		private String name;
		
		public GroupEntry(String n) {
			
			name = n;
		}
		
		public void setEntries(ArrayList<AlertBean> e) {
			
			entries = e;
		}
		
		public void setAttributes(HashMap<Byte, String> att) {
			
			// Both the attribute map and the entry list stay null until their setters are called.
			attributes = att;
		}
	}
}
