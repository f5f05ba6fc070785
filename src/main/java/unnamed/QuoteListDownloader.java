package unnamed;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the online quote lists of the specified workspace.
 */
public final class QuoteListDownloader implements KeyValueHandler {

    private static final Logger logger = Logger.getLogger(QuoteListDownloader.class.getName());
    private final ServerFactory queue;
    private final String customerId;
    private final TabSpec workspace;
    private final BoundedCounter pendingCounter;
    private final String userName;
    private final boolean superUser;

    /**
     * Constructor.
     *
     * @param queue the global queue to initiate requests
     * @param workspace the workspace to update
     * @param pendingCounter the number of user lists under update
     * @param customerId the customer ID of the user to perform request for
     * @param userName the value appended to the request
     * @param superUser {@code true} if initiate downloading of super user workspace
     */
    public QuoteListDownloader(ServerFactory queue, TabSpec workspace, BoundedCounter pendingCounter, String customerId,
                               String userName, boolean superUser) {

        this.queue = queue;
        this.workspace = workspace;
        this.customerId = customerId;
        this.pendingCounter = pendingCounter;
        this.userName = userName;
        this.superUser = superUser;
    }
    
    // Queues the request which downloads the quote lists of the workspace.
    public final void start() throws JSONException, IOException {
        if (logger.isLoggable(Level.FINEST)) {
        	final String message = superUser ?
        			"Start downloading the online quote lists of the super user workspace: customerId=" +
        				this.customerId + ", workspaceId=" + this.workspace.getName()
        				: "Start downloading the online quote lists of the user workspace: customerId=" +
                    this.customerId + ", workspaceId=" + this.workspace.getName();
            logger.log(Level.FINEST, message);
        }

    	// Incremented before the request is queued, so the counter already covers it when a reply
    	// arrives. handleEvent, the finally block in handle, or a failure to queue decrements it again.
    	pendingCounter.increment(1);
    	boolean queued = false;
    	try {
    		// The request is suffixed with userName.
    		final String value = buildRequest(customerId, workspace.getName()).toString() + "|" + userName;
    		queue.indexOfKeyWith(value, this);
    		queued = true;
    	} finally {
    		if (!queued) {
    			pendingCounter.decrement(1);
    		}
    	}
    }
    
    @Override
    public final void handleEvent(int statusId, byte eventType) {        
    	if (logger.isLoggable(Level.FINEST)) {        
        	final String message = superUser ?
        			"Unavailable request to download the online quote lists of the super user workspace: customerId=" +
        					this.customerId + ", workspaceId=" + this.workspace.getName()
        					: "Unavailable request to download the online quote lists of the user workspace: customerId=" +
                    this.customerId + ", workspaceId=" + this.workspace.getName();
            logger.log(Level.FINEST, message);
        }
    	pendingCounter.decrement(1);
    }
    
    @Override
    public final void handle(KeyValueResponse response) {
        try {
        	parseQuoteLists(new JSONObject(response.getKey()));
        } catch (final JSONException e) {
        	final String message = superUser ?
        			"Exception while downloading the online quote lists of the super user workspace: customerId=" +
        					this.customerId + ", workspaceId=" + this.workspace.getName()
        					: "Exception while downloading the online quote lists of the user workspace: customerId=" +
                    this.customerId + ", workspaceId=" + this.workspace.getName();
            logger.log(Level.SEVERE, message, e);
        } finally {
        	// Decremented even when parsing fails; groups added before the failure stay in the
        	// workspace.
        	pendingCounter.decrement(1);
        }
    }
    
    // Adds the groups of the response with their quote lists, symbols and field IDs to the workspace.
    //
    // object the received response
    private void parseQuoteLists(JSONObject object) throws JSONException {
    	// A response without "data" throws JSONException, which handle logs.
    	final JSONArray array = object.getJSONArray("data");

    	for (int i=0;i<array.length();i++) {
    		// Each element of data must be a JSON object; the cast fails otherwise.
    		final JSONObject group = (JSONObject)array.get(i);
 
    		final String name = group.getString("Name");
    		final String uid = group.getString("UID");
    		final QuoteListGroup quoteListGroup = workspace.addGroup(name, uid);

    		// Cur and Symbols run in parallel: Cur ["USD","EUR"] with Symbols [["A","B"],["C"]]
    		// gives a USD list with A and B and an EUR list with C. Cur needs at least as many
    		// entries as Symbols.
    		final JSONArray currency = group.getJSONArray("Cur");
            final JSONArray currencies = group.getJSONArray("Symbols");
            
            for (int j=0;j<currencies.length();j++) {
            	final QuoteList quoteList = quoteListGroup.addQuoteList(currency.getString(j));

            	final JSONArray symbols = currencies.getJSONArray(j);
            	for (int k=0;k<symbols.length();k++) {
            		quoteList.addSymbol(symbols.getString(k));
            	}
    		}

    		// Mask[j] holds the field objects for the j-th quote list of this group, matched by
    		// position with Symbols. A Mask longer than Symbols makes get(j) throw
    		// IndexOutOfBoundsException.
    		final JSONArray fieldList = group.getJSONArray("Mask");
    		for (int j=0;j<fieldList.length();j++) {
    		    QuoteList quoteList = quoteListGroup.getQuoteLists().get(j);
        		final JSONArray symbolFields = fieldList.getJSONArray(j);
    			for (int k=0;k<symbolFields.length();k++) {
    				final JSONObject field = symbolFields.getJSONObject(k);
    				// Each field object must carry an int "FID".
    				quoteList.addFieldId(field.getInt("FID"));
    			}
    		}
    	}
    }

    // Builds the JSON request to download the quote list definitions.
    //
    // customerId the customer ID of the user to perform request for
    // prefId the preference ID of the workspace to download
    //
    // returns a non-null request
    public static JSONObject buildRequest(String customerId, String prefId) throws JSONException {
        final JSONObject request = new JSONObject();
        // The current time in milliseconds makes the request text differ between calls.
        request.put("androidWorkspaceQuoteLists", Long.toString(System.currentTimeMillis()));
        request.put("req_type", 21);
        // user_name carries the customer ID alone.
        request.put("user_name", customerId);
        request.put("pref_id", prefId);
        return request;
    }
}
