package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Asks for a rating once the home screen has been opened often enough.
 */
public final class AppRateDialogs {

    /** Starts of the home screen before the rating prompt is shown, once. */
    private static final int STARTS_BEFORE_PROMPT = 10;

    private static final String STARTS_KEY = "rate_prompt_starts";

    /** The home screen's own dialog that asks for a rating. */
    private static final int RATE_DIALOG_ID = 5;

    private AppRateDialogs() {
    }

    /**
     * Counts this start and shows the activity's rating dialog when the count reaches the limit.
     * Returns null, so the requesting dialog id itself shows nothing.
     */
    public static Dialog maybeCreateRateDialog(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int starts = prefs.getInt(STARTS_KEY, 0) + 1;
        prefs.edit().putInt(STARTS_KEY, starts).commit();
        if (starts == STARTS_BEFORE_PROMPT) {
            activity.showDialog(RATE_DIALOG_ID);
        }
        return null;
    }
}
