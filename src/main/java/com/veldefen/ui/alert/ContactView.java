/*
 * Builds and drives one contact row for an alert: an inflated layout with a spinner of contacts, a
 * text field for an e-mail address, a clear button and an info button. The four-argument
 * constructor inflates the layout, binds the views, fills the spinner adapter through
 * reloadContacts and then attaches the listeners. Index 0 of the adapter is treated as the e-mail
 * contact, and its address follows the text field whenever validate accepts the typed text; later
 * items are device contacts taken from DevicePushManager. selectContact and selectDevice put a
 * given contact into the spinner and set the text field's hint, visibility and enabled state to
 * match. The fields text and editTextVisible carry state between these methods and the listeners.
 */
package com.veldefen.ui.alert;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.veldefen.alerts.component.AlertContact;
import com.veldefen.alerts.component.ContactFields;
import com.veldefen.alerts.component.Device;
import com.veldefen.bridge.Alert;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloEditText;

import java.util.List;

import unnamed.AlertConfig;
import unnamed.AlertEditor;
import unnamed.AlertListView;
import unnamed.AppNavigator;
import unnamed.CustomDialog;
import unnamed.DevicePushManager;
import unnamed.R;

public class ContactView extends View {

	/*
	 * the ui-elements for the view
	 */
	public HoloEditText editText; // editText field to enter emails
	public Spinner spinner; // spinner listing different contact options
	public ImageView clearButton;
	private ImageView dialogButton; // opens the info dialog
	public RelativeLayout container;
	public View rootView;
	
	/*
	 * private variables to hold data
	 */
	private CustomDialog dialog;
	private ArrayAdapter<AlertContact> adapter;
	/**
	 * Last text typed into editText, stored by the text watcher; it stays null until the first
	 * edit, and validate reports a null value as a missing address.
	 */
	String text;
	private LayoutInflater inflater;
	private boolean interactive;
	/**
	 * Whether a selected device should keep editText visible as a disabled hint; selectContact and
	 * reloadContacts set it, and the item-selected listener reads it when a device item is chosen.
	 */
	private boolean editTextVisible;
	
