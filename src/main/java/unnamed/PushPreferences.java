/*
 * Keeps push-notification state in shared preferences and drives registration and unbinding
 * through C2DMRegistrar and PushSync. The device id is stored under PUSH_DEVICE_ID in the common
 * preferences and, optionally, in per-user preferences picked by the data source's email value,
 * where the enabled flag also lives. Ids still to be unbound or removed are queued as
 * '|'-separated strings and sent and cleared by flushPendingDeviceIds. applyPushSettings sets
 * AppNavigator.isRunning when it queues an id, and flushPendingDeviceIds clears it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldefen.ui.BaseApplication;

/**
 * This class implements several helper methods to deal with push notification enablement.
 *
 */
public class PushPreferences
{
	/**
	 * Registers the device if no registration id is known yet, otherwise sends the
	 * registration id together with the stored device id, and enables push.
	 * 
	 * @param ctx the context.
	 * @param prevDeviceId selects the preferences the stored device id is read from.
	 */
	public static void refreshDeviceId(Context ctx, String prevDeviceId)
	{
		String deviceId = C2DMRegistrar.getRegistrationId(ctx);
		// Registration starts only when the settings store and its sender id are non-null; push is
		// marked enabled in every branch.
		if (deviceId.equals(""))
		{
			AppIdentity authData = AppContext.getInstance().getSettings().getSettingsStore();
			if (authData != null && authData.getSenderId() != null)
				C2DMRegistrar.register(ctx, authData.getSenderId());
		}
		else PushSync.registerDevice(deviceId, getStoredDeviceId(ctx, prevDeviceId));
		setPushEnabled(ctx, true);
	}
	
	public static void applyPushSettings(Context ctx, String prevDeviceId, ServerFactory server)
	{
		int deviceId = getStoredDeviceId(ctx, prevDeviceId);
		// The stored id (-1 when none) is unbound at once; with fresh server data it is also
		// queued under PUSH_DEVICE_ID_TO_UNBIND for flushPendingDeviceIds to send.
		PushSync.deleteBind(deviceId, null, false);

		if (server.hasFreshData())
		{
			queuePendingDeviceId(ctx, String.valueOf(deviceId), false);
			AppNavigator.isRunning = true;
		}
		setPushEnabled(ctx, false);
	}
	
	/**
	 * This method retrieves stored device id.
	 * 
	 * @param ctx the context.
	 * @param prefix <code>null</code> to read the common preferences, otherwise the current user's preferences are read.
	 * @return the device id.
	 */
	public static int getStoredDeviceId(Context ctx, String prefix)
	{		
		return (prefix == null ? 
						UserConfigStore.getPreferences(ctx) :
					
						QuoteListSaver.getPreferencesFor(ctx, 
									AppContext.getInstance().getDataSource().getEmailValue())).getInt("PUSH_DEVICE_ID", -1);
	}
	
	
	public static void storeDeviceId(Context ctx, int deviceId, String prefix)
	{
		// The common preferences are always written; the per-user copy is written only when prefix
		// is non-null, and it is opened with BaseApplication.appContext rather than ctx.
		SharedPreferences.Editor prefs = UserConfigStore.getPreferences(ctx).edit();		
		prefs.putInt("PUSH_DEVICE_ID", deviceId);
		prefs.commit();	
		
		if (prefix != null)
		{
			prefs = QuoteListSaver.getPreferencesFor(
					BaseApplication.appContext, 
					AppContext.getInstance().getDataSource().getEmailValue()).edit();	
			prefs.putInt("PUSH_DEVICE_ID", deviceId);
			prefs.commit();	
		}
	}
	
	public static void setPushEnabled(Context ctx, Boolean yes)
	{
		SharedPreferences.Editor prefs = 
					QuoteListSaver.getPreferencesFor(ctx, 
							AppContext.getInstance().getDataSource().getEmailValue()).edit();
		prefs.putBoolean("PUSH_ENABLED", yes);		
		prefs.commit();
	}
	
