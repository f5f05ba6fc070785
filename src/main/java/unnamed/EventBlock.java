package unnamed;

import com.veldefen.calendar.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * A time range in milliseconds with its events. A value of -1 means unset.
 */
public class EventBlock {
    public List<Event> events = null;

    public long  startTime = -1; // this is the two starting delimiters of this block in millisec
    public long   endTime = -1; // this is the two ending delimiters of this block in millisec
    public long fetchTime = -1; // this is the time of last fetch
    public long updateTime = -1;
    public boolean complete = false;
    protected int status = -1;
    public EventBlock () {
        events = new ArrayList<Event>();
    }

    /**
     * An event equal to one already held replaces it in place and keeps its position. Otherwise
     * the event is appended unsorted.
     */
    public void addEvent (Event other) {
        if (!events.contains(other)) {
            events.add(other);
        } else {
            int idx = events.indexOf(other);
            events.set(idx, other); // add the updated version
        }
    }

    public void addEvents (List<Event> nl) {
        for (Event e : nl) {
            addEvent(e);
        }
    }
}