	// define some patterns for input validation
	private final String emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
	private final String identifierPattern = "[a-zA-Z][a-zA-Z0-9_.]*"; // This pattern defines the format of an identifier.
	
	
	public ContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public ContactView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only this constructor inflates and wires the views. Because attachToRoot is false, viewGroup
	 * only supplies layout parameters, so the caller must add rootView to a parent itself. When
	 * showClearButton is false, the clear button is made INVISIBLE: it still takes up its space
	 * and keeps its click listener.
	 */
	public ContactView(Context context, boolean showClearButton, ViewGroup viewGroup, boolean interactive) {
		super(context);
		
		this.interactive = interactive;
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		rootView = inflater.inflate(R.layout.contact_view, viewGroup, false);
		
		if (!showClearButton) {
			rootView.findViewById(R.id.contact_clear_button).setVisibility(View.INVISIBLE);
		}
		
		// initViews must run first, because setupListeners dereferences the views, adapter and
		// dialog that it assigns.
		initViews(context); 
		
		setupListeners();
	}
	 
	
	private void initViews(Context context) {
		editText = (HoloEditText) rootView.findViewById(R.id.contact_edit_text);
		container = (RelativeLayout) rootView.findViewById(R.id.contact_container);
		spinner = (Spinner) rootView.findViewById(R.id.contact_spinner);
		clearButton = (ImageView) rootView.findViewById(R.id.contact_clear_button);
		
		dialogButton = (ImageView) rootView.findViewById(R.id.contact_info_button);
		editText.setHint(BaseApplication.resources.getString(R.string.contact_hint));
	
		
		// Starts empty; reloadContacts fills it with e-mail contacts followed by device contacts.
		adapter = new ArrayAdapter<AlertContact>(context, R.layout.contact_spinner_item);
		adapter.setDropDownViewResource(R.layout.contact_spinner_dropdown_item);
		

		// The adapter is not attached yet, so getSelectedItem is null here and reloadContacts only
		// fills the adapter without restoring a selection.
		reloadContacts();
		spinner.setAdapter(adapter);
		
		// create and set up the info dialog opened by the dialog button
		dialog = new CustomDialog(context);
		// The message set here is replaced with an e-mail or device text each time a spinner item
		// is selected.
		dialog.setIconRes(android.R.drawable.ic_dialog_alert);
		dialog.setMessage(BaseApplication.resources.getString(R.string.contact_info_message));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
			    BaseApplication.resources.getString(R.string.dialog_dismiss_label), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			    });
	}
	
	
	private void setupListeners() {
		editText.addTextChangedListener(new TextWatcher() {
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is stored and checked against the currently selected contact. Only
				// text that passes is copied into the e-mail contact at index 0. validate also
				// switches the field between its normal style and its error style.
				text = s.toString();
				if (validate(false, true)) {
					adapter.getItem(0).setEmail(text);
				}
			}
		});
		
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus only refreshes the highlight. Losing focus with valid input also
				// starts a contact sync, but only when the preferences screen is on top.
				if (hasFocus) {
					validate(false, true);
				} else {
					if (validate(false, true)) {
						if (AppNavigator.getTopActivity() instanceof AppPreferences) {
							((AppPreferences)AppNavigator.getTopActivity()).startContactSync(false);
						}
					}
				}
			}
		});
		
		// This listener returns true for every event, so the spinner's own drop-down never opens.
		// A release instead opens the contact picker of whichever screen is on top; press and
		// cancel only set the pressed state.
		spinner.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					spinner.setPressed(false);
					if (AppNavigator.getTopActivity() instanceof AlertActivity) {
						((AlertActivity)AppNavigator.getTopActivity()).alertPanel.showContactPicker(true, ContactView.this);
					} else if (AppNavigator.getTopActivity() instanceof AlertManagerActivity) {
						// Every non-null editor in the active-alerts panel is asked to show its
						// picker for this row.
						for (AlertEditor alertEditor : ((AlertManagerActivity)AppNavigator.getTopActivity()).getPanels().get(Alert.AlertType.ACTIVE).adapter.childHolders) {
							if (alertEditor != null) {
								alertEditor.showContactPicker(true, ContactView.this);
							}
						}
					} else if (AppNavigator.getTopActivity() instanceof AppPreferences) {
						((AppPreferences)AppNavigator.getTopActivity()).showContactPicker(true, ContactView.this);
					}
					break;
				case MotionEvent.ACTION_DOWN:
					spinner.setPressed(true);
					break;
				case MotionEvent.ACTION_CANCEL:
					spinner.setPressed(false);
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A null item is ignored. Otherwise the field, its hint and the info message are
				// switched to match the chosen contact type.
				AlertContact contact = adapter.getItem(position);
				if (contact == null) {
					return;
				}
				switch (contact.getContactField()) {
				case EMAIL_ADDRESS:
					editText.setHint(BaseApplication.resources.getString(R.string.alert_label_enter_email));
					editText.setEnabled(true);
					editText.setVisibility(VISIBLE);
					dialog.setMessage(BaseApplication.resources.getString(R.string.contact_info_email));
					break;
				// A device item disables the text field. The field is hidden unless
				// editTextVisible, set when the device was selected, says a hint should show.
				case DEVICE:
					if (AppNavigator.getTopActivity() instanceof AppPreferences) {
						((AppPreferences)AppNavigator.getTopActivity()).startContactSync(false);
					}
					dialog.setMessage(BaseApplication.resources.getString(R.string.contact_info_device));
					editText.setEnabled(false);
					if (!editTextVisible) {
						editText.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two screens are checked independently, so when both exist the row is removed
				// from each and their contact colours are refreshed.
				if (AppNavigator.alertActivity != null) { 
					AppNavigator.alertActivity.alertPanel.removeContactOrCondition(ContactView.this);
					AppNavigator.alertActivity.alertPanel.updateContactColors();
				}
				if (AppNavigator.alertManagerActivity != null) {
					for (AlertEditor alertEditor : AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE).adapter.childHolders) {
						if (alertEditor != null) {
							alertEditor.removeContactOrCondition(ContactView.this);
							alertEditor.updateContactColors();
						}
					}
				}
				boolean isPreferences = AppNavigator.getTopActivity() instanceof AppPreferences;
			}
		});
		
		dialogButton.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
	}
	
	
	/**
	 * checks the current user input if it is valid and outputs respective
	 * error toasts and potentional error highlighting
	 * @return false if input isnt valid, true otherwice
	 */
	public boolean validate(boolean showToastOnInvalid, boolean highlightIfNeeded) {
		// Returns false when nothing is selected, for example while the adapter is still empty.
		AlertContact contact = (AlertContact)spinner.getSelectedItem();
		if (contact == null) {
			return false;
		}
		ContactFields contactType = contact.getContactField();
		
		switch (contactType) {
		case EMAIL_ADDRESS:
			if (text == null) {
				if (showToastOnInvalid) {
					Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.error_email_missing), 
							Toast.LENGTH_SHORT).show();
				}
				if (highlightIfNeeded) {
					setHighlighted(false);
				}
				return false;
			} else {
				if (!text.matches(emailPattern)) {
					if (showToastOnInvalid) {
						Toast.makeText(AppNavigator.appContext, BaseApplication.resources.getString(R.string.error_email_invalid), 
								Toast.LENGTH_LONG).show();
					}
					if (highlightIfNeeded) {
						setHighlighted(false);
					}
					return false;
				}
			}
			break;
		// A device contact fails when it has no device or when its id is -1, the id selectDevice
		// gives to a device it cannot find. This branch leaves the highlight unchanged.
		case DEVICE:
			if (contact.getDevice() == null
					|| contact.getDevice().deviceId == -1) {
				return false;
			}
		default:
			break;
		}
		
		// Reached for a valid e-mail, a valid device and any other contact type; the field is
		// restored to its normal style.
		if (highlightIfNeeded) {
			setHighlighted(true);
		}
		
		return true;
	}
	
	/*
	 * used to tell the contactView to highlight its text box
	 */
	public void setHighlighted(boolean highlight) {
		// true means the input is valid, so refreshStyle restores the normal look; false swaps in
		// the error background.
		if (highlight) {
			editText.refreshStyle();
		} else {
			editText.setBackgroundResource(R.drawable.edit_text_error_background);
		}
	}

	
	/**
	 * getter-method for the contact in spinners.
	 * @return the selected contact - if there is no contact selected an empty new e-mail contact is returned,
	 * to not return null
	 */
	public AlertContact getSelectedContact() {
		// The adapter's own object is returned, so changes to it show up in the spinner. The
		// fallback is a new contact on each call and is not placed in the adapter.
		if (spinner.getSelectedItem() != null) {
			return (AlertContact)spinner.getSelectedItem();
		} else {
			return new AlertContact(ContactFields.EMAIL_ADDRESS);
		}
	}

	
	/**
	 * this method is used ensure a contact is shown in the contactbox
	 * @param contact
	 */
	public void selectContact(AlertContact contact) {
		switch (contact.getContactField()) {
		case EMAIL_ADDRESS:
			// The address is written into the e-mail contact at index 0, and setText then fires
			// the text watcher, which validates it again.
			adapter.getItem(0).setEmail(contact.getEmail());
			spinner.setSelection(0);
			editText.setHint(R.string.alert_label_enter_email);
			editText.setText(contact.getEmail());
			editText.setVisibility(VISIBLE);
			editText.setEnabled(true);
			break;
		case DEVICE:
			/*
			 * search if device is already in the adapter.
			 */
			int contactViewCount = adapter.getCount();
			boolean contactViewContainsDevice = false;
			// Every item is compared with AlertContact.equals. A contact whose device is null is
			// never matched, so it goes to the else branch and is added.
			for (int i = 0; i < contactViewCount; i++) {
				if (contact.getDevice() != null) {
					if (contact.equals(adapter.getItem(i))) {
						contactViewContainsDevice = true;
					}
				}
			}
			// The field is hidden first and shown again as a disabled hint only if the device has
			// a "1|0" push source or its id is -1.
			if (contactViewContainsDevice) {
				/*
				 * in case the device is already listed, the hint is only shown 
				 * for a "1|0" push source or an unknown device
				 */
				editText.setVisibility(INVISIBLE);
				editTextVisible = false;
				Device someDevice = contact.getDevice();
				for(String pushSource : someDevice.pushSources) {
					if (pushSource.equals("1|0")) {
						editText.setHint(R.string.alert_label_device_hint);
						editText.setVisibility(VISIBLE);
						editText.setEnabled(false);
						editTextVisible = true;
						break;
					}
				}
				if (someDevice.deviceId == -1) {
					editText.setHint(BaseApplication.resources.getString(R.string.alert_label_device_hint));
					editText.setVisibility(VISIBLE);
					editText.setEnabled(false);
					editTextVisible = true;
				}
				
			} else {
				// A device not yet listed is appended, and its hint is always shown.
				adapter.add(contact);
				editText.setHint(R.string.alert_label_device_hint);
				editText.setVisibility(VISIBLE);
				editText.setEnabled(false);
				editTextVisible = true;
			}
			// ArrayAdapter.getPosition finds the item by equals, which is either the matching
			// entry already listed or the one just added.
			spinner.setSelection(adapter.getPosition(contact));
		}
	}
	
	
	/**
	 * Searches the active devices, then the inactive ones, and selects the first device whose id
	 * matches. If none matches, a device with id -1 is built from the given platform, model and OS
	 * version. selectContact then shows it with the hint, and validate rejects it.
	 */
	public void selectDevice(int deviceId, String mPlatform, String mModel, String mOSVersion) {
		List<Device> devices = DevicePushManager.getInstance().getActiveDevices();
		for (Device device : devices) {
			if (deviceId == device.deviceId) {
				selectContact(new AlertContact(ContactFields.DEVICE, device));
				return;
			}
		}
		devices = DevicePushManager.getInstance().getInactiveDevices();
		for (Device device : devices) {
			if (deviceId == device.deviceId) {
				selectContact(new AlertContact(ContactFields.DEVICE, device));
				return;
			}
		}
		Device temporalDevice = new Device(-1, mPlatform, mModel, mOSVersion);
		selectContact(new AlertContact(ContactFields.DEVICE, temporalDevice));
	}
	
	
	/**
	 *  reloads devices into the adapter
	 */
	public void reloadContacts() {
		// The selection is captured before adapter.clear() drops it, so that it can be restored at
		// the end.
		AlertContact selectedContact = ((AlertContact)spinner.getSelectedItem());
		/*
		 * load the devices from the devicePushManager
		 */
		List<Device> devices = DevicePushManager.getInstance().getActiveDevices();
		/*
		 * refresh the device of the selected contact from the loaded devices
		 * and update the visibility of the text box
		 */
		for (Device device : devices) {
			if (spinner.getSelectedItem() != null) {
				if (((AlertContact)spinner.getSelectedItem()).getDevice() != null) {
					if (((AlertContact)spinner.getSelectedItem()).getDevice().deviceId == device.deviceId) {
						selectedContact.setDevice(device);
						boolean hasPushDeactivated = true;
						innerloop : for(String pushSource : device.pushSources) {
							if (pushSource.equals("1|0")) {
								hasPushDeactivated = false;
								break innerloop;
							}
						}
						if (hasPushDeactivated) {
							editText.setVisibility(INVISIBLE);
							editTextVisible = false;
						} else {
							editText.setVisibility(VISIBLE);
							editTextVisible = true;
						}
					}
				}
			}
		}
		// The adapter is rebuilt with one empty e-mail contact per entry in AlertConfig.labels,
		// then one contact per active device. For example, 2 labels and 3 devices give 5 items,
		// with the e-mail contacts at 0–1. Inactive devices are not listed here.
		adapter.clear();
		for (String contact : AlertConfig.labels) {
			adapter.add(new AlertContact(ContactFields.EMAIL_ADDRESS));
		}
		for (Device device : devices) {
			adapter.add(new AlertContact(ContactFields.DEVICE, device));
		}
		// Restores the earlier choice: an e-mail contact is rewritten into index 0, and a device
		// contact is found by equals or appended.
		if (selectedContact != null) {
			selectContact(selectedContact);
		}
	}
	
	
}
