package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stands in for the C2DM registration helper that the push service's client library ships and no
 * registry serves: it asks the push service on the device to register the app, and keeps the
 * registration id the service gives back (handed to setRegistrationId) with the retry backoff in
 * private preferences.
 */
public final class C2DMRegistrar {

	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";
	private static final String BACKOFF = "backoff";
	private static final long DEFAULT_BACKOFF = 30000;

	private C2DMRegistrar() {
	}

	/**
	 * Sends the registration request to the push service; its answer comes back as a
	 * REGISTRATION intent.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	/** "" while the app is not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	public static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	public static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	public static long getBackoff(Context context) {
		return preferences(context).getLong(BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		preferences(context).edit().putLong(BACKOFF, backoff).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
