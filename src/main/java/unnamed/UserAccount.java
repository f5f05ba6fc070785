package unnamed;

import com.veldefen.ui.alert.AlertManagerActivity;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User account entity
 */
public class UserAccount {
	/** Account instance **/
	private static final UserAccount instance = new UserAccount();

	/**
	 * 0 is the value reset() restores.
	 */
	private int state = 0;
	
	private volatile String email;
	private String id, password, tempPassword;
	private GroupConfig userGroup;
	private String firstName;
	private String lastName;
	private String company;
	private String country;
	private String isoCountryCode;
	private String phone;
	/**
	 * Shown by the account screen. The account data read so far (loadFromJson) carries no promo
	 * code, so it stays null.
	 */
	private String promoCode;

	/**
	 * These collections are handed out directly by the getters below, so callers change the
	 * account's own copies. The primary alerts are the active ones, the secondary the triggered
	 * ones and the tertiary the deleted ones, as AlertPushHandler fills them.
	 */
	private Vector<UserAlert> primaryAlerts = new Vector<UserAlert>();
	private Vector<UserAlert> secondaryAlerts = new Vector<UserAlert>();
	private Vector<UserAlert> tertiaryAlerts = new Vector<UserAlert>();
	private Vector<QuoteSymbol> quotes = new Vector<QuoteSymbol>();
	private Vector<AlertSettings> items = new Vector<AlertSettings>();
	/**
	 * Hashtable rejects null keys and values, so counting a null id throws NullPointerException.
	 */
	private Map<String, Integer> counts = new Hashtable<String, Integer>();
	private Vector<ChartRequest> history = new Vector<ChartRequest>();
	private Vector<Integer> selectedIds = new Vector<Integer>();
	private Vector<Integer> pendingIds = new Vector<Integer>();
	
	/**
	 * Gets the user state
	 * @return The state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Sets the state
	 * @param state The new state
	 */
	public void setState(int state) {
		this.state = state;
	}
	/**
	 * Gets the user password
	 * @return User password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Updates the password
	 * @param val The new password
	 */
	public void setPassword(String val) {
		password = val;
	}

	/**
	 * Gets the user group
	 * @return The assigned user group
	 */
	public GroupConfig getUserGroup() {
		return userGroup;
	}
	
	/**
	 * Sets the user group
	 * @param val The new user group
	 */
	public void setUserGroup(GroupConfig val) {
		userGroup = val;
	}
	
	/**
	 * Gets the user id
	 * @return The user id
	 */
	public String getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public String getIsoCountryCode() {
		return isoCountryCode;
	}

