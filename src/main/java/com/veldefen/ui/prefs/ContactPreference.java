package com.veldefen.ui.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldefen.alerts.component.AlertContact;
import com.veldefen.alerts.component.ContactFields;
import com.veldefen.alerts.component.Device;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.ContactView;

import unnamed.UserAlert;
import unnamed.AppContext;
import unnamed.CustomDialog;
import unnamed.R;

/**
 * Shows one alert contact as a preference row backed by a ContactView that is built once and
 * reused. The host context is cast to AppPreferences, so the row needs that activity. On first
 * creation the view is registered in the activity's contactViews list, and a device contact that
 * validates starts a sync. The clear button removes the row from its category, unregisters the
 * view, re-collects the contacts and forces a sync. Before doing so it asks for confirmation when
 * a primary alert still sends to the selected device.
 */
public class ContactPreference extends Preference {

	/**
	 * The cached view; while it is non-null, onCreateView returns its root instead of building a
	 * new one.
	 */
	public ContactView contactView;

	private PreferenceCategory category;
	private Context context;
	AlertContact contact;

	public ContactPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ContactPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor sets context and contact, and onCreateView relies on both.
	 */
	public ContactPreference(Context context, AlertContact contact) {
		super(context);
		this.context = context;
		this.contact = contact;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Reusing the root avoids building a second ContactView and adding it to the activity's
		// list again.
		if (contactView != null) {
			return contactView.rootView;
		}
		// The category is kept so that both removal paths can take this row out of it.
		category = (PreferenceCategory) findPreferenceInHierarchy("prefsCategoryAlertContacts");
		contactView = new ContactView(context, true, parent, false);
		contactView.selectContact(contact);
		((AppPreferences) context).contactViews.add(contactView);

		// A sync with argument false is started only for a contact that validates and whose field
		// is DEVICE. The removal paths below pass true.
		if (contactView.validate(false, false)) {
			if (contact.getContactField() == ContactFields.DEVICE) {
				((AppPreferences) context).startContactSync(false);
			}
		}
		contactView.editText.setTextColor(Color.WHITE);
		contactView.spinner.setBackgroundResource(R.drawable.spinnerBackground);
		// The recolor is posted to the main handler so it runs after the current pass. The null
		// check covers a spinner that has no text1 view.
		BaseApplication.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (contactView.rootView.findViewById(android.R.id.text1) != null) {
					((TextView) contactView.rootView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
				}
			}
		});
		contactView.clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The loop below compares each recipient against this id and against the selected
				// contact's device id.
				int pDeviceId = ((AppPreferences) context).lookupPeriod(-1);
				// Ask for confirmation when an alert still sends to this device
				for (final UserAlert a : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
					for (final String s : a.getRecipients()) {
						Device d = contactView.getSelectedContact().getDevice();
						int devId = d != null ? d.deviceId : -1;
						// Empty recipient strings are skipped before parsing.
						if (!"".equals(s)) {
							final int did = Integer.parseInt(s);
							// Both ids must match the recipient. For example, recipients {"", "7"}
							// with pDeviceId 7 and device id 7 open the dialog. A contact with no
							// device gives -1, which matches only if pDeviceId is also -1.
							if ((did == pDeviceId) && (pDeviceId == devId)) {
								showRemoveDialog(BaseApplication.resources.getString(R.string.contactInUseMessage));
								// The click stops at the first match, and the row is then removed
								// only if the user confirms in the dialog.
								return;
							}
						}
					}
				}
				// These four steps are the same as the dialog's positive action, so both paths
				// leave the activity in the same state.
				category.removePreference(ContactPreference.this);
				((AppPreferences) context).contactViews.remove(contactView);
				((AppPreferences) context).collectAlertContacts();
				((AppPreferences) context).startContactSync(true);
			}
		});
		return contactView.rootView;
	}

	private void showRemoveDialog(String message) {
		CustomDialog dlg = new CustomDialog(context);
		dlg.setMessage(message);
		dlg.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.buttonRemove, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				category.removePreference(ContactPreference.this);
				((AppPreferences) context).contactViews.remove(contactView);
				((AppPreferences) context).collectAlertContacts();
				((AppPreferences) context).startContactSync(true);
			}
		});
		// Cancel takes no action, so the row and its contact stay in place.
		dlg.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.buttonCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlg.show();
	}

}
