/*
 * Presents an AlertsResponse as a NewsResponse, passing the request id through and wrapping each
 * item in a SymbolInfoWrapper.
 */
package unnamed;

public class ResultGroupWrapper implements NewsResponse {

	private AlertsResponse response;
	
	public ResultGroupWrapper(AlertsResponse response) {
		this.response = response;
	}
	
	@Override
	public int getRequestId() {
		return response.getRequestId();
	}

	@Override
	public NewsData[] getNewsRecords() {
		// Null items give null rather than an empty array, and each call builds a new wrapper
		// array.
		if (response.getItems() == null) {
			return null;
		} else {
			NewsData[] wrappedNews = new NewsData[response.getItems().length];
			for (int i = 0; i < response.getItems().length; i++) {
				wrappedNews[i] = new SymbolInfoWrapper(response.getItems()[i]);
			}
			return wrappedNews;
		}
	}

}
