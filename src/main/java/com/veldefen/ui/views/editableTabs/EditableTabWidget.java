package com.veldefen.ui.views.editableTabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabWidget;

/**
 * One page of tab indicators in the EditableTabWidgetList. The base page is inflated from the
 * layout under android.R.id.tabs, further pages are created in code.
 */
public class EditableTabWidget extends TabWidget {

	public EditableTabWidget(Context context) {
		super(context);
	}

	public EditableTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
