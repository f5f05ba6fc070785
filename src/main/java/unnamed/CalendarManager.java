/*
 * Singleton that sends calendar event requests through ServerFactory. It stores each returned
 * request id in the cache's pendingRequests, paired with the caller's callback and, for block
 * requests, the block to fill. When server replies arrive, the on*Response methods match the
 * reply's id against those entries and return true only for ids they know. Callbacks are posted to
 * BaseApplication.mainHandler, so listeners run on that handler's thread and not on the thread
 * that delivered the reply. Only one CalendarCache ever exists.
 */
package unnamed;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarManager {

    /**
     * Every method here is invoked through a post to BaseApplication.mainHandler.
     */
    public interface EventCallback {
        public void onEventsLoaded (List<Event> events);
        public void onBlockLoaded (EventBlock block);
        public void onBatchLoaded (EventBatch batch);
        public void onBlockRemoved (EventBlock block);
    }

    private static final String TAG = "et";
    private static CalendarManager instance = null;
    private CalendarCache cache;
    /**
     * This is the name given to getCache, but it only matters on the first call, when the cache is
     * created.
     */
    private String calendarKey = "defCal";

    /**
     * The token comes from AppContext.getHelpUrl(). A null token means there is no session, and
     * every request method then returns before sending anything.
     */
    private static String getSessionToken () {
        return AppContext.getInstance().getHelpUrl();
    }

    private CalendarManager () {}

    /**
     * Created lazily on first call; the method is synchronized, so concurrent first calls get the
     * same instance.
     */
    public static synchronized CalendarManager getInstance () {
        if (CalendarManager.instance == null) {
            instance = new CalendarManager();
        }
        return instance;
    }

    public void clearPending () {
        getCache(calendarKey).pendingRequests.clear();
    }

    /**
     * Ends the subscription first, while its id is still set, and then drops every pending entry.
     * After that, replies that arrive late no longer match, and the handlers return false.
     */
    public void reset () {
        unsubscribe();
        clearPending();
    }


    /**
     * The name is used only when the cache is first created; later calls return that same cache
     * whatever name they pass. The result is never null.
     */
    private CalendarCache getCache (String name) {
        if (cache == null){
            cache = new CalendarCache(name);
        }
        return cache;
    }

    /**
     * Sends nothing if there is no session or if a subscription id is already set. Otherwise it
     * stores the new id with a null block, so the callback is tied to no block.
     */
    public void subscribe (EventCallback callback) {
        String session = getSessionToken();
        if (session == null) {
            return;
        }
        CalendarCache sl = getCache(calendarKey);
        if (sl.pendingRequestId != -1) {
            return;
        }
        int id = ServerFactory.getInstance().findIndexIn(new String [] {getSessionToken()}, 1);
        sl.pendingRequests.put(id, new PendingRequest(null, callback));
        sl.pendingRequestId = id;
        // Every method here that issues a ServerFactory request calls close() after it.
        ServerFactory.getInstance().close();
    }

    /**
     * The pendingRequests entry is left in place; only the id is reset, which lets subscribe send
     * again. The server side is touched only when ServerFactory is not idle.
     */
    public void unsubscribe () {
        CalendarCache sl = getCache(calendarKey);
        if (!ServerFactory.getInstance().isIdle()) {
            ServerFactory.getInstance().moveTo(sl.pendingRequestId);
            ServerFactory.getInstance().close();
        }
        sl.pendingRequestId = -1;
    }

    /**
     * Takes the current subscription's callback, removes its entry, ends it the same way
     * unsubscribe does, and subscribes again with the same callback. It does nothing when no entry
     * exists for the current id, for example while the id is -1.
     */
    public void resubscribe () {
        CalendarCache sl = getCache(calendarKey);
        PendingRequest rr = sl.pendingRequests.remove(sl.pendingRequestId);
        if (rr == null) {
            return;
        }
        if (!ServerFactory.getInstance().isIdle()) {
            ServerFactory.getInstance().moveTo(sl.pendingRequestId);
            ServerFactory.getInstance().close();
        }
        sl.pendingRequestId = -1;
        subscribe(rr.callback);
    }

    /**
     * Concatenates the events of every block in list order into a new list, without removing
     * duplicates across blocks and without sorting.
     */
    public List<Event> getAllEvents () {
        CalendarCache sl = getCache(calendarKey);
        List<Event> nevents = new ArrayList<Event>();
        for (EventBlock b : sl.blocks) {
            nevents.addAll(b.events);
        }
        return nevents;
    }

    /**
     * Looks up the block that contains the midpoint of the range. For example, less=1000 and
     * greater=3000 give point 2000, which matches a block only if startTime < 2000 < endTime.
     */
    public EventBlock getBlockAt (long less, long greater) {
        CalendarCache sl = getCache(calendarKey);
        long point = (less + greater) / 2;
        return sl.findBlockAt(point);
    }

    /**
     * Requests the block's own range with an empty filter and a count of 1000. The block is marked
     * complete and added to the cache at once; onEventListResponse or onErrorResponse later resets
     * complete to false. With no session the id is -1, and the entry is stored under -1.
     */
    public void addBlock (EventBlock block, EventCallback callback) {
        CalendarCache sl = getCache(calendarKey);
        int id = sendRequest("", block.startTime, block.endTime, 1000);
        block.complete = true;
        sl.pendingRequests.put(id, new PendingRequest(block, callback));
        sl.blocks.add(block);
    }

    public void requestEventsForDays (String filter_markets, int count, EventCallback callback) {

        // The fixed lower bound is local midnight on 2 January 1970; requestEventsInRange uses the
        // same value when start is -1.
        long start = new GregorianCalendar(1970, Calendar.JANUARY, 2, 0, 0, 0).getTimeInMillis();
        Calendar cal = new GregorianCalendar();
        // Truncates the current time to local midnight, moves it to the week's first day as the
        // Calendar defines it, then adds 1000 days to get the upper bound.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek()); // beginning of the week
        cal.add(Calendar.DATE, 1000);

        long finish = cal.getTimeInMillis();
        requestEventsInRange(filter_markets, start, finish, count, callback);
    }

    /**
     * A start of -1 stands for the 2 January 1970 lower bound. The entry carries no block, so the
     * reply is delivered through onEventsLoaded.
     */
    public void requestEventsInRange (String filter_markets, long start, long finish, int count, EventCallback callback) {
        CalendarCache sl = getCache(calendarKey);
        int id = sendRequest(filter_markets,
                start == -1 ? new GregorianCalendar(1970, Calendar.JANUARY, 2, 0, 0, 0).getTimeInMillis() : start,
                finish, count);
        sl.pendingRequests.put(id, new PendingRequest(null, callback));

    }

    /**
     * Returns -1 without contacting the server when there is no session. Otherwise it returns the
     * id that ServerFactory assigns to the request.
     */
    public int sendRequest (String filter, long start, long finish, int count) {
        String session = getSessionToken();
        if (session == null) {
            return -1;
        }
        int reqID = ServerFactory.getInstance().recordValue(getSessionToken(), filter, count, start, finish, (byte) 0);
        ServerFactory.getInstance().close();
        return reqID;
    }

    /**
     * Sends a JSON payload {"History":true,"StoryId":...}, followed by "|" and the second
     * "|"-separated field of the session token. The token must therefore contain at least one "|".
     * A JSON error is printed, and then nothing is sent.
     */
    public void requestStoryHistory (String storyRevisionId, EventCallback callback) {
        String session = getSessionToken();
        if (session == null) {
            return;
        }
        CalendarCache sl = getCache(calendarKey);
        String data;
        try {
            JSONObject json = new JSONObject();
            json.put("History", true);
            json.put("StoryId", storyRevisionId);
            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String[] split = getSessionToken().split("\\|");
        String token = split[1];
        data += "|"+token;

        int reqID = ServerFactory.getInstance().indexOfKey(data);
        sl.pendingRequests.put(reqID, new PendingRequest(null, callback));

        ServerFactory.getInstance().close();
    }

    /**
     * The batch is parsed on the calling thread. The entry is removed and onBatchLoaded is called
     * later, on the main handler.
     */
    public boolean onBatchResponse (NewsRequest response) {
        final int resp = response.getCode();
        final CalendarCache sl = getCache(calendarKey);
        if (sl != null && sl.pendingRequests.containsKey(resp)) {
            final EventBatch batch = new EventBatch(response);
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sl.pendingRequests.remove(resp).callback.onBatchLoaded(batch);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Uses the response's count as the request id and only reports whether that id is pending; the
     * entry stays in the map.
     */
    public boolean onAckResponse (NewsList response) {
        final int resp = response.getCount();
        final CalendarCache sl = getCache(calendarKey);
        if (sl != null && sl.pendingRequests.containsKey(resp)) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Uses the priority as the request id. The parsed event goes into the block whose range
     * contains its timestamp, replacing an equal event if one is there. The entry is kept, so
     * later updates reach the same callback. An event outside every block is dropped, and a parse
     * error still returns true.
     */
    public boolean onEventUpdate (NewsData newsData) {
        final int resp = newsData.getPriority();
        final CalendarCache sl = getCache(calendarKey);
        if (sl != null && sl.pendingRequests.containsKey(resp)) {
            try {
                Event e = new Event (new NewsItem(newsData));
                final EventBlock block = sl.findBlockAt(e.timestamp);
                if (block != null) {
                    block.addEvent(e);
                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PendingRequest rr = sl.pendingRequests.get(resp);
                            rr.callback.onBlockLoaded(block);
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the entry and turns each record's title JSON into an Event, using the record's id as
     * storyId. Record times are in seconds and are stored in milliseconds, so 90 becomes 90000. A
     * parse error stops the loop, but events parsed before it are still delivered, sorted in
     * Event's natural order.
     */
    public boolean onEventListResponse (NewsResponse response) {
        final int resp = response.getRequestId();
        final CalendarCache sl = getCache(calendarKey);
        if (sl != null && sl.pendingRequests.containsKey(resp)) {
            NewsData[] nd = response.getNewsRecords();
            final PendingRequest pending = sl.pendingRequests.remove(resp);
            final List<Event> events = new ArrayList<Event>();
            try {
                for (NewsData d : nd) {
                    JSONObject obj = new JSONObject(d.getTitle());
                    Event e = new Event (obj);
                    e.storyId = d.getId();
                    long newsTime = d.getTime()*1000L;
                    e.newsTimestamp = newsTime;
                    events.add(e);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Collections.sort(events);
            // Resetting fetchTime to -1 lets stampUnfetchedBlocks stamp this block on its next
            // run.
            if (pending.block != null) {
                pending.block.complete = false;
                pending.block.fetchTime = -1;
                pending.block.events.addAll(events);
                pending.block.addEvents(events);
            }
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pending.block != null) {
                        pending.callback.onBlockLoaded(pending.block);
                    } else {
                        pending.callback.onEventsLoaded(events);
                        pending.block = new EventBlock();
                        pending.block.addEvents(events);
                    }
                }
            });
            return true;
        }
        
        return false;
    }


    /**
     * The entry is removed on the main handler. Only block requests get a callback, through
     * onBlockRemoved, after complete and fetchTime are reset; the block itself stays in the
     * cache's list.
     */
    public boolean onErrorResponse (int resp) {
        final int id = resp;
        final CalendarCache sl = getCache(calendarKey);
        if (sl != null && sl.pendingRequests.containsKey(resp)) {

            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sl != null) {
                        PendingRequest rr = sl.pendingRequests.remove(id);
                        if (rr.block != null) {
                            rr.block.complete = false;
                            rr.block.fetchTime = -1;
                            rr.callback.onBlockRemoved(rr.block);
                        }
                    }
                }
            });
            return true;
        }
        
        return false;
    }

    /**
     * Sets fetchTime to the current time for blocks that still hold -1, meaning they have had a
     * reply or an error since they were last stamped. Blocks that were already stamped keep their
     * time.
     */
    public void stampUnfetchedBlocks () {
        CalendarCache sl = getCache(calendarKey);
        if (sl == null) return;
        for (EventBlock block : sl.blocks) {
            if (block.fetchTime == -1) {
                block.fetchTime = System.currentTimeMillis();
            }
        }
    }    
}
