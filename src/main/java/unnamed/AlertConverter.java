package unnamed;

import com.veldefen.bridge.Alert;
import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.MapObject;

import java.util.List;

/**
 * Turns the alert MapObjects of the server into the app's alerts, and names alert fields and
 * errors.
 */
public final class AlertConverter {

	private AlertConverter() {
	}

	public static AlertBean readAlertBean(MapObject data) {
		AlertBean bean = new AlertBean(data.getInt(Fields.ALERT_ID.ordinal(), -1),
				data.getString(Fields.PUSH_DEVICES.ordinal()),
				data.getString(Fields.ALERT_CONDITION.ordinal()),
				data.getInt(Fields.DAYS_TO_LIVE.ordinal(), 0),
				data.getString(Fields.SMS_PHONE_NUMBER.ordinal()),
				data.getString(Fields.SMS_FROM_NAME.ordinal()),
				data.getString(Fields.SMS_MESSAGE.ordinal()),
				data.getString(Fields.EMAIL_ADDRESS.ordinal()),
				data.getString(Fields.EMAIL_FROM.ordinal()),
				data.getString(Fields.EMAIL_SUBJECT.ordinal()),
				data.getString(Fields.EMAIL_CONTENT.ordinal()),
				data.getString(Fields.YAHOO_ID.ordinal()),
				data.getString(Fields.YAHOO_MESSAGE.ordinal()),
				data.getString(Fields.SKYPE_ID.ordinal()),
				data.getString(Fields.SKYPE_MESSAGE.ordinal()),
				data.getString(Fields.MSN_ID.ordinal()),
				data.getString(Fields.MSN_MESSAGE.ordinal()),
				data.getLong(Fields.TRIGGER_DATE.ordinal(), -1),
				data.getString(Fields.MESSAGE.ordinal()));
		bean.timescaleSeconds = data.getBoolean(Fields.TIMESCALE_SECONDS.ordinal(), false);
		return bean;
	}

	/**
	 * Lists (e-mail addresses, numbers, ids) are ';'-separated, the devices ','-separated.
	 */
	public static UserAlert toAlertObject(AlertBean bean) {
		UserAlert alert = new UserAlert(bean.alertId, bean.getCondition(), bean.daysToLive, split(bean.smsPhoneNumber, ";"),
				bean.smsFromName, bean.smsMessage, split(bean.emailAddress, ";"), bean.emailFrom, bean.emailSubject,
				bean.emailContent, split(bean.yahooId, ";"), bean.yahooMessage, split(bean.skypeId, ";"),
				bean.skypeMessage, split(bean.msnId, ";"), bean.msnMessage, true, bean.message, "", null);
		alert.setRecipients(split(bean.recipients, ","));
		alert.enabled = bean.timescaleSeconds;
		if (bean.triggerDate > 0) {
			alert.setTriggeredAt(bean.triggerDate);
		}
		return alert;
	}

	/**
	 * A deleted alert, with its deletion date and reason (1 by the user, 3 by an administrator,
	 * otherwise expired).
	 */
	public static LocalizedAlert toDeletedAlert(MapObject data) {
		UserAlert alert = toAlertObject(readAlertBean(data));
		LocalizedAlert deleted = Alert.toDeletedAlert(alert, (byte) data.getInt(Fields.DELETION_REASON.ordinal(), 0));
		deleted.setScheduledAt(data.getLong(Fields.DELETION_DATE.ordinal(), System.currentTimeMillis()));
		return deleted;
	}

	/**
	 * Null when no alert has the id.
	 */
	public static UserAlert findAlertById(int alertId, List<UserAlert> alerts) {
		for (UserAlert alert : alerts) {
			if (alert.getAlertId() == alertId) {
				return alert;
			}
		}
		return null;
	}

	/**
	 * The key (symbol|market) of the instrument an alert watches, as QuoteSymbol.getSymbolKey
	 * makes it; "" for other conditions.
	 */
	public static String describeAlertSource(UserAlert alert) {
		AbstractCopyable condition = alert.getCondition() == null ? null : alert.getCondition().getCondition();
		if (condition instanceof AbstractInstrumentCondition) {
			Instrument instrument = ((AbstractInstrumentCondition) condition).getInstrument();
			return QuoteSymbol.joinSymbolKey(instrument.getSymbol(), instrument.getMarket());
		}
		return "";
	}

	/**
	 * The name of a quote field an alert can watch; "" when the field is not known.
	 */
	public static String getAlertTypeLabel(short fieldId) {
		ItemDescriptor field = AppContext.getInstance().getRecord(fieldId);
		if (field == null || field.getName() == null) {
			return "";
		}
		return field.getName();
	}

	public static String getErrorMessage(byte errorCode) {
		return "Alert request failed with error code " + errorCode;
	}

	private static String[] split(String list, String separator) {
		if (list == null || list.length() == 0) {
			return new String[0];
		}
		return list.split(separator);
	}
}
