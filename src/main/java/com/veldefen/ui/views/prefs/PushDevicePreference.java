/*
 * Shows one push-enabled device as a preference row, built from a layout it inflates itself and
 * returns from onCreateView. bindViews fills the row from the device and runs again when setDevice
 * swaps in new data. The view is inflated only on the first call, while the listeners and text
 * watcher are attached again each time. Toggling the switch, confirming a new name and deleting
 * each send a request through PushSync; deletion asks first when an alert still lists the device
 * as a recipient. The info button opens a dialog summarizing which notification sources the device
 * receives.
 */
package com.veldefen.ui.views.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.alerts.component.Device;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.SwitchView;

import java.util.ArrayList;
import java.util.List;

import unnamed.UserAlert;
import unnamed.AppContext;
import unnamed.CustomDialog;
import unnamed.MarketItem;
import unnamed.PushSync;
import unnamed.R;

public class PushDevicePreference extends Preference {

	public Device device;
	private boolean initiallyInactive;
	/**
	 * Mirrors the switch state. The switch listener compares against it, so a checked value equal
	 * to it is ignored and sends nothing.
	 */
	public boolean active;
	/**
	 * Current text of the name editor, kept up to date by the text watcher and compared with the
	 * device's stored name before sending.
	 */
	public String deviceName;
	/**
	 * True once the user has typed while the editor has focus; a rebind then keeps the typed text
	 * instead of the device's name.
	 */
	private boolean nameEdited = false;
	/**
	 * Compact rows show only the name editor.
	 */
	public boolean compact;
	private Context context;

	private View view;
	private ImageView deleteButton;
	private EditText nameEditor;
	private SwitchView activeSwitch;
	private TextView timestampView;
	private ImageView infoButton;
	private TextWatcher nameWatcher;

	public PushDevicePreference(Context context, Device device, boolean initiallyInactive, boolean compact) {
		super(context);
		this.context = context;
		this.device = device;
		this.initiallyInactive = initiallyInactive;
		active = !initiallyInactive;
		deviceName = device.deviceName;
		this.compact = compact;
		bindViews();
	}

	private void bindViews() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated and looked up only once, so a rebind keeps the same views and any typed text.
		if (view == null) {
			view = inflater.inflate(R.layout.pushDevicePreference, null, false);
			deleteButton = (ImageView) view.findViewById(R.id.deviceDeleteButton);
			nameEditor = (EditText) view.findViewById(R.id.deviceNameEditor);
			activeSwitch = (SwitchView) view.findViewById(R.id.deviceActiveSwitch);
			timestampView = (TextView) view.findViewById(R.id.deviceTimestamp);
			infoButton = (ImageView) view.findViewById(R.id.deviceInfoButton);

			nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
			nameEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			nameEditor.setTextColor(Color.WHITE);
		}

		// A timestamp of -1 means none is known, and the label is cleared.
		if (device.timestamp != -1) {
			// The kk pattern gives the hour as 1 to 24.
			timestampView.setText(BaseApplication.resources.getString(R.string.deviceTimestampLabel) + " " + DateFormat.format("dd.MMM.yyyy kk:mm:ss", device.timestamp));
		} else {
			timestampView.setText("");
		}

		activeSwitch.setFocusable(true);
		activeSwitch.setClickable(true);
		activeSwitch.setChecked(device.isActive);

		// Compact mode hides everything but the name and drops its top margin so it sits at the
		// top of the row.
		if (compact) {
			activeSwitch.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			infoButton.setVisibility(View.GONE);
			timestampView.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameEditor.getLayoutParams();
			params.topMargin = 0;
		}

		activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Rebinding after setDevice calls setChecked with the value already stored in
				// active, so this check keeps that call from sending a request.
				if (active == isChecked) {
					return;
				}

				active = isChecked;

