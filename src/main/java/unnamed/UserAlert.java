/*
 * Models a user-defined alert: its condition, its notification channels (SMS, email, calls, sound,
 * icon, on-screen), its texts, a symbol and an optional order. The due date is stored as a
 * Calendar at local midnight, computed from a day offset at construction. getDaysUntilDue turns it
 * back into a count measured from the current midnight, so the count falls as days pass. status
 * and enabled are public fields that callers read and write directly.
 */
package unnamed;

import java.util.Arrays;
import java.util.Calendar;

public class UserAlert {
	/**
	 * volatile, so an id written through setAlertId on one thread is seen by reads on another.
	 */
	private volatile int alertId = -1;
	private AlertRecord condition = null;
	/**
	 * Set only by the full constructors. After UserAlert(AlertRecord) it stays null, and
	 * getDaysUntilDue, and so toString, throw NullPointerException.
	 */
	private Calendar dueDate;
	/**
	 * These empty defaults survive only with the single-argument constructor. The full
	 * constructors overwrite them with the arguments as given, nulls included, and arrays are kept
	 * by reference, not copied.
	 */
	private String[] smsNumbers = new String[0];
	private String smsFrom = "";
	private String smsMessage = "";
	private String[] emailAddresses = new String[0];
	private String emailFrom = "";
	private String emailSubject = "";
	private String emailContent = "";
	private String[] callNumbers = new String[0];
	private String alertText = "";
	private String[] emailCcs = new String[0];
	private String soundName = "";
	private String[] emailBccs = new String[0];
	private String iconName = "";
	private boolean onScreen = true;
	private String message = "";
	private String note = "";
	private String alertSymbol = "";
	private int priority = -1;
	private String[] recipients = new String[0];
	private OrderType orderType;
	public int status = -1;
	private Calendar triggeredAt;
	
	public boolean enabled = false;

	
	/**
	 * message is not set here and stays "". Use the overload that takes message to fill it.
	 */
	public UserAlert(int alertId, AlertRecord condition, int daysUntilDue, String[] smsNumbers, String smsFrom, String smsMessage,
			String[] emailAddresses, String emailFrom, String emailSubject, String emailContent, String[] callNumbers,
			String alertText, String[] emailCcs, String soundName, String[] emailBccs, String iconName, boolean onScreen,
			String alertSymbol, OrderType orderType) {
		super();
		this.alertId = alertId;
		this.condition = condition;
		// daysUntilDue 3 gives midnight three days from today; a negative value gives a past
		// midnight.
		this.dueDate = UserAlert.midnightPlusDays(daysUntilDue);
		this.smsNumbers = smsNumbers;
		this.smsFrom = smsFrom;
		this.smsMessage = smsMessage;
		this.emailAddresses = emailAddresses;
		this.emailFrom = emailFrom;
		this.emailSubject = emailSubject;
		this.emailContent = emailContent;
		this.callNumbers = callNumbers;
		this.alertText = alertText;
		this.emailCcs = emailCcs;
		this.soundName = soundName;
		this.emailBccs = emailBccs;
		this.iconName = iconName;
		this.onScreen = onScreen;
		this.alertSymbol = alertSymbol;
		this.orderType = orderType;
	}



	/**
	 * Only condition is set. dueDate stays null and every other field keeps its default.
	 */
	public UserAlert(AlertRecord condition) {
		this.condition = condition;
	}


	
	/**
	 * Same as the constructor above plus message, which comes just before alertSymbol in the
	 * argument list.
	 */
	public UserAlert(int alertId, AlertRecord condition, int daysUntilDue, String[] smsNumbers, String smsFrom, String smsMessage,
			String[] emailAddresses, String emailFrom, String emailSubject, String emailContent, String[] callNumbers,
			String alertText, String[] emailCcs, String soundName, String[] emailBccs, String iconName, boolean onScreen,
			String message, String alertSymbol, OrderType orderType) {
		this(alertId, condition, daysUntilDue, smsNumbers, smsFrom, smsMessage, emailAddresses, emailFrom, emailSubject, emailContent, callNumbers,
				alertText, emailCcs, soundName, emailBccs, iconName, onScreen, alertSymbol, orderType);
		this.message = message;
	}
	
	
	
	
	// Today's midnight, shifted by the given number of days.
	public static Calendar midnightPlusDays(int daysUntilDue) {
		// Called at 15:42 with 2, this yields 00:00:00.000 two days later. add on DATE rolls into
		// the next month or year when needed.
		Calendar result = Calendar.getInstance();
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		result.add(Calendar.DATE, daysUntilDue);
		return result;
	}
	
	

