/*
 * A mutable alert record: a numeric id, a key, a market, a condition and value, and flags for
 * state such as triggered, snoozed and expired. Further flags and strings select delivery by
 * sound, email, SMS, push, popup or vibration. Fields default to false or null except enabled,
 * which starts true. getBaseKey drops the last "|" segment of the key, and copy() builds an
 * independent duplicate.
 */
package unnamed;

public class QuoteAlert {

    private int alertId;
    private String key;
    private String market;
    private boolean triggered;
    private String condition;
    private String value;
    private boolean repeat;
    private boolean recurring;
    private boolean snoozed;
    private String message;
    /**
     * New alerts start enabled; the other flags start false.
     */
    private boolean enabled = true;
    private boolean expired = false;
    private boolean notify = false;
    private String sound;
    private String email;
    private boolean sms = false;
    private boolean push = false;
    private boolean popup = false;
    private boolean vibrate = false;
    private String note;
    private String extra;

    @Override
    public String toString() {
        // Returns the key as is, so an alert without a key prints as "null".
        return key;
    }

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Cuts at the last "|", so "ABC|X|Y" gives "ABC|X", and a key with no "|" comes back whole. A
     * null key throws a NullPointerException from contains.
     */
    public String getBaseKey() {
        if (key.contains("|")) {
            final int index = key.lastIndexOf('|');
            return key.substring(0, index);
        }
        else {
            return key;
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public boolean isSnoozed() {
        return snoozed;
    }

    public void setSnoozed(boolean snoozed) {
        this.snoozed = snoozed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(final String note) {
        this.note = note;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(final String extra) {
        this.extra = extra;
    }

    /**
     * Every field is carried over. Strings are rebuilt with new String, so the copy holds equal
     * but separate string objects, and null strings stay null by default. Because the fields are
     * primitives or strings, later changes to either alert leave the other untouched. Any new
     * field has to be added here as well, or copies will drop it.
     */
    public QuoteAlert copy() {
        final QuoteAlert copy = new QuoteAlert();
        copy.alertId = alertId;
        if (key != null) copy.key = new String(key);
        copy.triggered = triggered;
        if (condition != null) copy.condition = new String(condition);
        if (market != null) copy.market = new String(market);
        if (value != null) copy.value = new String(value);
        copy.repeat = repeat;
        copy.recurring = recurring;
        copy.snoozed = snoozed;
        if (message != null) copy.message = new String(message);
        copy.enabled = enabled;
        copy.expired = expired;
        copy.notify = notify;
        copy.popup = popup;
        if (sound != null) copy.sound = new String(sound);
        if (email != null) copy.email = new String(email);
        copy.sms = sms;
        copy.push = push;
        copy.vibrate = vibrate;
        if (note != null) copy.note = new String(note);
        if (extra != null) copy.extra = new String(extra);
        return copy;
    }

}
