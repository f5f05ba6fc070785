/*
 * Saves, restores and wipes an AccessToken's token string and expiry in the per-email
 * SharedPreferences returned by QuoteListSaver.getFacebookPreferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStore {

	public static boolean saveToken(AccessToken token, Context context, String email) {
		SharedPreferences.Editor editor =
				QuoteListSaver.getFacebookPreferences(context, email).edit();
		editor.putString("access_token", token.getAccessToken());
		editor.putLong("expires_in", token.getExpiresIn());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/**
	 * Missing values load as null and 0. The result comes from token.isSessionValid, not from
	 * whether anything was stored.
	 */
	public static boolean loadToken(AccessToken token, Context context, String email) {
		SharedPreferences sharedPreferences =
				QuoteListSaver.getFacebookPreferences(context, email);
		token.setAccessToken(sharedPreferences.getString("access_token", null));
		token.setExpiresIn(sharedPreferences.getLong("expires_in", 0));
		return token.isSessionValid();
	}

	public static void clearToken(Context context, String email) {
		SharedPreferences.Editor editor =
				QuoteListSaver.getFacebookPreferences(context, email).edit();
		// clear removes every key in that preferences file, not only the two written by saveToken.
		// The commit result is ignored.
		editor.clear();
		editor.commit();
	}
}
