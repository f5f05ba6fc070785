package unnamed;

import android.content.res.Resources;

import com.veldefen.ui.LoginStatus;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Client of the story service: logs the user in, receives the story lists and watches for newer server data.
public class StoryClient implements Credentials {

	/**
	 * Credentials, session ID, server time and filter below are guarded by this object's lock; the
	 * response handlers synchronize on StoryClient.this for the same reason.
	 */
	private static final Logger logger = Logger.getLogger(StoryClient.class.getName());
	
    // Provides the session ID appended to every request.
	private final InstrumentSearchLoader session;
	
	// The last retrieved server time.
	private Long serverTime;
	// Counts the clears of serverTime, so a product response to an earlier request cannot restore it.
	private int timeResets;
	
	// The default product ID of the product request.
    private final String productId;
	
	// Notified when newer data is available on the server.
	private final Refreshable listener;
	
	private String customerId;
	private String companyId;
	private String userName;
	private String password;
	/**
	 * Built only from the first story response after login resets it to null; later responses in
	 * the same session leave it unchanged.
	 */
	private SymbolFilter storyLists;
	

	// Constructor.
	//
	// session   provides the session ID of the requests
	// productId the default product ID of the product request
	// listener  notified when newer data is available on the server
	public StoryClient(InstrumentSearchLoader session, String productId, Refreshable listener) {
		this.session = session;
		this.productId = productId;
		this.listener = listener;
	}
    
    // Returns the default product ID.
    public String getProductId() {
        return productId;
    }
	
    // Returns the filter received with the story response, or null if none has been received.
	public synchronized SymbolFilter getStoryLists() {
		return storyLists;
	}
	
	// Sends the logout request and clears the credentials.
	public synchronized void logout() throws JSONException {
        // The finally block clears the credentials and the filter even when building or sending
        // the logout request throws.
        try {
            sendLogoutRequest();
        } finally {
            customerId = null;
            password = null;
            companyId = null;
            userName = null;
            storyLists = null;
        }
    }

    // Sends the logout request without clearing the credentials.
    // Post: serverTime set to null
    public synchronized void sendLogoutRequest() throws JSONException {
        try {
            final JSONObject object = new JSONObject();
            object.put("req_type", 17);
            object.put("user_name", joinUserName(customerId, userName));
            sendRequest(object, (KeyValueHandler) null);
        } finally {
            // Cleared in finally so that monitor updates stop notifying the listener until a new
            // server time arrives, whatever happens to the request.
            serverTime = null;
            timeResets++;
        }
    }

	// Sends the login message and waits up to ten seconds for the story response.
	//
	// customerId      the base ID of the credentials
	// password        the password for the credentials
	// userName        the name of the user
	// groups          provides the application ID and the default group settings
	// callback        provides the country of the account
	//
	// returns the status of the authentication
	//
	// Post: the account is stored in the application context if login is successful
	public synchronized LoginStatus login(String customerId, String password, String userName, GroupSettings groups,
	                                      LoginCredentials callback) throws JSONException, InterruptedException {

		// Stored before requesting because requestStories and the later requests read them through
		// joinUserName.
		this.customerId = customerId;
		this.password = password;
		this.userName = userName;
		// Reset so that applyStoryLists builds a new filter from this response and the check below
		// reflects only this login.
		this.storyLists = null;

		String appId = groups.getAppId();
		requestStories(appId);
		// wait releases the lock, so the response handler, which synchronizes on this object, can
		// apply the lists. It returns on notifyAll from handle or handleEvent, or after 10000 ms.
		// If only handleEvent woke it or the time ran out, storyLists is still null and the result
		// is INCORRECT_CREDENTIALS.
		this.wait(10000);

		if (storyLists != null) {
		    if (!storyLists.isAllowed(appId)) {
                return LoginStatus.DENIED_TO_USE_APPLICATION;
		    }

            // A user without a configured group gets one named after the user and built from the
            // default settings.
            GroupConfig group = groups.findGroup(this.userName);
		    if(group==null) {
                group = new GroupConfig();
                group.setName(this.userName);
                group.setUseGroup(true);
                group.setConfigEventsUrl(groups.getConfigEventsUrl());
                group.setConfigUrl(groups.getConfigUrl());
                group.setServerUrl(groups.getServerUrl());
                group.setVersionEvents(groups.getVersionEvents());
            }

            UserAccount account = new UserAccount();
            // For customerId "C1" and userName "ann" the stored email is "C1/ann".
            account.setEmail(this.customerId + "/" + this.userName);
            account.setPassword(this.password);
            account.setUserGroup(group);
            account.setCountry(callback.getCountry());
            account.setIsoCountryCode(callback.getIsoCountryCode());

            AppContext.getInstance().setDataSource(account);

		    return LoginStatus.SUCCESSFULL;
		}
		return LoginStatus.INCORRECT_CREDENTIALS;
	}
	
