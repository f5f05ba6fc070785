/*
 * Parses a batch reply whose text is a JSON object: "f2" holds the text and "f11" holds an array
 * of event objects.
 */
package unnamed;

import com.veldefen.calendar.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBatch  {

    protected static String textKey = "f2";
    protected static String eventsKey = "f11";
    public String text = "";
    public List<Event> events = null;

    /**
     * A JSON error is printed and the object is still built. events is then an empty list or holds
     * the events parsed before the failure, and text is "" when absent.
     */
    protected EventBatch (NewsRequest response) {
        try {
            parse(response);
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
    }
    
    protected void parse (NewsRequest response) throws JSONException {
        events = new ArrayList<Event>();
        JSONObject newsobj = new JSONObject (response.getText());
        text = newsobj.optString(textKey, "");
        JSONArray events_arry = newsobj.getJSONArray(eventsKey);
        int sz = events_arry.length();
        for (int i = 0; i < sz; ++i) {
            JSONObject event_obj = events_arry.getJSONObject(i);
            events.add(new Event (event_obj));
        }
    }
}