	public static void queuePendingDeviceId(Context ctx, String deviceId, boolean remove)
	{
		// Example: with "12" stored, queuing "34" stores "12|34"; the first id is stored without a
		// leading '|'.
		String id = remove ? "PUSH_DEVICE_ID_TO_REMOVE" : "PUSH_DEVICE_ID_TO_UNBIND";
		
		SharedPreferences prefs = UserConfigStore.getPreferences(ctx);
		String curStr = prefs.getString(id, "");
		if (!"".equals(curStr))
			curStr += "|";
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(id, curStr + deviceId);
		editor.commit();
	}
	
	public static void flushPendingDeviceIds(Context ctx)
	{
		sendPendingDeviceIds(ctx, "PUSH_DEVICE_ID_TO_UNBIND", false);
		sendPendingDeviceIds(ctx, "PUSH_DEVICE_ID_TO_REMOVE", true);
		AppNavigator.isRunning = false;
	}
	
	public static void sendPendingDeviceIds(Context ctx, String key, boolean remove)
	{
		SharedPreferences prefs = UserConfigStore.getPreferences(ctx);
		String curStr = prefs.getString(key, "");
		if ("".equals(curStr))
			return;
		
		int index;
		// Each '|'-separated id is sent: removal ids go as the string argument with -1, unbind ids
		// are parsed to int and go as the first argument. Empty segments are skipped, and the part
		// after the last '|' is handled after the loop.
		while ((index = curStr.indexOf('|')) >= 0)
		{
			String id = curStr.substring(0, index);
			if (!"".equalsIgnoreCase(id) && remove)
				PushSync.deleteBind(-1, id, remove);
			if (!"".equalsIgnoreCase(id) && !remove)
				PushSync.deleteBind(Integer.valueOf(id), null, remove);
			
			curStr = curStr.substring(index + 1);
		}
		if (!"".equalsIgnoreCase(curStr) && remove)
			PushSync.deleteBind(-1, curStr, remove);
		if (!"".equalsIgnoreCase(curStr) && !remove)
			PushSync.deleteBind(Integer.valueOf(curStr), null, remove);
		
		// The key is reset to an empty string only after all ids were handed to PushSync.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, "");
		editor.commit();
	}
	
	public static void storeLastSeenDate(Context ctx, String username, String date)
	{
		if (username == null)
			return;
		SharedPreferences.Editor editor = UserConfigStore.getPreferences(ctx).edit();
		// The username is used as a key prefix, so each user keeps a separate date.
		editor.putString(username + "PUSH_LAST_30_DAYS", date);
		editor.commit();
	}
	
	public static String getLastSeenDate(Context ctx, String username)
	{
		if (username == null)
			return null;
		
		return UserConfigStore.getPreferences(ctx).getString(username + "PUSH_LAST_30_DAYS", null);
	}
	
	public static void storeLastSeenUnmarked(String username, String array, boolean add)
	{
		if (username == null)
			return;
		
		// The username is only checked for null; the preferences are picked by the data source's
		// email value.
		SharedPreferences preferences = QuoteListSaver.getPreferencesFor(
				BaseApplication.appContext, AppContext.getInstance().getDataSource().getEmailValue());
		SharedPreferences.Editor editor = preferences.edit();
		
		String previous = add ? preferences.getString("PUSH_LAST_SEEN_UNMARKED", "") : "";
		// Each write wraps the array in '|': adding "b" to a stored "|a|" gives "|a||b|", and with
		// add false the stored value is replaced by "|b|".
		editor.putString("PUSH_LAST_SEEN_UNMARKED", previous + "|" + array + "|");
		editor.commit();
	}
	
	public static String getLastSeenUnmarked(String username, boolean clear)
	{
		if (username == null)
			return null;
		
		SharedPreferences preferences = QuoteListSaver.getPreferencesFor(
				BaseApplication.appContext, AppContext.getInstance().getDataSource().getEmailValue());
		// The value is read before clearing, so the caller still gets it when clear is true.
		String result = preferences.getString("PUSH_LAST_SEEN_UNMARKED", null);
		
		if (clear)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("PUSH_LAST_SEEN_UNMARKED", null);	
			editor.commit();
		}
		return result;
	}
}
