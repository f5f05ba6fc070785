package com.veldefen.ui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import unnamed.ColorStyle;
import unnamed.DrawableUtils;
import unnamed.R;

public final class AppAbout extends BaseActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_about);
		// When the login check fails, the layout is still set but no text, logo or title is filled
		// in.
		if (!isActivityVisible()) {
			return;
		}
		fillAboutInfo();
	}

	private void fillAboutInfo() {
		BaseApplication app = getAppInstance();
		ColorStyle settings = app.getColorStyle();
		final String clickable = "<b>" + app.getServerUrl() + "#7492M" + "</b>";
		final String serverWeb = getString(R.string.about_server, clickable);
		final String year = "2011 - "
				+ Calendar.getInstance().get(Calendar.YEAR);
		final String copy = "&#xA9;";
		final String boldCompany = "<b>" + app.getTitle() + "</b>";
		final String copyright = getString(R.string.about_copyright, copy,
				year, boldCompany);
		final String authors = getString(R.string.about_authors);
		String build = app.getVersionSuffix();
		String appAbout = "<b>" + app.getAppId() + "</b>" + "<br>"
				+ serverWeb + "<br>" + copyright + "<br>" + authors
				+ "<br><br>" + build;

		TextView aboutTextView = (TextView) findViewById(R.id.about_text);
		aboutTextView.setTextColor(settings.padding());
		aboutTextView.setLinkTextColor(settings.fillColor());
		aboutTextView.setText(Html.fromHtml(appAbout));

		// Turns any email address in the rendered text into a tappable link coloured with
		// fillColor.
		Linkify.addLinks(aboutTextView, Linkify.EMAIL_ADDRESSES);

		// Some layouts have an empty logo container, so the icon is only set when the container
		// has at least one child.
		if (((RelativeLayout) findViewById(R.id.about_logo_container)).getChildCount() > 0) {
			ImageView appIcon = (ImageView) findViewById(R.id.about_logo);
			Drawable drawable = app.getDefaultIcon();
			if (app.getMenuItems().isVisible()) {
				appIcon.setImageDrawable(DrawableUtils.tintDrawable(drawable,
						settings.padding()));
			} else {
				appIcon.setImageDrawable(drawable);
			}
		}
		
		initActionBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView builds a new action bar and controller, so fillAboutInfo must run again
		// to fill the new views and set the title.
		setContentView(R.layout.app_about);
		fillAboutInfo();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.about_exit);
	}

	@Override
	public void goUp(View view) {
		finish();
		overridePendingTransition(0, R.anim.about_exit);
	}

	private void initActionBar() {
		// action bar display options
		setActionBarTitle(14, getString(R.string.about_title));
	}

}
