/*
 * Keeps a static map of pending profile requests keyed by study period, where each entry holds a
 * listener and the request ids collected for that period. requestProfile reuses or creates the
 * period's entry, adds the id that ServerFactory.indexOfKey returns for the sid, and stores the
 * entry back. handleProfile finds the entry that owns a reply's code and removes that id. Once no
 * ids remain it drops the entry, then posts the listener call to BaseApplication.mainHandler.
 */
package unnamed;

import android.util.Log;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class CompanyProfileRequests {

    private static HashMap<String, StudyRequest> pendingRequests = new HashMap<String, StudyRequest>();

    private static boolean debug = false;
    private static String tag = "mh";

    public static void requestProfile(ProfileCallback callback, final String studyPeriod, String sid) {
        // An existing entry for the same period is reused, so several ids pile up under one
        // listener; a null callback keeps whatever listener the entry already had.
        StudyRequest request = pendingRequests.get(studyPeriod);
        if (request == null) {
            request = new StudyRequest(studyPeriod);
        }
        if (callback != null) {
            request.setListener(callback);
        }
        log("Search for " + sid);
        // This id is the value later matched against LabelWrapper.getCode in handleProfile.
        int requestId = ServerFactory.getInstance().indexOfKey(sid);
        request.getPeriods().add(requestId);
        pendingRequests.put(studyPeriod, request);
        ServerFactory.getInstance().close();
    }

    /**
     * Returns false when no pending entry holds the reply's code, so the caller learns the reply
     * was not for this registry.
     */
    public static boolean handleProfile(final LabelWrapper b) {
        final StudyRequest request = findByRequestId(b.getCode());
        if (request == null) {
            return false;
        }
        // The request, with its listener, is let go once no reply is awaited for it.
        request.getPeriods().remove(Integer.valueOf(b.getCode()));
        // The id removal just above boxes the code so the list removes by value rather than by
        // index.
        if (request.getPeriods().isEmpty()) {
            pendingRequests.values().remove(request);
        }
        log("Received Comapany Profile for " + request);
        // The listener is read and called when the posted Runnable runs, not during this call.
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.getListener() != null) {
                    request.getListener().onProfile(b);
                }
            }
        });
        return true;
    }

    private static StudyRequest findByRequestId(int reqId) {
        // Iterates over a copy of the map's values.
        for (StudyRequest request : new ArrayList<StudyRequest>(pendingRequests.values())) {
            for (Integer requestId : request.getPeriods()) {
                // The Integer is unboxed here, so ids are compared by numeric value.
                if (requestId == reqId) {
                    return request;
                }
            }
        }
        return null;
    }

    private static void log(String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public interface ProfileCallback {
        void onProfile(LabelWrapper b);
    }


}
