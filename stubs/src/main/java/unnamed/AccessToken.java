package unnamed;

import android.os.Bundle;

import com.veldefen.api.share.facebook.FacebookError;

import java.io.IOException;

/**
 * Stands in for the access token of the Facebook sign-in service (the session object that
 * AsyncRequestRunner sends Graph requests through and TokenStore saves and loads). No sign-in
 * happens here: the token is only what a caller sets, and no Graph request can be made.
 */
public class AccessToken {

    private String accessToken = null;

    /**
     * Expiry time in milliseconds since the epoch; 0 means the token does not expire.
     */
    private long expiresIn = 0;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long time) {
        expiresIn = time;
    }

    /**
     * Valid while a token is set and has not expired.
     */
    public boolean isSessionValid() {
        return accessToken != null && (expiresIn == 0 || System.currentTimeMillis() < expiresIn);
    }

    /**
     * Without a valid token this fails as the Graph API does; with one, the service cannot be
     * reached from here, so it fails as a lost connection.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws IOException, FacebookError {
        if (!isSessionValid()) {
            throw new FacebookError("No valid access token for " + graphPath);
        }
        throw new IOException("The Graph API cannot be reached: " + httpMethod + " " + graphPath);
    }
}
