/*
 * Kinds of alert contact. EMAIL_ADDRESS is shown as a localised label read once from
 * BaseApplication.resources when the enum loads, and DEVICE is shown as empty text.
 */
package com.veldefen.alerts.component;

import com.veldefen.ui.BaseApplication;

import unnamed.R;

public enum ContactFields {

    EMAIL_ADDRESS, DEVICE;


    private static String emailAddressLabel;

    static {
        emailAddressLabel = BaseApplication.resources.getString(R.string.emailAddress);
    }


    public String toString() {
        switch(this) {
            case EMAIL_ADDRESS:
                return emailAddressLabel;
        }
        return "";
    }

}
