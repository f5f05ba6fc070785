/*
 * Drives the News tab through the UI against the server's sample data: paging the feed, advanced
 * and quick search, stories, sharing, the Headlines tab and the sources editor. The static helpers
 * at the end are also called from NewsLiveTest and NewsStripTest. They find views by walking the
 * view tree with collect, act through performClick or the listeners, and call Host.follow after
 * each step that starts a screen or waits on the server. Results that the home ActivityGroup must
 * pass to a tab are delivered by hand through returnToTab.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.proquote.R;
import com.veldefen.sungard.ui.news.SungardNewsSearchActivity;
import com.veldefen.sungard.ui.news.SungardNewsSearchLayout;
import com.veldefen.sungard.ui.search.AdvancedSearchComponentActivity;
import com.veldefen.sungard.ui.search.SungardEditNewsSourcesActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.news.NewsListActivity;
import com.veldefen.ui.news.NewsSearchActivity;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.news.SimpleNewsListActivity;
import com.veldefen.ui.share.TwitterActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.PopupMenuItem;
import unnamed.NewsItem;

/** The News tab and what it leads to: search, stories, sharing, the provider tabs and editor. */
public class NewsTest extends AppTest {

    @Test
    public void feedShowsTheNewestStoriesAndLoadsOlderOnes() throws Exception {
        EditableTabActivity home = home();
        Activity news = tab(home, "News");
        ListView list = newsList(news);
        List<String> first = titles(list);
        // titles skips the load-more row, so 20 counts real stories only.
        assertEquals(20, first.size());
        // The last position holds the placeholder row that loads older stories.
        assertTrue(isLoadMore(list, list.getCount() - 1));
        // This is the oldest story, which only a second page can bring.
        assertFalse(first.contains("London shares open flat ahead of a busy week"));
        assertNewestFirst(list);

        list.performItemClick(null, list.getCount() - 1, 0);
        Host.follow(home, null, 2000);
        List<String> more = titles(list);
        // Older stories are appended below the first page, which keeps its order, rather than
        // replacing it.
        assertTrue(more.toString(), more.size() > 20 && more.subList(0, 20).equals(first));
        assertEquals("London shares open flat ahead of a busy week", more.get(more.size() - 1));
        assertNewestFirst(list);
    }

    @Test
    public void advancedSearchFiltersTheFeedAndKeepsTheCriteria() throws Exception {
        EditableTabActivity home = home();
        Activity news = tab(home, "News");
        Activity search = openSearch(home, news);
        SungardNewsSearchLayout form = search.findViewById(R.id.news_search_layout);
        form.getSearchEditText().setText("German");
        // Flips the operator switch, which is later expected to be checked when the form is
        // reopened.
        form.getOperatorSwitch().performClick();
        search.findViewById(R.id.subject_row).performClick();
        Activity subjects = Host.follow(search, AdvancedSearchComponentActivity.class, 3000);
        ListView rows = find(subjects.getWindow().getDecorView(), ListView.class);
        rows.performItemClick(null, indexOf(rows.getAdapter(), "Economy"), 0);
        // The subject screen's result is handed to the search screen by hand, using the intent
        // that started it, its result code and its data.
        subjects.onBackPressed();
        shadowOf(search).receiveResult(subjects.getIntent(), shadowOf(subjects).getResultCode(), shadowOf(subjects).getResultIntent());
        form.getSearchButton().performClick();
        // The search screen's result goes to the News tab through the home group, under the
        // request code the group recorded.
        returnToTab(home, news, search);
        Host.follow(home, null, 3000);

        ListView list = newsList(news);
        assertTrue(titles(list).contains("German industrial orders beat forecasts"));
        for (String title : titles(list)) {
            // Every remaining title must start with the query word, not merely include it.
            assertTrue(title, title.startsWith("German"));
        }
        String screen = Host.text(list);
        // The hidden provider names may not appear anywhere in the list's text.
        assertFalse(screen, screen.contains("Market Wire") || screen.contains("Corporate"));

        Activity again = openSearch(home, news);
        SungardNewsSearchLayout saved = again.findViewById(R.id.news_search_layout);
        // The saved query comes back in upper case.
        assertEquals("GERMAN", saved.getSearchEditText().getText().toString());
        assertTrue(saved.getOperatorSwitch().isChecked());
        assertTrue(Host.text(saved), Host.text(saved).contains("Economy"));
    }

