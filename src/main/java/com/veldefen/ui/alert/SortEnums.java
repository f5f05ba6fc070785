/*
 * Groups the enums for the alert list tabs, the sort keys each tab offers and the sort direction.
 * Each sort enum's toString returns a label read from BaseApplication.resources, so its values can
 * be shown directly as text. sortTypesByTab lists the keys per tab, and its three rows pair in
 * order with ListStates' ACTIVE, SENT and DELETED.
 */
package com.veldefen.ui.alert;

import com.veldefen.ui.BaseApplication;

import unnamed.R;

public class SortEnums {

	/**
	 * The three alert lists, in the same order as the rows of sortTypesByTab.
	 */
	public static enum ListStates {
		ACTIVE, SENT, DELETED;
	}
	

	/**
	 * Sort keys for the active list; toString needs BaseApplication.resources to be set before a
	 * value is shown.
	 */
	public static enum SortActiveTypes {
		INSTRUMENT, CREATION_DATE;
		
		@Override
		public String toString() {
			switch (this) {
			case INSTRUMENT:
				return BaseApplication.resources.getString(R.string.sort_instrument);
			case CREATION_DATE:
				return BaseApplication.resources.getString(R.string.sort_creation_date);
			}
			// Reached only if a constant is added without its own case.
			return null;
		}
	}

	
	public static enum SortSentTypes {
		INSTRUMENT, TRIGGERED_DATE;
		
		@Override
		public String toString() {
			switch (this) {
			case INSTRUMENT:
				return BaseApplication.resources.getString(R.string.sort_instrument);
			case TRIGGERED_DATE:
				return BaseApplication.resources.getString(R.string.sort_triggered_date);
			}
			return null;
		}
	}

	
	public static enum SortDeletedTypes {
		INSTRUMENT, DELETION_DATE;
		
		@Override
		public String toString() {
			switch (this) {
			case INSTRUMENT:
				return BaseApplication.resources.getString(R.string.sort_instrument);
			case DELETION_DATE:
				return BaseApplication.resources.getString(R.string.sort_deletion_date);
			}
			return null;
		}
	}

	
	/**
	 * direction for sorting
	 */
	public static final SortDirection[] sortDirections = 
			{
		SortDirection.ASCENDING,
		SortDirection.DESCENDING
	};
	
	
	/**
	 * toString gives the localized ascending or descending label; sortDirections holds both values
	 * in this order.
	 */
	public static enum SortDirection {
		ASCENDING, DESCENDING;
		
		@Override
		public String toString() {
			switch (this) {
			case ASCENDING:
				return BaseApplication.resources.getString(R.string.sort_ascending);
			case DESCENDING:
				return BaseApplication.resources.getString(R.string.sort_descending);
			}
			return null;
		}
	}
	
	
	/*
	 * ENUM TYPES DEFINING THE WAY THE ALERT LISTS CAN BE SORTED
	 */
	public static enum SortTypes {
		/**
		 * All sort keys of the three per-tab enums combined into one type, so a single array can
		 * hold the options of every tab.
		 */
		INSTRUMENT, CREATION_DATE, TRIGGERED_DATE, DELETION_DATE;
		
		@Override
		public String toString() {
			switch (this) {
			case INSTRUMENT:
				return BaseApplication.resources.getString(R.string.sort_instrument);
			case CREATION_DATE:
				return BaseApplication.resources.getString(R.string.sort_creation_date);
			case TRIGGERED_DATE:
				return BaseApplication.resources.getString(R.string.sort_triggered_date);
			case DELETION_DATE:
				return BaseApplication.resources.getString(R.string.sort_deletion_date);
			}
			return null;
		}
	}

	
	/**
	 * Row 0 offers instrument and creation date, row 1 instrument and triggered date, and row 2
	 * instrument and deletion date, mirroring the three per-tab enums.
	 */
	public static final SortTypes[][] sortTypesByTab = {
		{
			SortTypes.INSTRUMENT,
			SortTypes.CREATION_DATE
		},
		{
			SortTypes.INSTRUMENT,
			SortTypes.TRIGGERED_DATE
		},		
		{
			SortTypes.INSTRUMENT,
			SortTypes.DELETION_DATE
		}
	};
	
	
}
