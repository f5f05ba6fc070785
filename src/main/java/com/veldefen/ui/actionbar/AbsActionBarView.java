package com.veldefen.ui.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.PopupMenuItem;

public abstract class AbsActionBarView extends RelativeLayout {
	List<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
	
	public AbsActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AbsActionBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public AbsActionBarView(Context context) {
		this(context, null, 0);
	}
	
	abstract void refreshItems();
	
	/**
	 * A null or empty argument leaves a new empty list; otherwise the caller's list itself
	 * becomes the item list, so later changes to it appear on the next refresh.
	 */
	public void setItems(List<PopupMenuItem> items){
		if (items == null || items.isEmpty()) {
			this.items = new ArrayList<PopupMenuItem>();
			refreshItems();
		} else {
			this.items = items;
			refreshItems();
		}
	}

}
