/*
 * Extends UserAlert with a type key chosen from a numeric code, a scheduled time, a visibility
 * flag and a request id. setTypeCode must run before getLocalizedTypeName, which turns the key
 * into a display string through the app's Android string resources.
 */
package unnamed;

import com.veldefen.ui.BaseApplication;

import java.util.Calendar;

public class LocalizedAlert extends UserAlert {

	private String typeKey;
	private Calendar scheduledAt;
	public boolean visible = true;
	/** The id of the delete request sent for this alert. */
	public int requestId = -1;
	
	/**
	 * Passes everything to the UserAlert constructor that also takes the message argument.
	 */
	public LocalizedAlert(int alertId, AlertRecord condition, int daysUntilDue, String[] smsNumbers, String smsFrom, String smsMessage,
			String[] emailAddresses, String emailFrom, String emailSubject, String emailContent, String[] callNumbers,
			String alertText, String[] emailCcs, String soundName, String[] emailBccs, String iconName, boolean onScreen,
			String message, String alertSymbol, OrderType orderType) {
		super(alertId, condition, daysUntilDue, smsNumbers, smsFrom, smsMessage, emailAddresses, emailFrom, emailSubject, emailContent,
				callNumbers, alertText, emailCcs, soundName, emailBccs, iconName, onScreen, message, alertSymbol, orderType);
	}
	
	/**
	 * Code 1 maps to deletedByUser and 3 to deletedByAdmin. Any other value, including 0 or 2,
	 * falls back to expiredLabel.
	 */
	public void setTypeCode(int typeCode) {
		switch (typeCode) {
		case 1:
			typeKey = MessageStrings.deletedByUser;
			break;
		case 3:
			typeKey = MessageStrings.deletedByAdmin;
			break;
		default:
			typeKey = MessageStrings.expiredLabel;
			break;
		}
	}

	/**
	 * Builds a fresh Calendar in the default time zone from epoch milliseconds.
	 */
	public void setScheduledAt(long scheduledAt) {
		this.scheduledAt = Calendar.getInstance();
		this.scheduledAt.setTimeInMillis(scheduledAt);
	}
	
	public Calendar getScheduledAt() {
		return this.scheduledAt;
	}
	
	// Looks up a string resource named after the type key; falls back to the key itself.
	public String getLocalizedTypeName() {
		// The key is lowercased and each non-word character becomes one underscore, so "Deleted
		// By-User" looks up "deleted_by_user". getIdentifier returns 0 when no such string exists.
		// A null typeKey throws here.
		int resId = BaseApplication.resources.getIdentifier(typeKey.toLowerCase().replaceAll("\\W", "_"), "string", AppNavigator.appContext.getPackageName());
		if (resId != 0) {
			return BaseApplication.resources.getString(resId);
		} else {
			return typeKey;
		}
	}
}
