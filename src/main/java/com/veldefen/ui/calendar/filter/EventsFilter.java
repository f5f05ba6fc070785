package com.veldefen.ui.calendar.filter;

import com.veldefen.ui.calendar.CalendarCheckableItem;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The calendar filter: which importance levels are shown, and for each currency (by its code)
 * whether it is shown. A new filter shows every importance and has no currencies yet. It travels
 * as the "com.veldefen.calendar_filter" extra and is stored Base64-serialized in preferences.
 */
public class EventsFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean high = true;
	public boolean medium = true;
	public boolean low = true;

	/**
	 * Currencies in the order they were first seen.
	 */
	public Map<String, CalendarCheckableItem> ccy = new LinkedHashMap<String, CalendarCheckableItem>();
}
