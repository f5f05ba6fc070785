package com.veldefen.core.alerts.map;

/**
 * The ordinal for the field belonging to the package of messages.
 */
public enum Fields {
    /*
     * IMPORTANT _ NOTE: added a new Field must assign it to the end of the list.
     */
    ERROR_CODE, USER_GROUP, USER_ID, STARTDATE, ENDDATE, ALERT_ID, PREVIOUS_OWNER,
    /**
     * The ordinal is the field's index, so inserting, removing or reordering any constant
     * renumbers every later one.
     */
    ALERT_CONDITION,
    DAYS_TO_LIVE, EXPIRATION_DATE, SMS_PHONE_NUMBER, SMS_FROM_NAME, SMS_MESSAGE, EMAIL_ADDRESS, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_CONTENT, YAHOO_ID, YAHOO_MESSAGE, SKYPE_ID, SKYPE_MESSAGE, MSN_ID, MSN_MESSAGE, TRIGGER_DATE, USER_INFO,
    MAX_ALERTS, CURRENT_ALERTS_NO,
    DELETION_DATE,
    DELETION_REASON, PUSH_DEVICES_ACTION, PUSH_DEVICES_TOKEN,
    PUSH_DEVICES_TYPE, PUSH_DEVICES_ID, PUSH_BADGE_VALUE, PUSH_DEVICES_ARRAY,
    PUSH_DEVICES, ORDER_TYPE, IS_ALERT_CENTRAL, ALERTS_INCLUDED,
    ALERTS_HOLDER, USER_ALERTS, USER_DETAILS_INCLUDED, USER_HOLDER, PUSH_DEVICES_NAME, DATA_HOLDER, MONITOR_HOLDER, MONITOR_USER, MONITOR_USER_ACTIVITIES, TIMESTAMP, STORY_ID,
    HEADLINE,
    NEWS_HOLDER,
    MONITOR_USERS,
    SOURCE_PROVIDER,
    NEWS_ID, MARKED_NEWS_NO, PUSH_APP_NAME, PUSH_MESSAGE,
    PUSH_MESSAGE_TYPE,
    INSTRUMENT, PROVIDER,
    INSTRUMENT_NAME, TRIGGER_LEVEL, OPERATOR, ALERT_LEVEL, NEWS_INCLUDED, MARKED_ALERT_NO, REAL_USER_GROUP, PUSH_DEVICE_STATE,
    DELETE_BIND,
    REQUEST_ID, COMPRESSION, MONITOR, NOTIFICATION_TYPE, NEW_CONTACTS,
    MOVE_SOURCE_DETAILS,
    CONTACTS,
    MOVED_ALERT_IDS,
    NEWS, TRIGGER_VALUE, SENT_DATE, MAIL_HOLDER, SMS_HOLDER, DESTINATION_ID, MESSAGE,
    MESSAGE_HOLDER,
    COOKIE, HEARTBEAT_COUNTER, ALIAS, ACCOUNT_ID, TRADING_EVENT_SUBSCRIPTION_ID, TOKEN_VERSION,
    TRADING_EVENTS_SUBSCRIBE,
    PUSH_LAST_ACTION_TIMESTAMP,
    PUSH_SOURCES,
    START_INDEX,
    NO_OFROWS,
    PUSH_DEVICE_NAME, DELETE_DEVICES, PUSH_COUNTRY, TRADE_AMOUNT, TRADE_LEVEL, TRADE_STATUS, TRADE_INCLUDED, TRADES_HOLDER, TIMESCALE_SECONDS;

    /**
     * Gets the Fields instance name for the specified {@code index}. If no instance is found by using the passed
     * ordinal then the String value of the ordinal is returned.
     *
     * @param index the ordinal for the sought Fields.
     * @return the Fields instance name.
     */
    public static String nameAt(final int index) {

        // An out-of-range or negative index is caught and returned as text. For example, nameAt(0)
        // gives "ERROR_CODE" and nameAt(-1) gives "-1".
        try {
            return values()[index].toString();
        } catch (Exception ex) {
            return String.valueOf(index);
        }
    }

}