    @Test
    public void leavingTheSearchWithChangesAsksAndDiscardKeepsTheFeed() throws Exception {
        EditableTabActivity home = home();
        Activity news = tab(home, "News");
        List<String> before = titles(newsList(news));
        Activity search = openSearch(home, news);
        ((SungardNewsSearchLayout) search.findViewById(R.id.news_search_layout)).getSearchEditText().setText("Siemens");
        // With an unsaved edit, back must ask first instead of closing the screen.
        search.onBackPressed();
        assertFalse(search.isFinishing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        tapButton(confirm.getWindow().getDecorView(), search.getString(R.string.dialog_discard));
        assertTrue(search.isFinishing());
        // Discard closes with result code 0, so the feed and the saved query are left as they
        // were.
        assertEquals(0, shadowOf(search).getResultCode());
        assertEquals(before, titles(newsList(news)));
        assertEquals("", ((SungardNewsSearchLayout) openSearch(home, news).findViewById(R.id.news_search_layout))
                .getSearchEditText().getText().toString());
    }

    @Test
    public void quickSearchShowsMatchesAndRemembersTheQuery() throws Exception {
        EditableTabActivity home = home();
        Activity news = tab(home, "News");
        Activity results = quickSearch(home, news, "buyback");
        // The query matches exactly one story.
        assertEquals(List.of("Barclays raises share buyback"), titles(newsList(results)));

        news.onSearchRequested();
        Activity next = Host.follow(home, NewsSearchActivity.class, 3000);
        ListView suggestions = next.findViewById(R.id.suggestionList);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // The query sent last is offered as the first suggestion.
        assertEquals("buyback", suggestions.getAdapter().getItem(0).toString());
        suggestions.performItemClick(null, 0, 0);
        Activity repeated = Host.follow(next, NewsListActivity.class, 3000);
        Host.follow(repeated, null, 2000);
        assertEquals(List.of("Barclays raises share buyback"), titles(newsList(repeated)));
    }

    @Test
    public void clearingTheHistoryForgetsRecentQueriesAndAnEmptyAnswerShowsNoRows() throws Exception {
        EditableTabActivity home = home();
        Activity news = tab(home, "News");
        // A query with no matches gives a count of 0, so the list shows no load-more row either.
        assertEquals(0, newsList(quickSearch(home, news, "nothing like this")).getCount());

        news.onSearchRequested();
        Activity next = Host.follow(home, NewsSearchActivity.class, 3000);
        ListView suggestions = next.findViewById(R.id.suggestionList);
        // The long-click listener is called directly, with the first suggestion's view, to bring
        // up the popup.
        suggestions.getOnItemLongClickListener().onItemLongClick(suggestions, suggestions.getChildAt(0), 0, 0);
        tapPopupItem(next.getString(R.string.clearHistory));
        // GONE, and not merely an empty list, once the history is cleared.
        assertEquals(View.GONE, suggestions.getVisibility());

        news.onSearchRequested();
        Activity cleared = Host.follow(home, NewsSearchActivity.class, 3000);
        // Reopening the search checks that the clearing was stored and not only applied to the
        // open screen.
        assertEquals(View.GONE, cleared.findViewById(R.id.suggestionList).getVisibility());
    }

    @Test
    public void storyShowsItsTextFromTheServer() throws Exception {
        EditableTabActivity home = home();
        Activity story = openStory(home, "Barclays raises share buyback");
        String page = shadowOf((WebView) story.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<b>Barclays raises share buyback</b>"));
        assertTrue(page, page.contains("Barclays announced an additional share buyback"));
    }

    @Test
    public void shareOffersTwitterWithTheHeadline() throws Exception {
        EditableTabActivity home = home();
        Activity story = openStory(home, "Barclays raises share buyback");
        tapMenuItem(story, story.getString(R.string.share));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView targets = find(chooser.getWindow().getDecorView(), ListView.class);
        // Twitter must be the only share target offered.
        assertEquals(1, targets.getCount());
        // the only row, drawn as the list draws it: Twitter's label and icon
        View row = targets.getAdapter().getView(0, null, targets);
        assertEquals("Twitter", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        targets.performItemClick(null, 0, 0);
        Activity twitter = Host.follow(story, TwitterActivity.class, 3000);
        assertTrue(Host.text(twitter.getWindow().getDecorView()).contains("Barclays raises share buyback"));

        tapButton(twitter.getWindow().getDecorView(), twitter.getString(R.string.share));
        Intent tweet = shadowOf(twitter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet text goes out as the text query parameter of a VIEW intent.
        assertEquals("Barclays raises share buyback", tweet.getData().getQueryParameter("text"));
    }

    @Test
    public void storyInstrumentAndChartButtonsOpenItsFullQuote() throws Exception {
        EditableTabActivity home = home();
        Activity story = openStory(home, "Barclays raises share buyback");
        View buttons = story.findViewById(R.id.symbol_container);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Both buttons must lead to the same full quote; the loop taps each in turn from the story
        // screen.
        for (int label : new int[] {R.string.instrument, R.string.chartLabel}) {
            tapButton(buttons, story.getString(label));
            FullQuoteActivity quote = (FullQuoteActivity) Host.follow(story, FullQuoteActivity.class, 5000);
            assertEquals("BARC.L", quote.getQuoteInfo().getSymbol());
            // The extra second of following lets the quote screen show its title line.
            assertTrue(Host.text(Host.follow(quote, null, 1000).getWindow().getDecorView()).contains("BARC.L: Barclays PLC"));
        }
    }

    @Test
    public void headlinesTabShowsOnlyItsProviders() throws Exception {
        EditableTabActivity home = home();
        Activity headlines = tab(home, "Headlines");
        // This tab uses a different screen class, whose list id is R.id.list rather than newsList.
        assertTrue(headlines instanceof SimpleNewsListActivity);
        ListView list = headlines.findViewById(R.id.list);
        List<String> titles = titles(list);
        assertTrue(titles.toString(), titles.contains("Barclays raises share buyback")
                && titles.contains("FTSE 100 closes lower as miners weigh"));
        // A story from a provider outside this tab must not appear, and neither may that
        // provider's name.
        assertFalse(titles.contains("German industrial orders beat forecasts"));
        assertFalse(Host.text(list).contains("Economic News"));
    }

    @Test
    public void newsSourcesEditorSavesTheChosenProviders() throws Exception {
        EditableTabActivity home = home();
        Activity news = tab(home, "News");
        tapMenuItem(news, news.getString(R.string.preferencesTitle));
        Activity sources = Host.follow(home, SungardEditNewsSourcesActivity.class, 3000);
        ListView rows = find(sources.getWindow().getDecorView(), ListView.class);
        // Market Wire starts checked, so the click below turns it off; Corporate Announcements is
        // toggled from whatever state it has.
        assertTrue(rows.isItemChecked(indexOf(rows.getAdapter(), "Market Wire")));
        rows.performItemClick(null, indexOf(rows.getAdapter(), "Market Wire"), 0);
        rows.performItemClick(null, indexOf(rows.getAdapter(), "Corporate Announcements"), 0);
        sources.onBackPressed();
        Host.follow(sources, null, 3000);
        assertTrue(sources.isFinishing());

        // Moving to another tab first makes selecting News a real tab change, so the News screen
        // comes back with the saved providers.
        home.getTabHost().setCurrentTabByTag("UK");
        Activity again = tab(home, "News");
        String screen = Host.text(newsList(again));
        assertTrue(screen, screen.contains("German industrial orders beat forecasts"));
        assertFalse(screen, screen.contains("Market Wire") || screen.contains("Corporate Announcements"));
    }

    // ---- what the user does and sees --------------------------------------------------------

    /** Taps the home tab with the given tag and returns its screen once the server answered. */
    static Activity tab(EditableTabActivity home, String tag) throws Exception {
        home.getTabHost().setCurrentTabByTag(tag);
        // The tab's screen is the group's current embedded activity right after the switch; the
        // follow that comes next gives it 2.5 s for its first load.
        Activity screen = home.getLocalActivityManager().getCurrentActivity();
        Host.follow(home, null, 2500);
        return screen;
    }

    static ListView newsList(Activity screen) {
        return screen.findViewById(R.id.newsList);
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            NewsItem item = (NewsItem) list.getItemAtPosition(i);
            // Placeholder rows, such as the load-more row, carry no story and are left out.
            if (!item.placeholder) {
                out.add(item.getTitle());
            }
        }
        return out;
    }

    static boolean isLoadMore(ListView list, int position) {
        return ((NewsItem) list.getItemAtPosition(position)).placeholder;
    }

    static void assertNewestFirst(ListView list) {
        // Starting at Long.MAX_VALUE lets the first story always pass. Equal times are allowed:
        // 300, 300, 250 passes, while 250, 300 fails on the second row. Placeholders are skipped.
        long last = Long.MAX_VALUE;
        for (int i = 0; i < list.getCount(); i++) {
            NewsItem item = (NewsItem) list.getItemAtPosition(i);
            if (!item.placeholder) {
                assertTrue(item.getTitle(), item.getTime() <= last);
                last = item.getTime();
            }
        }
    }

    static int indexOf(ListAdapter adapter, String label) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by their String.valueOf text, and the first match wins; a missing
            // label fails the test.
            if (label.equals(String.valueOf(adapter.getItem(i)))) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the search button of the News tab's action bar (its only icon item). */
    static Activity openSearch(EditableTabActivity home, Activity news) throws Exception {
        // Child 0 of the action items is the search icon.
        actionItems(news).getChildAt(0).performClick();
        return Host.follow(home, SungardNewsSearchActivity.class, 3000);
    }

    /** The device's search key on the News tab, then a query typed and sent. */
    static Activity quickSearch(EditableTabActivity home, Activity news, String query) throws Exception {
        news.onSearchRequested();
        Activity search = Host.follow(home, NewsSearchActivity.class, 3000);
        EditText box = search.findViewById(R.id.searchBox);
        box.setText(query);
        // Sending the IME search action submits the query, as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity results = Host.follow(search, NewsListActivity.class, 3000);
        // Two follows are needed: one to reach the results screen, then one more to let its list
        // load.
        Host.follow(results, null, 2000);
        return results;
    }

    static Activity openStory(EditableTabActivity home, String headline) throws Exception {
        ListView list = newsList(tab(home, "News"));
        // Positions in titles match list positions here because the feed's only placeholder is its
        // last row.
        list.performItemClick(null, titles(list).indexOf(headline), 0);
        Activity story = Host.follow(home, NewsStoryActivity.class, 3000);
        Host.follow(story, null, 2000);
        return story;
    }

    static ViewGroup actionItems(Activity screen) {
        List<View> groups = new ArrayList<>();
        collect(screen.findViewById(R.id.action_bar), ViewGroup.class, groups);
        for (View group : groups) {
            // The class is matched by its simple name; the first such ViewGroup found under the
            // action bar, parent before children, is used.
            if (group.getClass().getSimpleName().equals("ActionItemsView")) {
                return (ViewGroup) group;
            }
        }
        throw new AssertionError("no action items");
    }

    /** Opens the action bar's overflow menu and taps the item of that name. */
    static void tapMenuItem(Activity screen, String name) {
        ViewGroup items = actionItems(screen);
        // The last action item is the overflow button that opens the menu popup.
        items.getChildAt(items.getChildCount() - 1).performClick();
        tapPopupItem(name);
    }

    static void tapPopupItem(String name) {
        // The application's most recent popup window is taken to be the menu that was just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<View> views = new ArrayList<>();
        collect(popup.getContentView(), View.class, views);
        for (View view : views) {
            // Menu rows are told apart by the PopupMenuItem stored as their tag, and only the
            // first row with a matching name is clicked.
            if (view.getTag() instanceof PopupMenuItem && name.equals(((PopupMenuItem) view.getTag()).getName())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    static void tapButton(View root, String label) {
        List<View> buttons = new ArrayList<>();
        // Subclasses of Button, such as check boxes, are also searched, since collect uses
        // isInstance.
        collect(root, android.widget.Button.class, buttons);
        for (View button : buttons) {
            // contentEquals compares the button's CharSequence text without needing a String.
            if (label.contentEquals(((android.widget.Button) button).getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    static <T> T find(View root, Class<T> type) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        // Gives the type name as the failure message when nothing matches, before get(0) could
        // throw.
        assertNotNull(type.getName(), found.isEmpty() ? null : found.get(0));
        return type.cast(found.get(0));
    }

    static void collect(View view, Class<?> type, List<View> out) {
        // Walks depth-first with each parent before its children, so the first entry in out is the
        // one nearest the root.
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * What the device does when a screen started from a home tab finishes: it hands the result to
     * that tab (the ActivityGroup's child) under the request code the tab used.
     */
    static void returnToTab(EditableTabActivity home, Activity tab, Activity finished) {
        int requestCode = -1;
        // This drains every start-for-result the group recorded. The last intent that filterEquals
        // the finished screen's intent gives the request code (filterEquals ignores extras), and
        // -1 is kept if none matches.
        for (ShadowActivity.IntentForResult r; (r = shadowOf((Activity) home).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.filterEquals(finished.getIntent())) {
                requestCode = r.requestCode;
            }
        }
        // Runs pending main-thread work so the finishing screen has settled before the result is
        // dispatched.
        ShadowLooper.idleMainLooper();
        // Calls the group's own result dispatch, which routes by the tab's embedded id, as it
        // would for a result coming from the system.
        ReflectionHelpers.callInstanceMethod(ActivityGroup.class, home, "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")),
                ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
                ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
    }
}
