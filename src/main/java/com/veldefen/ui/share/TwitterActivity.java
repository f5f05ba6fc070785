package com.veldefen.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shares to Twitter without its SDK. It is started like FacebookActivity: from a news story with
 * the story link (com.veldefen.share.LINK) and headline, or from the chart share with action
 * com.veldefen.share.PICTURE and the picture description. The text is handed to Twitter's web
 * intent, where the user signs in and posts it, and the screen closes; it shows nothing itself.
 */
public class TwitterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		String text;
		if ("com.veldefen.share.PICTURE".equals(intent.getAction())) {
			text = intent.getStringExtra("com.veldefen.share.PICTURE_DESCRIPTION");
		} else {
			// "<headline> <link>", or only the one that is present.
			String headline = intent.getStringExtra("com.veldefen.share.HEADLINE");
			String link = intent.getStringExtra("com.veldefen.share.LINK");
			text = headline == null ? link : (link == null ? headline : headline + " " + link);
		}
		Uri tweet = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text == null ? "" : text));
		startActivity(new Intent(Intent.ACTION_VIEW, tweet));
		finish();
	}
}