				// Turning the device off sends its id as a one-element array; turning it on sends
				// the single id.
				if (!active) {
					PushSync.sendPushDeviceIds(new String[] { String.valueOf(device.deviceId) });
				} else {
					PushSync.sendPushDeviceId(device.deviceId);
				}
			}
		});

		if (!nameEdited) {
			nameEditor.setText(device.deviceName);
		}

		// Drop the watcher from a previous bind before adding a new one, so each edit is handled
		// once.
		nameEditor.removeTextChangedListener(nameWatcher);
		nameWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				deviceName = s.toString();
				// Text set during binding arrives without focus, so only typing by the user marks
				// the name as edited.
				if (nameEditor.hasFocus()) {
					nameEdited = true;
				}
			}
		};
		nameEditor.addTextChangedListener(nameWatcher);

		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Nothing is sent if the name is unchanged. Returning false lets the editor's
				// default action still run.
				if (deviceName.equals(device.deviceName)) {
					return false;
				}

				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					// Done and Next both send the id and name joined by '|', so device 42 renamed
					// Tablet becomes "42|Tablet". They then clear the edited flag so later binds
					// refresh the text.
					PushSync.updateDeviceName(new String[] { device.deviceId + "|" + deviceName });
					nameEdited = false;
					break;
				case EditorInfo.IME_ACTION_NEXT:
					PushSync.updateDeviceName(new String[] { device.deviceId + "|" + deviceName });
					nameEdited = false;
					break;
				}

				return false;
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean deviceHasAlerts = false;

				// Devices that still receive alerts need a confirmation before removal
				if (AppContext.getInstance().getDataSource().getPrimaryAlerts().size() > 0)
					for (UserAlert alert : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
						if (deviceHasAlerts) {
							return;
						}
						// Recipients are id strings. Empty entries are skipped and the rest are
						// parsed as integers to compare with the device id; a match shows the
						// confirmation and stops the search.
						for (String deviceId : alert.getRecipients()) {
							if ("".equals(deviceId)) {
								continue;
							}
							if (Integer.parseInt(deviceId) == device.deviceId) {
								deviceHasAlerts = true;
								confirmDelete();
								break;
							}
						}
					}
				// When no alert names the device, it is removed without asking.
				if (!deviceHasAlerts) {
					deleteDevice();
				}
			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = null;
				// An inactive device always gets the no-notifications message.
				if (device.isActive) {
					List<String> enabledNotifications = new ArrayList<String>();
					List<String> disabledNotifications = new ArrayList<String>();

					if (device.pushSources.equals("")) {
						message = BaseApplication.resources.getString(R.string.deviceAllNotificationsMessage, device.deviceName);
					} else {
						String[] pushSourcesArr = device.pushSources;
						// Each source entry is "id|flag": flag "1" counts as enabled and any other
						// flag as disabled. Entries without '|' and ids with no snapshot are
						// skipped.
						for (int i = 0; i < pushSourcesArr.length; i++) {
							String[] nameValuePair = pushSourcesArr[i].split("\\|");
							if (nameValuePair.length > 1) {
								MarketItem ni = AppContext.getInstance().getSnapshot(Integer.parseInt(nameValuePair[0]));
								if (nameValuePair[1].equals("1")) {
									if (ni != null) {
										enabledNotifications.add(ni.getName());
									}
								} else {
									if (ni != null) {
										disabledNotifications.add(ni.getName());
									}
								}
							}
						}
					}

					if (message == null) {
						// With nothing disabled the message says all notifications, with only
						// disabled entries it says none, and a mix lists both. For example, "5|1"
						// and "7|0" with both snapshots known give the mixed message, listing item
						// 5 as enabled and item 7 as disabled.
						if ((enabledNotifications.isEmpty() && disabledNotifications.isEmpty()) || (disabledNotifications.isEmpty() && !enabledNotifications.isEmpty())) {
							message = BaseApplication.resources.getString(R.string.deviceAllNotificationsMessage, device.deviceName);
						} else if ((enabledNotifications.isEmpty() && !disabledNotifications.isEmpty() || !device.isActive)) {
							message = BaseApplication.resources.getString(R.string.deviceNoNotificationsMessage, device.deviceName);
						} else {
							message = device.deviceName + " " + BaseApplication.resources.getString(R.string.deviceEnabledNotificationsLabel) + " " + enabledNotifications.toString() + " "
									+ BaseApplication.resources.getString(R.string.deviceNotificationsSeparator) + " " + BaseApplication.resources.getString(R.string.deviceDisabledNotificationsLabel) + " " + disabledNotifications.toString();
						}
					}
				} else {
					message = BaseApplication.resources.getString(R.string.deviceNoNotificationsMessage, device.deviceName);
				}

				CustomDialog dialog = new CustomDialog(context);
				// The title is set only when its string is non-empty.
				if (BaseApplication.resources.getString(R.string.deviceInfoTitle).length() != 0) {
					dialog.setTitle(R.string.deviceInfoTitle);
				}

				dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.dismissButton, null);
				dialog.setMessage(message);
				dialog.show();
			}
		});

		infoButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the pressed state only while a finger is down. Returning false leaves the
				// event to the click listener.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					infoButton.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					infoButton.setPressed(false);
					break;
				case MotionEvent.ACTION_CANCEL:
					infoButton.setPressed(false);
					break;
				default:
					infoButton.setPressed(false);
					break;
				}
				return false;
			}
		});
	}

	private void deleteDevice() {
		PreferenceCategory preferencesCategory = (PreferenceCategory) findPreferenceInHierarchy("prefsCategoryPushDevices");
		// Removes this row from the devices category first, then sends the deletion through
		// PushSync.
		preferencesCategory.removePreference(PushDevicePreference.this);
		PushSync.deleteDevices(new int[] { device.deviceId });
	}

	private void confirmDelete() {
		CustomDialog dialog = new CustomDialog(context);
		// Back cannot dismiss the dialog; only the positive button deletes.
		dialog.setCancelable(false);
		dialog.setIconRes(android.R.drawable.stat_notify_error);
		dialog.setTitle(BaseApplication.resources.getString(R.string.deleteDeviceTitle));
		dialog.setMessage(BaseApplication.resources.getString(R.string.deleteDeviceMessage));
		dialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.confirmButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDevice();
			}
		});
		dialog.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.cancelButton, null);
		dialog.show();
	}

	public void setDevice(Device device) {
		this.device = device;
		// Refreshes state from the new device before rebinding, so active already equals the value
		// the switch is about to receive.
		this.initiallyInactive = !device.isActive;
		this.active = device.isActive;
		bindViews();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Returns the row inflated in the constructor, so every call shares that single view.
		return view;
	}
}
