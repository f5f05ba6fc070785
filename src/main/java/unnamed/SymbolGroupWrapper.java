/*
 * Presents a RingBufferResponse as a NewsList, wrapping each item in a SymbolInfoWrapper; getCount
 * returns the response's request id.
 */
package unnamed;

public class SymbolGroupWrapper implements NewsList {

	private RingBufferResponse response;
	
	public SymbolGroupWrapper(RingBufferResponse symbolGroup) {
		response = symbolGroup;
	}
	
	@Override
	public NewsData[] getItems() {
		// Null items give null rather than an empty array, and each call builds a new wrapper
		// array.
		if (response.getItems() == null) {
			return null;
		} else {
			NewsData[] wrappedSymbols = new NewsData[response.getItems().length];
			for (int i = 0; i < response.getItems().length; i++) {
				wrappedSymbols[i] = new SymbolInfoWrapper(response.getItems()[i]);
			}
			return wrappedSymbols;
		}
	}

	@Override
	public int getCount() {
		return response.getRequestId();
	}
}
