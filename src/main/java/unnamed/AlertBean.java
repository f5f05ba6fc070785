package unnamed;

/**
 * An alert as the server sends it: its id, devices and condition text, its lifetime, the 13 contact
 * fields from SMS_PHONE_NUMBER to MSN_MESSAGE in field order, the trigger date and the message.
 * The condition text is read when the bean is made.
 */
public class AlertBean {

	final int alertId;
	final String recipients;
	private final AlertRecord condition;
	final int daysToLive;
	final String smsPhoneNumber;
	final String smsFromName;
	final String smsMessage;
	final String emailAddress;
	final String emailFrom;
	final String emailSubject;
	final String emailContent;
	final String yahooId;
	final String yahooMessage;
	final String skypeId;
	final String skypeMessage;
	final String msnId;
	final String msnMessage;
	final long triggerDate;
	final String message;
	/** True when the period of a trailing condition is in seconds. */
	boolean timescaleSeconds;

	/**
	 * @param conditionText the ALERT_CONDITION value; the part up to the first '|' ("SHOW") is
	 * skipped
	 */
	public AlertBean(int alertId, String recipients, String conditionText, int daysToLive, String smsPhoneNumber,
			String smsFromName, String smsMessage, String emailAddress, String emailFrom, String emailSubject,
			String emailContent, String yahooId, String yahooMessage, String skypeId, String skypeMessage,
			String msnId, String msnMessage, long triggerDate, String message) {
		this.alertId = alertId;
		this.recipients = recipients;
		this.condition = ConditionParser.parseCondition(conditionText.substring(conditionText.indexOf('|') + 1));
		this.daysToLive = daysToLive;
		this.smsPhoneNumber = smsPhoneNumber;
		this.smsFromName = smsFromName;
		this.smsMessage = smsMessage;
		this.emailAddress = emailAddress;
		this.emailFrom = emailFrom;
		this.emailSubject = emailSubject;
		this.emailContent = emailContent;
		this.yahooId = yahooId;
		this.yahooMessage = yahooMessage;
		this.skypeId = skypeId;
		this.skypeMessage = skypeMessage;
		this.msnId = msnId;
		this.msnMessage = msnMessage;
		this.triggerDate = triggerDate;
		this.message = message;
	}

	/**
	 * Null when the condition text could not be read.
	 */
	public AlertRecord getCondition() {
		return condition;
	}
}
