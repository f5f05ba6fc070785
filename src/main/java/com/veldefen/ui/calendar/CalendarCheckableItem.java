/*
 * A checkable filter entry, either a plain labelled item or an importance level that supplies its
 * own label and is kept on the item.
 */
package com.veldefen.ui.calendar;

import com.veldefen.calendar.Importance;
import com.veldefen.ui.views.CheckableItem;

import unnamed.AppNavigator;

public class CalendarCheckableItem extends CheckableItem {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null for items built from a plain label, such as the currency items.
	 */
	public Importance importance = null;
	
	public CalendarCheckableItem(String label, boolean checked) {
		super(label, checked);
	}
	
	public CalendarCheckableItem(Importance importance, boolean checked) {
		this(importance.getLabel(AppNavigator.appContext), checked);
		this.importance = importance;
	}
}
