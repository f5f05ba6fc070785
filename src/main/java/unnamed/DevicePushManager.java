/*
 * Keeps one shared record of the user's push devices and the latest device-list request.
 * requestDevices starts a query and stores its id. handleResponse takes the reply: it rebuilds the
 * active and inactive lists through parseDevices, resolves the device whose id is stored in
 * PushPreferences, and compares its active state before and after the reply. When that device
 * turns inactive or disappears, promptEnablePush shows a dialog on the main thread.
 * onRequestUnavailable clears the pending state when the stored request fails.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.veldefen.alerts.component.Device;
import com.veldefen.bridge.Alert;
import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.MapObject;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DevicePushManager {
	
	/**
	 * Created on the first getInstance call and replaced by reset, so callers should re-fetch it
	 * rather than keep a reference across a reset.
	 */
	private static DevicePushManager instance;
	private int[] deviceIds;
	private Device selectedDevice = null;
	private List<Device> devices = null;
	private List<Device> inactiveDevices = null;
	private Object lock = null;
	/**
	 * Reports the flag that requestDevices sets and that handleResponse or a matching
	 * onRequestUnavailable clears.
	 */
	public boolean isRequestPending() {
		return requestPending;
	}

	private boolean requestPending = false;
	/**
	 * Id of the outstanding device request; -1 means none is outstanding.
	 */
	private int requestId = -1;
	/**
	 * Active state of the stored device before the latest reply: 1 active, 0 inactive, -1 unknown
	 * or no device.
	 */
	private int lastActiveState = -1;
	/**
	 * Set once the device id has been refreshed because push looked enabled, so that branch of the
	 * check in handleResponse fires at most once per instance.
	 */
	private boolean pushEnabledSet = false;
	
	private DevicePushManager(){
		super();
		lock = new Object();
		devices = new ArrayList<Device>(); 	
		inactiveDevices = new ArrayList<Device>();
	}
	
	/**
	 * Lazily builds the single instance with empty device lists on first use.
	 */
	public static DevicePushManager getInstance(){
		if(instance == null){
			instance = new DevicePushManager();
		}
		return instance;
	}

	private static void logDebug(String message){
	}
	
	private static void logWarning(String message){
	}
	
	/**
	 * Always returns true. Any reply ends the pending request, whatever its id, and then rebuilds
	 * the device state.
	 */
	public synchronized boolean handleResponse(final MapObjectResponse mapObjectResponse) {
		
		logDebug("Got devices response: " + mapObjectResponse);
		requestPending = false;
		requestId = -1;
		final MapObject data = mapObjectResponse.getData();
		// The state is captured before parsing, because parseDevices replaces the lists and
		// selectedDevice, and the old state would otherwise be lost.
		Device activeDevice = getActiveDevice();
		if(activeDevice != null){
			lastActiveState = activeDevice.isActive ? 1 : 0;
		}
		// A missing array reaches parseDevices as null, which it treats as an empty list.
		MapObject[] mapObjectArray = data.getMapObjectArray(Fields.PUSH_DEVICES_ARRAY.ordinal(), (MapObject[])null);
		parseDevices(mapObjectArray);
		activeDevice = getActiveDevice();
		SharedPreferences preferences = QuoteListSaver.getPreferencesFor(BaseApplication.appContext, AppContext.getInstance().getDataSource().getEmailValue());
		int oldDevice = PushPreferences.getStoredDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());
		// Because && binds tighter than ||, the refresh runs in three cases: push looks on (active
		// device or stored flag) and was not yet refreshed; no device id is stored; or an id is
		// stored but matches no device in the reply.
		if(((activeDevice != null && activeDevice.isActive) || preferences.getBoolean("PUSH_ENABLED", false)) 
				&& pushEnabledSet == false || oldDevice == -1 || (activeDevice == null && oldDevice != -1)){
			pushEnabledSet  = true;
			PushPreferences.refreshDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());
		}
		
		// Example: before the reply lastActiveState is 1; if the device now arrives inactive,
		// isActive is 0 and the first prompt fires.
		int isActive = activeDevice != null ? (activeDevice.isActive ? 1 : 0) : -1;
		if(lastActiveState == 1 && isActive == 0){
			promptEnablePush();
		}
		// The device is gone from the reply but was known before. The state is reset to -1 so that
		// later replies without the device do not prompt again.
		if(activeDevice == null && lastActiveState != -1){
			lastActiveState = -1;
			promptEnablePush();
		}
		
		return true;
	}

	/**
	 * Splits the devices into active and inactive lists and picks the stored device.
	 * @param devicesArray
	 */
	private synchronized void parseDevices(MapObject[] devicesArray){
		// A null array becomes empty, so both lists and deviceIds end up empty instead of stale.
		if(devicesArray == null) devicesArray = new MapObject[0];
		logDebug("got devices response " + devicesArray.length);
		
		int deviceId = PushPreferences.getStoredDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());
		selectedDevice = null;
		devices.clear();
		inactiveDevices.clear();
		// Every entry, active or inactive, writes one slot, so the array is filled exactly.
		deviceIds = new int[devicesArray.length];
		Device newDevice = null;
		int index = 0;
		for (MapObject mapObject : devicesArray) {
			
			if(mapObject.getBoolean(Fields.PUSH_DEVICE_STATE.ordinal(), false)){
				newDevice = new Device(mapObject.getInt(Fields.PUSH_DEVICES_ID.ordinal(), -1) ,
						   mapObject.getString(Fields.PUSH_DEVICES_NAME.ordinal()) , 
						   mapObject.getString(Fields.PUSH_DEVICES_TOKEN.ordinal()), 
						   mapObject.getString(Fields.PUSH_DEVICES_TYPE.ordinal()), 
						   mapObject.getLong(Fields.PUSH_LAST_ACTION_TIMESTAMP.ordinal(), -1L),
						   mapObject.getString(Fields.PUSH_SOURCES.ordinal()), 
						   true);
				
				devices.add(newDevice);
				// A stored id of -1 means no device is chosen, so nothing is selected.
				if(deviceId != -1){
					if(deviceId == mapObject.getInt(Fields.PUSH_DEVICES_ID.ordinal(), -1)) 
					{
						selectedDevice = newDevice;
					}
				}
				deviceIds[index++] = newDevice.deviceId;
				continue;
			}
			
			newDevice = new Device(mapObject.getInt(Fields.PUSH_DEVICES_ID.ordinal(), -1), 
								   mapObject.getString(Fields.PUSH_DEVICES_NAME.ordinal()), 
								   mapObject.getString(Fields.PUSH_DEVICES_TOKEN.ordinal()), 
								   mapObject.getString(Fields.PUSH_DEVICES_TYPE.ordinal()), 
								   mapObject.getLong(Fields.PUSH_LAST_ACTION_TIMESTAMP.ordinal(), -1L),
								   mapObject.getString(Fields.PUSH_SOURCES.ordinal()), 
								   false);
			
			inactiveDevices.add(newDevice);
			if(deviceId != -1){
				if(deviceId == mapObject.getInt(Fields.PUSH_DEVICES_ID.ordinal(), -1)) selectedDevice = newDevice;
			}
			deviceIds[index++] = newDevice.deviceId;
		}
		// Sorting is what lets isUnknownDevice use a binary search.
		Arrays.sort(deviceIds);
	}

	/**
	 * Before the first reply every id counts as unknown. After that, an id is known only if it
	 * appeared in the latest reply.
	 */
	public synchronized boolean isUnknownDevice(final int deviceId){
		if(deviceIds == null) return true;
		
		return Arrays.binarySearch(deviceIds, deviceId) < 0;
	}
	
	/**
	 * Only a failure of the stored request clears the pending state. Any other id returns false so
	 * that other handlers can claim it.
	 */
	public boolean onRequestUnavailable(int error){
		if(error == requestId){
			logWarning("Unavailable request " + error);
			requestId = -1;
			requestPending = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves the device lazily from the stored id. Active devices are searched before inactive
	 * ones, and a match is cached in selectedDevice. The method returns null if there is no stored
	 * id or no match.
	 */
	public synchronized Device getActiveDevice(){
		
		if(selectedDevice == null){
			
			int deviceId = PushPreferences.getStoredDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());

			if(deviceId != -1){
				for (Device device : devices) {
					if(deviceId == device.deviceId){
						selectedDevice = device;
						return selectedDevice;
					}
				}
				for (Device device : inactiveDevices) {
					if(deviceId == device.deviceId){
						selectedDevice = device;
						return selectedDevice;
					}
				}
			}
		}
		return selectedDevice;
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate while a reply rebuilds the list.
	 */
	public synchronized List<Device> getActiveDevices() {
		return new ArrayList<Device>(devices);
	}

	public synchronized List<Device> getInactiveDevices() {
		return new ArrayList<Device>(inactiveDevices);
	}

	/**
	 * While a request is pending, a non-forced call returns the existing id instead of issuing a
	 * duplicate. A forced call (noGroups true) always sends a new query and overwrites the stored
	 * id.
	 */
	public int requestDevices(String platform, String userId, boolean noGroups){
		if(requestPending && !noGroups){
			logWarning("duplicate requested devices... reqId " + requestId);
			return requestId;
		}
		requestPending = true;
		requestId = Alert.queryUserGroupAlerts(platform, userId);
		logDebug("requested devices... reqId " + requestId + " forced: " + noGroups);
		
		return requestId;
	}
	
	public int requestDevices(String platform, String userId){
		return requestDevices(platform, userId, false);
	}

	/**
	 * Discards all device state. The next getInstance call sees empty lists and no pending
	 * request.
	 */
	public static void reset(){
		logDebug("resetting instance...");
		instance = new DevicePushManager();
	}
	
	/**
	 * Display an alert regarding the option push is disabled
	 */
	private void promptEnablePush(){
		// Posted to the main handler so the dialog is built on the UI thread, even though
		// responses may arrive elsewhere.
		BaseApplication.mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// If no activity is showing, the prompt is dropped rather than queued.
				if(AppNavigator.getTopActivity() != null){
					CustomDialog baseDialog = new CustomDialog(AppNavigator.getTopActivity());
					baseDialog.setCancelable(false);
					baseDialog.setMessage(BaseApplication.resources.getString(R.string.ENABLE_PUSH_MESSAGE));
					baseDialog.setButton(AlertDialog.BUTTON_POSITIVE, BaseApplication.resources.getString(R.string.POSITIVE), new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
						
					});
					// Only the negative choice acts: it refreshes the stored device id. The
					// positive button just closes the dialog.
					baseDialog.setButton(AlertDialog.BUTTON_NEGATIVE, BaseApplication.resources.getString(R.string.NEGATIVE), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PushPreferences.refreshDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());
						}
					});
					baseDialog.show();
				}
			}
		});
	}
}
