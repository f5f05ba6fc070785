package com.veldefen.ui.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;

import unnamed.AppNavigator;
import unnamed.R;

/**
 * Shares to Twitter without its SDK. It is started like FacebookActivity: from a news story with
 * the headline (com.veldefen.share.HEADLINE) and link (com.veldefen.share.LINK), or from the chart
 * share with action com.veldefen.share.PICTURE and the picture description. It shows the text to
 * post; Share hands it to Twitter's web intent, where the user signs in and posts it.
 */
public class TwitterActivity extends BaseActivity {

	private boolean picture;
	private String text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		picture = "com.veldefen.share.PICTURE".equals(intent.getAction());
		if (picture) {
			text = intent.getStringExtra("com.veldefen.share.PICTURE_DESCRIPTION");
		} else {
			// "<headline> <link>", or only the one that is present.
			String headline = intent.getStringExtra("com.veldefen.share.HEADLINE");
			String link = intent.getStringExtra("com.veldefen.share.LINK");
			text = headline == null ? link : (link == null ? headline : headline + " " + link);
		}
		if (text == null) {
			text = "";
		}

		TextView messageView = new TextView(this);
		messageView.setTextColor(AppNavigator.getQuoteCache().padding());
		messageView.setText(text);
		Button shareButton = new Button(this);
		shareButton.setText(R.string.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri tweet = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text));
				startActivity(new Intent(Intent.ACTION_VIEW, tweet));
				finish();
			}
		});
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(messageView);
		content.addView(shareButton);
		setContentView(content);
		setUpNavigation(14, getString(picture ? R.string.sharePictureTitle : R.string.shareMessageTitle));
	}

	/**
	 * The "source" extra of a shared story; for a picture its description, or "" when absent.
	 */
	public String getSourceLabel() {
		if (!picture) {
			return getIntent().getStringExtra("source");
		}
		return text;
	}
}
