/*
 * Wraps a notification MapObject and derives a time in seconds from it, taking the source field by
 * object id (16, 9 or 44). Alerts sort newest first through compareTo, and the static helpers work
 * on such lists. keepRecent truncates at the cutoff, removeDuplicates drops adjacent repeats, and
 * markReadAlerts flags read alerts. Both removeDuplicates and markReadAlerts pass an unread count
 * to the data source through AppContext.
 */
package com.veldefen.datastorage.notifications;

import android.text.format.DateFormat;

import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.FieldValue;
import com.veldefen.core.alerts.map.impl.MapObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AppContext;
import unnamed.PushPreferences;

public class Alert implements Serializable, Comparable {

    private static final long serialVersionUID = -7848980375214997463L;
    public MapObject map; //TODO: do we want to set all information needed too?
    /**
     * Left at zero by the no-argument constructor and for object ids other than 16, 9 and 44.
     */
    long time; //in seconds
    public boolean markedReadOnServer = true;
    public boolean markedReadByUser;

    public Alert() {
    }

    public Alert(MapObject map) {
        this.map = map;
        HashMap<Integer, FieldValue> map2 = map.getFields();
        switch (map.getObjectId()) {
            case 16:
                // The stored field is in milliseconds, and integer division drops the remainder,
                // so 5999 becomes 5; a missing field throws NullPointerException.
                this.time = map2.get(Fields.TIMESTAMP.ordinal()).getLong(0) / 1000;
                break;
            case 9:
                this.time = map2.get(Fields.TRIGGER_DATE.ordinal()).getLong(0) / 1000;
                break;
            case 44:
                this.time = map2.get(Fields.TIMESTAMP.ordinal()).getLong(0) / 1000;
                break;
        }
    }

    public int compareByTime(Alert other) {
        // Subtracting this from other puts larger times first: with this.time 100 and other.time
        // 160 the result is 60, so this alert sorts after the newer one.
        return (int) (other.time - this.time);
    }

    @Override
    public int compareTo(Object other) {
        return compareByTime((Alert) other);
    }

    public int getMapId() {
        return map.getObjectId();
    }

    public CharSequence getMessage() {
        HashMap<Integer, FieldValue> map2 = map.getFields();
        switch (map.getObjectId()) {
            case 16:
                return map2.get(Fields.HEADLINE.ordinal()).getString(0);
            case 9:
                return map2.get(Fields.PUSH_MESSAGE.ordinal()).getString(0);
            case 44:
                return map2.get(Fields.PUSH_MESSAGE.ordinal()).getString(0);
            default:
                return null;
        }
    }

    public int getAlertId() {
        switch (map.getObjectId()) {
            case 16:
                return map.getInt(Fields.NEWS_ID.ordinal(), -1);
            case 9:
                return map.getInt(Fields.ALERT_ID.ordinal(), -1);
            case 44:
                return map.getInt(Fields.ALERT_ID.ordinal(), -1);
            default:
                return -1;
        }
    }

    public String getStoryKey() {
        // The story id text followed by the source provider text; a missing part adds an empty
        // string through MapObject.getString.
        if (getMapId() == 16)
            return map.getString(Fields.STORY_ID.ordinal())
                    + map.getString(Fields.SOURCE_PROVIDER.ordinal());
        else
            return null;
    }

    public CharSequence formatTime(String formatStr) {
        // time is in seconds, so it is scaled back to milliseconds for DateFormat.format.
        return (String) DateFormat.format(formatStr, this.time * 1000L);
    }

    /**
     * Cuts the list at the first alert which is older than fifteen days.
     */
    public static List<Alert> keepRecent(List<Alert> list) {
        if (list == null) return null;
        long currentSec = System.currentTimeMillis() / 1000;
        // 1296000 seconds is 15 × 86400, that is, fifteen days.
        long expireSec = currentSec - 1296000;
        long timeS;
        int toIndex = -1;
        // Scans from the start and stops at the lowest index older than the cutoff. That alert and
        // every later one are dropped, and the result is a view backed by list.
        for (int i = 0; i < list.size(); i++) {
            timeS = list.get(i).time;
            if (timeS < expireSec) {
                toIndex = i;
                break;
            }
        }
        if (toIndex != -1) {
            return list.subList(0, toIndex);
        } else {
            return list;
        }
    }

    /**
     * Removes double alert entries that follow each other and updates the unread count.
     */
    public static List<Alert> removeDuplicates(List<Alert> list) {
        List<Integer> removeList = new ArrayList<>();
        Alert a1;
        int counter = 0;
        // Only neighbours are compared, and the earlier of each matching pair is removed, so ids
        // [5, 5, 7] keep the second 5 and the 7. Each kept alert before the last adds to counter
        // when unread.
        for (int i = 0; i < list.size() - 1; i++) {
            a1 = list.get(i);
            if (a1.getAlertId() == list.get(i + 1).getAlertId()) {
                removeList.add(i);
            } else if (!a1.markedReadByUser) {
                counter++;
            }

        }
        // The last element has no successor, so it is always kept and counted here when unread; an
        // empty list reports zero.
        if (list.size() > 0) {
            if (!list.get(list.size() - 1).markedReadByUser)
                counter++;
        }
        AppContext.getInstance().getDataSource().setState(counter);
        // Going from the highest index down keeps the remaining recorded indices valid, and the
        // int cast selects remove(int) rather than remove(Object).
        for (int i = removeList.size() - 1; i >= 0; i--)
            list.remove((int) removeList.get(i));
        return list;
    }

    /**
     * Loads and compares the id of all read alerts marked.
     */
    public static List<Alert> markReadAlerts(List<Alert> list, String lastSeenGroup) {
        // TODO: clean AppContext usage
        String alerts = PushPreferences.getLastSeenUnmarked(AppContext.getInstance().getDataSource().getEmailValue(), true);
        if (alerts == null) return list;

        int unreadCounter = 0;
        for (Alert a : list) {
            // Ids are searched for with '|' on both sides, so "|12|" does not match 112; alerts
            // with object id 16 can also match by story key.
            if (alerts.contains("|" + a.getAlertId() + "|")
                    || (a.getMapId() == 16 && alerts.contains("|" + a.getStoryKey() + "|"))) {
                a.markedReadByUser = true;
            }
            // Alerts already marked read stay marked, and only the alerts still unread after
            // matching are counted.
            if (!a.markedReadByUser) {
                unreadCounter++;
            }
        }
        AppContext.getInstance().getDataSource().setState(unreadCounter);
        return list;
    }

    public static Alert findAlert(String id, List<Alert> aList) {
        if (id != null && aList != null) {
            // Walks a copy of the list and returns the first alert whose id text or, for object id
            // 16, whose story key equals id.
            List<Alert> list = new ArrayList<>(aList);
            for (Alert a : list) {
                if (id.equals(String.valueOf(a.getAlertId())) || (a.getMapId() == 16 && id.equals(a.getStoryKey()))) {
                    return a;
                }
            }
        }
        return null;
    }

}