	// Gets the account stored in the application context.
    public UserAccount getSession() {
        return AppContext.getInstance().getDataSource();
    }
	
	@Override
	public synchronized String getKey() {
		// CID of the last story response; null when it was missing or "-".
		return companyId;
	}

	@Override
	public synchronized String getSecret() {
		// For userName "ann" this returns "SU_ann"; after logout it returns "SU_null".
		return "SU_"+userName;
	}

	// Sends the story request which authenticates the user. The response applies the story lists, wakes up the
	// waiting login and requests the server time.
	//
	// productId the product ID of the following product request (the default is used if blank)
	public synchronized void requestStories(final String productId)
			throws JSONException, InterruptedException {

		// Cleared so that monitor updates are not compared with a time from an earlier request
		// before the new product response arrives.
		this.serverTime = null;
		final int resets = ++this.timeResets;

		final JSONObject object = new JSONObject();
		object.put("req_type", 15);
		object.put("user_name", joinUserName(customerId, userName));
		object.put("user_pass", password);
		// The current time in milliseconds makes the request text differ from call to call.
		object.put("force", String.valueOf(System.currentTimeMillis()));
		sendRequest(object, new KeyValueHandler() {

			@Override
			public void handleEvent(int statusId, byte eventType) {
				// Wakes login without applying data, so login returns INCORRECT_CREDENTIALS unless
				// the lists were already applied.
				synchronized (StoryClient.this) {
					StoryClient.this.notifyAll();
				}
			}

			@Override
			public void handle(KeyValueResponse response) {
				try {
					final JSONObject object = new JSONObject(response.getKey());
					// Applied and notified under the lock that login waits on, so login sees the
					// filter when it resumes. The server time request is sent after the lock is
					// released.
					synchronized (StoryClient.this) {
						applyStoryLists(object);
						StoryClient.this.notifyAll();
					}
					requestServerTime(productId, resets);
				} catch (final JSONException e) {
					logger.log(Level.SEVERE, "Exception while processing the received story response.", e);
				}
			}
		});
	}

	// Applies the story lists of the story response.
	//
	// object the received story response
	//
	// Post: companyId set, storyLists set if it was null
	private void applyStoryLists(JSONObject object) throws JSONException {
		// Reset on every response; "-" means no company ID.
		this.companyId = null;
		if (object.has("CID")) {
			final String field = object.getString("CID");
			if (!field.equals("-")) {
				this.companyId = field;
			}
		}

		// Each missing list key gives an empty set, and duplicate names within a list collapse
		// into one.
		final Set<String> dlSet = new HashSet<String>();
		if (object.has("DL")) {
			final JSONArray array = object.getJSONArray("DL");
			for (int i = 0; i < array.length(); ++i) {
				dlSet.add(array.getString(i));
			}
		}

		final Set<String> newsSet = new HashSet<String>();
		if (object.has("NEWS")) {
			final JSONArray array = object.getJSONArray("NEWS");
			for (int i = 0; i < array.length(); ++i) {
				newsSet.add(array.getString(i));
			}
		}

		final Set<String> rtSet = new HashSet<String>();
		if (object.has("RT")) {
			final JSONArray array = object.getJSONArray("RT");
			for (int i = 0; i < array.length(); ++i) {
				rtSet.add(array.getString(i));
			}
		}

		final Set<String> appsSet = new HashSet<String>();
		if (object.has("APPS")) {
			final JSONArray array = object.getJSONArray("APPS");
			for (int i = 0; i < array.length(); ++i) {
				appsSet.add(array.getString(i));
			}
		}

		final Set<String> eodSet = new HashSet<String>();
		if (object.has("EOD")) {
			final JSONArray array = object.getJSONArray("EOD");
			for (int i = 0; i < array.length(); ++i) {
				eodSet.add(array.getString(i));
			}
		}

		// Keeps the filter of the first response after a reset.
		if(this.storyLists==null) {
            this.storyLists = new SymbolFilter(dlSet, newsSet, rtSet, appsSet, eodSet);
        }
	}

