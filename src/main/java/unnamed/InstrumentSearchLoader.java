/*
 * Builds and runs instrument searches for the search framework in SearchManager. createRequest
 * turns the search form's values into an InstrumentSearchRequest. createSession wraps each request
 * in a session. When that session gets a response, it turns the response into a result group
 * through createGroup and notifies the listener. createGroup in turn calls back into
 * createInstrument for each item, which parses the item's title text as a JSON object.
 */
package unnamed;

import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentSearchLoader extends SearchManager {
    private final String name;

    public InstrumentSearchLoader(String name) {
        this.name = name;
    }

    @Override
    public String getKey() {
        return name;
    }

	@Override
    public SearchRequest createRequest(FilterItem options, String keyword, int start, int count, 
    		String[] markets, String instrumentType, String searchType) {
    	
        return new InstrumentSearchRequest(start, count, options, keyword, markets, instrumentType, searchType);
    }

	@Override
	protected SearchSession createSession(SearchManager.ResultListener listener, SearchRequest request) {
        // The session is built with a null third argument and a closed Gate, so its only behaviour
        // here is the response handler below.
        return new SearchSession(listener, request, null, new Gate(false)) {
            @Override
            protected void onResponse(NewsResponse response) throws Resources.NotFoundException, JSONException {
                SearchRequest request = getRequest();
                // The options of the request that started this session are passed on, so the group
                // is built with the same filter the search used.
                addGroup(InstrumentSearchLoader.this.createGroup(response, request.getOptions()));
                // A false flag is passed on each update, as the whole response arrives as a single
                // group.
                notifyUpdate(false);
            }
        };
	}
	
	@Override
	protected InstrumentInfo createInstrument(NewsData data, boolean isTagged) throws JSONException {
		// The instrument record is carried as JSON text in the item's title field; text that is
		// not a JSON object makes this throw JSONException to the caller.
		JSONObject obj = new JSONObject(data.getTitle());
        return new InstrumentInfo(obj, isTagged);
	}
}
