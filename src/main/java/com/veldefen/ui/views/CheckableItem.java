/*
 * Serializable record pairing a text label with a checked flag, both public and set by the
 * constructor.
 */
package com.veldefen.ui.views;

import java.io.Serializable;

public class CheckableItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String       text        = "";
	public boolean      isChecked	= false;

	public CheckableItem(String text, boolean isChecked){
		this.text       = text;
		this.isChecked  = isChecked;
	}

}
