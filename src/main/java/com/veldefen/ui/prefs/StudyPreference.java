/*
 * Shows a study's own view as a preference row. The study builds a scroll view once, and later
 * calls reuse it. The first child is widened to wrap its content, and the study category is stored
 * in a public field.
 */
package com.veldefen.ui.prefs;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.achartengine.study.AbstractStudy;

public class StudyPreference extends Preference {

	public PreferenceCategory category;
	public AbstractStudy study;
	public ScrollView scrollView;
	private final String logTag = getClass().getName();

	public StudyPreference(Context context, AbstractStudy study) {
		super(context);
		this.study = study;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The cached scroll view is returned so the study view is built only once per preference.
		if (scrollView != null) {
			return scrollView;
		}
		scrollView = study.createView(getContext(), study, this);
		if (scrollView.getChildAt(0).getLayoutParams() != null) {
			// The first child's width is set to wrap its content, replacing whatever width the
			// study gave it.
			scrollView.getChildAt(0).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// The category is looked up here and kept in a public field.
		category = (PreferenceCategory) findPreferenceInHierarchy("prefsCategoryStudy");
		return scrollView;
	}

}
