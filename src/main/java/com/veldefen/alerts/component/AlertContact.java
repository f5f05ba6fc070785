/*
 * One recipient of an alert, which is either an email address or a push device, chosen by
 * contactField. toString and equals switch on that field, and only the matching member counts.
 */
package com.veldefen.alerts.component;

import java.io.Serializable;

public class AlertContact implements Serializable {
	private static final long serialVersionUID = 8823615762710288282L;
	private ContactFields contactField;

	private Device device;
	private String email = "";

	public AlertContact(ContactFields contactField) {
		this.contactField = contactField;
	}

	public AlertContact(ContactFields contactField, Device device) {
		this.contactField = contactField;
		this.device = device;
	}

	public AlertContact(ContactFields contactField, String email) {
		this.contactField = contactField;
		this.email = email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setDevice(Device device) {
		this.device = device;
	}

	public ContactFields getContactField() {
		return contactField;
	}

	public Device getDevice() {
		return device;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		// The EMAIL_ADDRESS case returns the localised label, not the stored address.
		switch (contactField) {
		case EMAIL_ADDRESS:
			return ContactFields.EMAIL_ADDRESS.toString();
		case DEVICE:
			if (device != null) return device.deviceName;
			else return "";
		default:
			return "";
		}
	}
	@Override
	public boolean equals(Object object) {
		AlertContact alertContact = (AlertContact) object;
		// Equality is judged by this object's field. Emails must match for EMAIL_ADDRESS. For
		// DEVICE, both devices must be present with equal id, token and type, while name and
		// timestamp are ignored.
		switch (this.contactField) {
		case EMAIL_ADDRESS:
			if (this.email.equals(alertContact.getEmail())) {
				return true;
			}
			break;
		case DEVICE:
			if (device != null && alertContact.getDevice() != null) {
				Device device = alertContact.getDevice();
				if (this.device.deviceId == device.deviceId && this.device.deviceToken.equals(device.deviceToken)
						&& this.device.deviceType.equals(device.deviceType)) {
					return true;
				}
			}
			break;
		}
		return false;
	}
}
