/*
 * Names keys for extra notification data, with a nested enum of message kinds such as news, alerts
 * and pings.
 */
package com.veldefen.datastorage.notifications;

public enum AdditionalInfos {
    MESSAGE_TYPE,
    STORY_ID,
    DATA_SETTINGS,
    ALERT_ID,
    DEVICE_TOKEN,
    DEVICE_ID,
    COLAPSE_KEY,
    TRADEALERT_ID;

    public enum MessageTypes {

        TEST_PUSH_MESSAGE,

        NEWS,

        PRICE_ALERT,

        TREND_ALERT,

        PING,

        TRADE_ALERT
    }
}
