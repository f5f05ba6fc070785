/*
 * Shows one news story or alert in an AlertDetailFragment added under the tag "Story", and offers
 * settings and share actions in the action bar. The fragment receives the launching intent's
 * extras, and the layout's button handlers reach it through getStoryFragment. While the activity
 * is visible it registers itself in AppNavigator.newsStoryActivity, and it clears that slot on
 * pause only if the slot still points to it. After openStoryPage supplies the story text, a share
 * item appears; it opens a dialog that sends social choices to in-app share activities and mail
 * choices to the external app.
 */
package com.veldefen.ui.news;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;

import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.share.FacebookActivity;
import com.veldefen.ui.share.TwitterActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDetailFragment;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.CustomDialog;
import unnamed.PopupMenuItem;
import unnamed.QuoteSymbol;
import unnamed.R;
import unnamed.ResolveInfoAdapter;
import unnamed.InstrumentInfo;

public class NewsStoryActivity
        extends BaseActivity {

    /**
     * closeOnResume makes onResume finish the activity; both flags start false.
     */
    private boolean
            pendingChart = false,
            closeOnResume = false;

    /**
     * sourceKey and timestampMillis come from the "sourceDescr" and "timestamp" extras. When
     * sharing to Facebook, sourceKey is looked up in the session summaries and timestampMillis is
     * parsed with Long.valueOf, so it must hold a decimal millisecond count.
     */
    public String sourceKey,
                    timestampMillis,
                    storyUrl;

    private String headline;

    /**
     * Set only by openStoryPage; together with a null storyUrl it adds the share item to the menu.
     */
    private boolean canShare;

    /**
     * The settings entry is built only while this is true.
     */
    private boolean showSettingsItem = false;

    List<QuoteSymbol> newsItems = new ArrayList<QuoteSymbol>();
    String quoteSymbol = null;
    String quoteName = null;

    List<InstrumentInfo> relatedStories = new ArrayList<InstrumentInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the price scale reads -1, the activity hands over to the app's default activity and
        // returns before setContentView, so no view, field or fragment below is set up.
        if (AppContext.getInstance().getPriceScale() == -1) {
            startActivity(new Intent().setClass(this, getAppInstance().getDefaultActivityClass()));
            finish();
            return;
        }

        setContentView(R.layout.newsStory);

        // Claims the shared slot only if it is empty, so an instance that registered earlier keeps
        // it until its own onPause clears it.
        if (AppNavigator.newsStoryActivity == null) AppNavigator.newsStoryActivity = this;

        LinearLayout newsStory = (LinearLayout) findViewById(R.id.newsStoryRoot);
        newsStory.setDrawingCacheEnabled(true);
        newsStory.setBackgroundColor(AppNavigator.getQuoteCache().startColor());

        Intent intent = getIntent();
        headline = intent.getStringExtra("story");
        sourceKey = intent.getStringExtra("sourceDescr");
        timestampMillis = intent.getStringExtra("timestamp");

        AlertDetailFragment fragment = new AlertDetailFragment();
        // The fragment gets the whole extras bundle, so the extras the launcher chose ("price",
        // "source", "story" and so on) decide what it displays.
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.storyFragmentContainer, fragment, "Story").commit();

        // canShare is still false here, so the menu holds at most the settings item until
        // openStoryPage rebuilds it.
        showShareMenu();
    }

    private void showShareMenu() {
        // The item list is rebuilt on every call, so calling this again after a state change
        // replaces the earlier menu; 14 is passed through unchanged.
        setupActionBar(buildShareActions(), 14, getString(R.string.newsStoryTitle));
    }

    private ArrayList<PopupMenuItem> buildShareActions() {
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
        if (showSettingsItem) {
            items.add(new PopupMenuItem(BaseApplication.resources.getString(R.string.settings), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(NewsStoryActivity.this, AppPreferences.class);
                    intent.putExtra("SCREEN_KEY", AppPreferences.pushCurrentDeviceKey);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter, 0);
                }
            }));
        }
        // Sharing is offered only after openStoryPage has set canShare and only while storyUrl
        // stays null.
        if (storyUrl == null && canShare) {
            items.add(new PopupMenuItem(getResources().getString(R.string.share), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // shareText and shareSubject are read when the item is clicked, not when the
                    // menu is built, so the values most recently set by openStoryPage are the ones
                    // used.
                    showShareChooser(shareText, shareSubject);
                }
            }));
        }
        return items;
    }

    @Override
    public void onResume() {

        // Registers again if onPause cleared the slot, before the finish check below.
        if (AppNavigator.newsStoryActivity == null) AppNavigator.newsStoryActivity = this;

        if (closeOnResume) finish();

        super.onResume();
    }

    @Override
    public void onPause() {

        // Clears the slot only if this instance owns it, so pausing a second instance does not
        // unregister the first.
        if (AppNavigator.newsStoryActivity == this) AppNavigator.newsStoryActivity = null;

        super.onPause();
    }

    @Override
    public void goUp(View view) {
        finish();
    }


    public void showAlertManager(View view) {
        getStoryFragment().showAlertManager();
    }

    public void setAlert(View view) {
        getStoryFragment().setAlert();
    }

    public void showChart(View view) {
        // true asks the fragment to open the chart right away; the View overload below passes
        // false.
        startFullQuote(true);
    }

    private void startFullQuote(boolean autoLaunchChart) {
        getStoryFragment().startFullQuote(autoLaunchChart);
    }

    public void startFullQuote(View view) {
        startFullQuote(false);
    }

    /**
     * Buttons / Links
     */

    private List<ResolveInfo> shareTargets;


    private String shareText;
    String shareSubject;

    String shareLink;
    private void showShareChooser(String posting, String subject) {
        // Null or empty text means there is nothing to post, so no dialog appears.
        if ( posting == null || "".equals(posting) ) return;

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("plain/text");

        PackageManager pm = getPackageManager();
        // Matching uses only the action and type, so the extras added next do not change which
        // activities are found.
        shareTargets = pm.queryIntentActivities(shareIntent, 0);
        shareIntent.putExtra(Intent.EXTRA_TEXT, posting);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Walks backwards so that removing index i does not shift entries not yet visited. Only
        // labels containing lowercase "mail" survive; for example "Email" stays and "Messages"
        // goes, and because the test is case-sensitive a label reading "Mail" is dropped.
        for (int i = shareTargets.size() - 1; i >= 0; i--) {
            String name = shareTargets.get(i).loadLabel(pm).toString();
            if (!name.contains("mail")) {
                shareTargets.remove(i);
            }
        }

        boolean hasFacebook = false;
        boolean hasTwitter = false;

        // The entries left here have already passed the mail filter, so a social app is detected
        // only if its label also contains "mail".
        for (final ResolveInfo resolveInfo : shareTargets) {
            if (resolveInfo.activityInfo.packageName.contains("com.facebook.katana")) {
                hasFacebook = true;
            }
            if ( resolveInfo.activityInfo.packageName.contains("com.twitter.android")) {
                hasTwitter = true;
            }
        }

        // Adds a placeholder with the app's own icon and a fixed label. Only
        // activityInfo.packageName is checked later to recognise it, and inserting at index 0 puts
        // it first.
        if (hasTwitter == false) {
            ResolveInfo entry = new ResolveInfo();
            entry.resolvePackageName = getPackageName();
            entry.iconResourceId = R.drawable.twitterIcon;
            entry.nonLocalizedLabel = "Twitter";

            entry.activityInfo = new ActivityInfo();
            entry.activityInfo.packageName = "com.twitter.android";
            shareTargets.add(0, entry);
        }

        // Also inserted at index 0, ahead of the Twitter placeholder, so the order becomes
        // Facebook, Twitter, then the mail apps.
        if (hasFacebook == false) {
            ResolveInfo entry = new ResolveInfo();
            entry.resolvePackageName = getPackageName();
            entry.iconResourceId = R.drawable.facebookIcon;
            entry.nonLocalizedLabel = "Facebook";

            entry.activityInfo = new ActivityInfo();
            entry.activityInfo.packageName = "com.facebook.katana";
            shareTargets.add(0, entry);
        }


        // The settings decide which kinds are offered. filtered is final so that the click
        // listener indexes the same list the adapter shows.
        final List<ResolveInfo> filtered = filterShareTargets(shareTargets);


        CustomDialog userChoiceDialog = new CustomDialog(this);
        userChoiceDialog.setTitle(BaseApplication.resources.getString(R.string.shareDialogTitle));

        userChoiceDialog.setAdapter(new ResolveInfoAdapter(this, R.layout.shareTargetItem, filtered), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Position i indexes filtered, so each row maps to the same entry. A
                        // Facebook choice goes to the in-app FacebookActivity with the source, the
                        // provider summary, the headline and a formatted timestamp.
                        if (filtered.get(i).activityInfo.packageName.contains("com.facebook.katana")) {
                            shareIntent.setComponent(new ComponentName(NewsStoryActivity.this, FacebookActivity.class));
                            shareIntent.putExtra("source", getIntent().getStringExtra("source"));
                            shareIntent.putExtra("sourceDescr", AppContext.getInstance().getSession().getSummaries().get(sourceKey));
                            shareIntent.putExtra("com.veldefen.share.HEADLINE", headline);

                            shareIntent.putExtra("timestamp", (String) DateFormat.format(AppContext.getInstance().getLanguageCode(), Long.valueOf(timestampMillis)));
                            shareIntent.setAction("");
                            startActivity(shareIntent);

                        } else if (filtered.get(i).activityInfo.packageName.contains("com.twitter.android")) {

                            // The Twitter choice overwrites EXTRA_TEXT with shareLink, which
                            // replaces the story text set earlier, and also sends shareLink as the
                            // link extra.
                            shareIntent.setComponent(new ComponentName(NewsStoryActivity.this, TwitterActivity.class));
                            shareIntent.putExtra("source", getIntent().getStringExtra("source"));
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                            shareIntent.putExtra("com.veldefen.share.LINK", shareLink);
                            shareIntent.putExtra("sourceDescr", AppContext.getInstance().getSession().getSummaries().get(sourceKey));
                            shareIntent.putExtra("com.veldefen.share.HEADLINE", headline);
                            shareIntent.setAction("");
                            startActivity(shareIntent);

                        } else {
                            // A mail choice records "email_" plus the source extra, then launches
                            // the chosen app by package and class name with the SEND intent, which
                            // carries the text and the subject.
                            BaseApplication.statistics.trackActivity("email_"+getIntent().getStringExtra("source"));

                            String activity = filtered.get(i).activityInfo.name;
                            String pkg = filtered.get(i).activityInfo.packageName;

                            shareIntent.setComponent(new ComponentName(pkg, activity));
                            startActivity(shareIntent);
                        }
                        // The dialog is dismissed only after the target activity has been started.
                        dialogInterface.dismiss();
                    }
                }
        );

        userChoiceDialog.show();
    }

    /**
     * Keeps a target when its kind is enabled in the settings' symbol list, which must contain the
     * exact package string or the word "mail". Input order is preserved.
     */
    private List<ResolveInfo> filterShareTargets(List<ResolveInfo> targets) {
        List<ResolveInfo> filteredTargets = new ArrayList<ResolveInfo>();
        List<String> apps = AppContext.getInstance().getSettings().getSymbols();
        for (final ResolveInfo resolveInfo : targets) {
            if (resolveInfo.activityInfo.packageName.contains("com.facebook.katana") && apps.contains("com.facebook.katana")) {
                filteredTargets.add(resolveInfo);
            }
            if (resolveInfo.activityInfo.packageName.contains("com.twitter.android") && apps.contains("com.twitter.android")) {
                filteredTargets.add(resolveInfo);
            }
            // For the placeholder entries, loadLabel returns their nonLocalizedLabel, so
            // "Facebook" and "Twitter" never match "mail".
            String name = resolveInfo.loadLabel(getPackageManager()).toString();
            if (name.contains("mail") && apps.contains("mail")) {
                filteredTargets.add(resolveInfo);
            }
        }
        return filteredTargets;
    }

    /**
     * After the fragment shows the story, the link becomes the share text and the headline becomes
     * the subject, and the menu is rebuilt so the share item appears.
     */
    public void openStoryPage(String link, int storyType) {
        getStoryFragment().showStory(link, storyType);
        // The story text, once here, is what the share chooser posts.
        shareText = link;
        shareSubject = headline;
        canShare = true;
        showShareMenu();
    }

    public void forwardStoryData(Object source, String headline, String content, String timestamp, String symbolCode, int contentType) {
        getStoryFragment().showPrice(symbolCode, headline, content, timestamp, symbolCode);
    }

    private AlertDetailFragment getStoryFragment() {
        // Finds the fragment added in onCreate; if onCreate returned early there is none, and the
        // handlers above would get null.
        return (AlertDetailFragment) getSupportFragmentManager().findFragmentByTag("Story");
    }
}
