package unnamed;

import com.veldefen.api.share.facebook.FacebookError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the text a social request returned before it is handed to the caller.
 */
public final class AppDataManager {

    private AppDataManager() {
    }

    /**
     * Throws FacebookError when the service answered "false" or sent an error object or an error
     * code, and JSONException when the text is not a JSON object.
     */
    public static void handleResponse(String response) throws JSONException, FacebookError {
        if ("false".equals(response)) {
            throw new FacebookError("request failed");
        }
        if ("true".equals(response)) {
            return;
        }
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
        }
        if (json.has("error_code") && json.has("error_msg")) {
            throw new FacebookError(json.getString("error_msg"), "", json.optInt("error_code"));
        }
    }
}