	public int getAlertId() {
		return alertId;
	}


	public void setAlertId(int alertId) {
		this.alertId = alertId;
	}


	public AlertRecord getCondition() {
		return condition;
	}

	public void setCondition(AlertRecord condition) {
		this.condition = condition;
	}


	/**
	 * Today's midnight is built the same way as in midnightPlusDays. The result for one alert
	 * drops by one each day and goes negative once the due date has passed.
	 */
	public int getDaysUntilDue() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// The quotient is rounded to the nearest whole day, since across a daylight-saving change
		// the two midnights differ by an hour more or less than a full day.
		return (int) Math.round((double) (dueDate.getTimeInMillis() - today.getTimeInMillis()) / AppUtils.millisPerDay);
	}
	
	/**
	 * Returns the stored Calendar itself, so changes made by a caller alter this alert's due date.
	 */
	public Calendar getDueDate() {
		return dueDate;
	}


	public String[] getSmsNumbers() {
		return smsNumbers;
	}


	public String getSmsFrom() {
		return smsFrom;
	}


	public String getSmsMessage() {
		return smsMessage;
	}


	public String[] getEmailAddresses() {
		return emailAddresses;
	}


	public String getEmailFrom() {
		return emailFrom;
	}


	public String getEmailSubject() {
		return emailSubject;
	}


	public String getEmailContent() {
		return emailContent;
	}


	public String[] getCallNumbers() {
		return callNumbers;
	}


	public String getAlertText() {
		return alertText;
	}


	public String[] getEmailCcs() {
		return emailCcs;
	}


	public String getSoundName() {
		return soundName;
	}


	public String[] getEmailBccs() {
		return emailBccs;
	}


	public String getIconName() {
		return iconName;
	}


	public boolean isOnScreen() {
		return onScreen;
	}


	public String getMessage() {
		return message;
	}





	public Calendar getTriggeredAt() {
		return triggeredAt;
	}



	/**
	 * Builds a fresh Calendar in the default time zone from epoch milliseconds.
	 */
	public void setTriggeredAt(long triggeredAt) {
		this.triggeredAt = Calendar.getInstance();
		this.triggeredAt.setTimeInMillis(triggeredAt);
	}



	public void setNote(String note) {
		this.note = note;
	}



	public String getAlertSymbol() {
		return alertSymbol;
	}



	public OrderType getOrderType() {
		return orderType;
	}



	/**
	 * Defaults to an empty array and is kept apart from the SMS, email and call lists. The setter
	 * stores the given array as is.
	 */
	public String[] getRecipients() {
		return recipients;
	}



	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	/**
	 * Depends on getDaysUntilDue, so the output changes from day to day. Null arrays print as
	 * "null" through Arrays.toString, and a missing order prints "null". Call numbers, CCs, BCCs,
	 * sound, icon, alert text and symbol are not included.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("alert ID:" + this.getAlertId() + "\n");
		sb.append("alert codition:" + this.getCondition() + "\n");
		sb.append("DTL:" + this.getDaysUntilDue() + "\n");
		sb.append("sms phone number:" + Arrays.toString(this.getSmsNumbers()) + "\n");
		sb.append("sms from:" + this.getSmsFrom() + "\n");
		sb.append("sms message:" + this.getSmsMessage() + "\n");
		sb.append("email address:" + Arrays.toString(this.getEmailAddresses()) + "\n");
		sb.append("email from:" + this.getEmailFrom() + "\n");
		sb.append("email subject:" + this.getEmailSubject() + "\n");
		sb.append("email content:" + this.getEmailContent() + "\n");
		sb.append("on screen:" + this.isOnScreen() + "\n");
		sb.append("message:" + this.getMessage() + "\n");
		sb.append("order type:" + this.getOrderType() + "\n");
		return sb.toString();
	}
}
