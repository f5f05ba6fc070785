/*
 * A Preference whose row is inflated once, in the constructor, with a SwitchView placed into its
 * widget_frame. onCreateView returns that same row every time and remembers the parent. Toggling
 * the switch reports the new value to the stored change listener. When the parent is a ListView,
 * it also refreshes that list's adapter.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import unnamed.R;

public class SwitchPreference extends Preference {

	/**
	 * Set and read through the overridden setter and getter below; the switch callback reads it to
	 * report changes.
	 */
	private OnPreferenceChangeListener changeListener;
	private SwitchView switchView;
	private View layoutView;
	private Context context;
	private View parentView;

	public SwitchPreference(Context context) {
		this(context, null);
	}

	public SwitchPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutView = inflater.inflate(R.layout.preferenceRow, null , false);
		switchView = (SwitchView)inflater.inflate(R.layout.switchWidget, null, false);
		switchView.setClickable(true);
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Passes the new checked state, boxed as a Boolean, as the preference value.
				if (changeListener != null)
					changeListener.onPreferenceChange(SwitchPreference.this, new Boolean(isChecked));
				// parentView is set only once onCreateView has run, so changes before then reach
				// the listener but refresh nothing.
				if (parentView != null && parentView instanceof ListView) {
					((BaseAdapter)((ListView)parentView).getAdapter()).notifyDataSetChanged();
				}
			}
		});
		((LinearLayout)layoutView.findViewById(android.R.id.widget_frame)).addView(switchView);
	}

	/**
	 * The state lives only in the switch view; this class never writes it to preferences itself.
	 */
	public boolean isSwitchOn() {
		return switchView.isChecked();
	}

	public void setSwitchOn(boolean b) {
		switchView.setChecked(b);
	}

	@Override
	public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
		changeListener = listener;
	}

	@Override
	public OnPreferenceChangeListener getOnPreferenceChangeListener() {
		return changeListener;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		parentView = parent; // kept to refresh the list adapter when the switch changes
		return layoutView;
	}
}