	// Sends the product request which returns the server time.
	//
	// productId the product ID of the request (the default is used if blank)
	// resets    the clear count when the story request was sent
	//
	// Post: serverTime set on response, unless it was cleared since the story request
	private void requestServerTime(String productId, final int resets) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("req_type", 16);
        object.put("product_id", StringUtils.isBlank(productId)?this.productId:productId);
        object.put("host_name", "localhost");
        object.put("version", "5.1.2");
        object.put("process_id", "1");
        object.put("user_name", joinUserName(customerId, userName));
        object.put("force", String.valueOf(System.currentTimeMillis()));
		
		sendRequest(object, new KeyValueHandler() {

			@Override
            public void handleEvent(int statusId, byte eventType) {
            }

			@Override
			public void handle(KeyValueResponse response) {
				try {
                    // Store the received server time, then start monitoring for newer data.
                    final JSONObject object = new JSONObject(response.getKey());
                    // The time must arrive as a JSON string holding a decimal long. The cast or
                    // parseLong throws otherwise, and neither throws a JSONException.
                    String time = (String)object.get("time");
                    synchronized (StoryClient.this) {
                        // A logout or a new story request since this request keeps serverTime cleared.
                        if (resets == timeResets) {
                            serverTime = Long.parseLong(time);
                        }
                    }

                    // Monitoring starts only after serverTime is set, so the first monitor update
                    // has a time to compare with.
                    requestMonitorPrices();
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Exception while processing the received story response.", e);
                }
			}
		});
	}

	// Sends a request to get updates of the monitoring price value.
    private void requestMonitorPrices() throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("req_type", 19);
        // Here only the plain user name is sent, not the joined name.
        object.put("user_group", userName);
        sendMonitorRequest(object, new SymbolTableHandler() {

            @Override
            public void handle(SymbolTable table) {
                try {
                    handleMonitorPrice(table);
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Exception while processing the received monitor price response.", e);
                }
            }

            @Override
            public void handleEvent(int statusId, byte eventType) {
            }
        });
    }

    // Queues the request with the session ID and returns the request ID.
    private int sendRequest(JSONObject object, KeyValueHandler handler) throws Resources.NotFoundException, JSONException {
        // Each request obtains the queue, adds "<json>|<sessionId>" and closes the queue again.
        ServerFactory queue = ServerFactory.getInstance();
        int requestId = queue.indexOfKeyWith(object.toString() + "|" + getSessionId(), handler);
        queue.close();
        return requestId;
    }

    // Queues the request to get the updates of the price value and returns the request ID.
    private int sendMonitorRequest(JSONObject object, SymbolTableHandler handler) throws Resources.NotFoundException, JSONException {
        ServerFactory queue = ServerFactory.getInstance();
        int requestId = queue.lookupByCode(object.toString() + "|" + getSessionId(), -1, handler);
        queue.close();
        return requestId;
    }

    // Notifies the listener when the monitored time of this user is after the stored server time.
    private void handleMonitorPrice(SymbolTable table) throws JSONException {
        // Only updates for this user count: the name at 25 must equal the joined name, and the
        // value at 17 must parse as a long.
        boolean notify = false;
        synchronized (this) {
            if (joinUserName(customerId, userName).equals(table.getName((short)25))) {
                long time = Long.parseLong(table.getName((short)17));
                // No notification while serverTime is null, that is before the product response, after
                // logout, or after a new story request.
                if (serverTime!=null) {
                    // Only a strictly newer time notifies; an equal time does not.
                    if(serverTime<time) {
                        notify = true;
                    }
                }
            }
        }
        if (notify) {
            listener.refreshData();
        }
    }

	// Returns the current session ID.
	private String getSessionId() {
		return session.getKey();
	}
	
	private static String joinUserName(String customerId, String userName) {
		// The Java literal is two backslashes, so "C1" and "ann" give C1\\ann; a null part appears
		// as "null".
		return customerId + "\\\\" + userName;
	}
}
