/*
 * Base reply that collects GeneralMappedWrapper items under a request id, with each subclass
 * choosing the type byte.
 */
package unnamed;

import java.util.Vector;

public class ItemListResponse extends Message {
	
	private Vector<GeneralMappedWrapper> items;
	private int requestId;

	public ItemListResponse(byte msgType, int requestId) {
		
		super(msgType);
		
		items = new Vector<GeneralMappedWrapper>();
		this.requestId = requestId;
	}
	
	public void addItem(GeneralMappedWrapper bean) {
		
		items.add(bean);
	}
	
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		buf.append("reqId=");
		buf.append(requestId);
		buf.append('\n');
		
		// Items are appended with no separator, so any line breaks come only from each item's own
		// toString.
		for (int i = 0; i < items.size(); ++i) {
			
			buf.append(items.elementAt(i).toString());
		}

		return buf.toString();
	}
}