	public void setIsoCountryCode(String isoCountryCode) {
		this.isoCountryCode = isoCountryCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCompany() {
		return company;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getTempPassword() {
		return tempPassword;
	}

	public boolean isLoggedIn() {
		// Logged in means both email and password are set; reset() clears both.
		return email != null && password != null;
	}
	/**
	 * Gets the user email
	 */
	public String getEmailValue() {
		return email;
	}
	
	/**
	 * Sets the email 
	 */
	public void setEmail(String mail) {
		email = mail;
	}
	
	/**
	 * Returns the account to its logged-out state and also clears shared state elsewhere: alert
	 * manager positions go to -1, and news state and tab items are cleared.
	 */
	public void reset() {
		email = null;
		password = null;
		userGroup = null;
		state = 0;
		id = null;
		firstName = null;
		lastName = null;
		company = null;
		country = null;
		isoCountryCode = null;
		phone = null;
		InstanceHolder.reset();
		ChartSettings.reset();
		DevicePushManager.reset();
		primaryAlerts.clear();
		secondaryAlerts.clear();
		tertiaryAlerts.clear();
		quotes.clear();
		items.clear();
		counts.clear();
		AlertManagerActivity.savedActiveIndex = -1;
		AlertManagerActivity.savedTriggeredIndex = -1;
		AlertManagerActivity.savedDeletedIndex = -1;
		NewsMonitor.clearState();
		AppNavigator.clearTabItems();
	}
	
	/**
	 * Gets the group name
	 * @return The assigned user group name
	 */
	public String getGroupName() {
		return userGroup != null ? userGroup.getName() : null;
	}
	
	/**
	 * Loads account from JSONObject
	 * @param jobj User profile details
	 * @throws JSONException
	 * @see JSONObject
	 */
	public void loadFromJson(JSONObject jobj) throws JSONException {
		id = jobj.getString("id");
		email = jobj.getString("email");
		password = jobj.getString("password");
		// getString throws JSONException when a key is missing. Fields assigned before the throw
		// keep their new values, so a failed load can leave the account half-filled. An empty temp
		// password is stored as null.
		String tmp = jobj.getString("temp_password");
		tempPassword = "".equalsIgnoreCase(tmp) ? null : tmp;
		String userGroupName = jobj.getString("user_group");
		GroupSettings serverConfig = AppContext.getInstance().getServerConfig();
		// The JSON holds only the group name, resolved here against the current server config.
		userGroup = serverConfig.findGroup(userGroupName);
		firstName = jobj.getString("firstName");
		lastName = jobj.getString("lastName");
		phone = jobj.getString("phone");
		// Company is the only optional field; when missing it becomes null.
		company = jobj.optString("company", null);
		country = jobj.getString("country");
		isoCountryCode = jobj.getString("isoCountryCode");
	}

	public Vector<UserAlert> getPrimaryAlerts() {
		return primaryAlerts;
	}

	public Vector<UserAlert> getSecondaryAlerts() {
		return secondaryAlerts;
	}

	public Vector<UserAlert> getTertiaryAlerts() {
		return tertiaryAlerts;
	}

	public Vector<QuoteSymbol> getQuotes() {
		return quotes;
	}

	public Vector<AlertSettings> getItems() {
		return items;
	}

	public void incrementCountFor(UserAlert alert) {
		String id = AlertConverter.describeAlertSource(alert);
		incrementCount(id);
	}

	public void incrementCount(String id) {
		Integer val = counts.get(id);
		// The first count for an id is 1; after that it rises by one, e.g. 2 becomes 3.
		counts.put(id, val != null ? val + 1 : 1);
	}

	public void clearCounts() {
		counts.clear();
	}

	public void decrementCountFor(UserAlert alert) {
		String id = AlertConverter.describeAlertSource(alert);
		decrementCount(id);
	}

	public void decrementCount(String id) {
		Integer val = counts.get(id);
		// An unknown id is stored as 0, not -1. An existing count drops by one with no floor at
		// zero.
		counts.put(id, val == null ? 0 : val - 1);
	}

	public int getCount(String id) {
		Integer val = counts.get(id);
		// Ids never counted read as 0.
		return (val == null) ? 0 : val;
	}

	/**
	 * Rebuilds from the data source's primary alerts, not this account's vectors. Only threshold
	 * and trailing conditions are counted, under the key symbol|market, e.g. "ABC" and "X1" give
	 * "ABC|X1".
	 */
	public void rebuildCounts() {
		counts.clear();
		for (UserAlert alert : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
			Instrument instrument = null;
			AbstractCopyable detail = alert.getCondition().getCondition();
			if (detail instanceof ThresholdCondition) {
				instrument = ((ThresholdCondition) detail).getInstrument();
			} else if (detail instanceof TrailingCondition) {
				instrument = ((TrailingCondition) detail).getInstrument();
			}
			if (instrument != null) {
				String id = instrument.getSymbol() + "|" + instrument.getMarket();
				Integer val = counts.get(id);
				counts.put(id, val != null ? val + 1 : 1);
			}
		}
	}

	public Vector<ChartRequest> getHistory() {
		return history;
	}

	public Vector<Integer> getSelectedIds() {
		return selectedIds;
	}

	public Vector<Integer> getPendingIds() {
		return pendingIds;
	}
}
