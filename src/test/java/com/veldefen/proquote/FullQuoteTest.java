/*
 * Walks from the logged-in home list to an instrument's full quote and drives its chart as a user
 * would. Taps on the tool bar open popup menus and picker screens, touches and drags place lines,
 * and the preferences screen and the share menu change or export the chart. The helpers move the
 * parent screen through its lifecycle by hand: each step that starts a screen calls leave() on the
 * parent, and back() hands the finished child's result to the parent and resumes it. The chart
 * needs surface() before touches act on it, and frame() lays it out for touches that must map to
 * bars and prices. vodafone() sets the static home that openRow() reads, so openRow() is only used
 * after vodafone().
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.proquote.R;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.alert.AlertActivity;
import com.veldefen.ui.chart.ToolBarChart;
import com.veldefen.ui.chart.line.LinesActivity;
import com.veldefen.ui.chart.study.StudyActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.quotelist.QuotesListView;
import com.veldefen.ui.quotelist.local.LocalFullQuoteActivity;
import com.veldefen.ui.share.TwitterActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.achartengine.model.Line;
import org.achartengine.model.LineHorizontal;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.UserAlert;
import unnamed.AppContext;
import unnamed.ChartSettings;
import unnamed.ChartView;
import unnamed.MainChart;
import unnamed.QuoteView;
import unnamed.TrailingCondition;

/** The full quote of a list row, its chart (intervals, types, studies, lines), chart settings and chart sharing. */
public class FullQuoteTest extends AppTest {

    /** Each test starts as a new process does, with no chart settings cached by an earlier test. */
    @Before
    public void forgetChartSettings() {
        // chartSettingsReachTheChart saves a default chart type and study, which would otherwise
        // show up in the charts of later tests.
        ChartSettings.reset();
    }

    @Test
    public void rowTapOpensTheFullQuote() throws Exception {
        Activity quote = vodafone();
        assertTrue(quote instanceof LocalFullQuoteActivity);
        String screen = Host.text(quote.getWindow().getDecorView());
        assertTrue(screen, screen.contains("VOD.L: Vodafone") && screen.contains("Bid") && screen.contains("GBX"));
        // Once the quote screen has settled, the chart holds the row's symbol and at least one
        // bar.
        assertEquals("VOD.L", chart(quote).series.symbol);
        assertTrue(chart(quote).series.getSize() > 0);
    }

    @Test
    public void chartTakesAnIntervalAChartTypeAStudyAndALine() throws Exception {
        Activity quote = vodafone();
        ChartView view = expandChart(quote);
        ToolBarChart toolBar = view.toolBar;

        // The interval button opens a short popup, and View all brings up the full list of
        // intervals.
        toolBar.findViewById(R.id.chart_interval).performClick();
        tapMenu(quote, "View all");
        // weekly bars, from the daily history: there whatever the time of day
        tapMenu(quote, "1 week");
        Host.follow(quote, null, 2000);
        // 604800 is the number of seconds in a week, the time scale of the weekly bars chosen.
        assertEquals(604800, chart(view).series.timeScale);
        assertTrue(chart(view).series.getSize() > 0);
        // The tool bar's button shows the new interval in short form.
        assertEquals("1W", ((TextView) toolBar.findViewById(R.id.chart_interval)).getText().toString());

        toolBar.findViewById(R.id.chart_type).performClick();
        tapMenu(quote, "Candlestick");
        assertEquals("Candlestick", chart(view).getChart(0).getChartType());

        // addStudy picks the study on the study screen and confirms it in a dialog.
        addStudy(quote, toolBar, "RSI(RSI)");
        assertEquals(1, chart(view).studyManager.studies.size());
        // hasNoSeries is false, so the study has produced series from the bars.
        assertFalse(chart(view).studyManager.studies.get(0).hasNoSeries());

        toolBar.findViewById(R.id.add_line).performClick();
        tapMenu(quote, "View all");
        Activity lines = Host.follow(quote, LinesActivity.class, 3000);
        // The quote goes to the background while the lines screen is in front, then the horizontal
        // line is picked from the rows on screen.
        leave(quote);
        pickRow((ListView) lines.findViewById(R.id.list), "Horizontal line");
        tapDialog("OK");
        // Once the lines screen has returned, a single touch places the chosen line on the chart.
        back(quote, lines);
        touch(view, 150, 100);
        List<Line> drawn = chart(view).annotations.linesBySeries.get(0);
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0) instanceof LineHorizontal);
        // A horizontal line has both ends at the same price; a delta of 0 asks for exact equality.
        assertEquals(drawn.get(0).x0.mY, drawn.get(0).x1.mY, 0);
    }

    @Test
    public void anAlertOnADrawnTrendLineReachesTheServerAndTheChart() throws Exception {
        // The server's price for Vodafone is set before the quote screen opens.
        server.setPrice("VOD.L", 62.0);
        Activity quote = vodafone();
        ChartView view = expandChart(quote);
        ToolBarChart toolBar = view.toolBar;
        // daily bars, there whatever the time of day
        toolBar.findViewById(R.id.chart_interval).performClick();
        tapMenu(quote, "View all");
        tapMenu(quote, "1 day");
        Host.follow(quote, null, 2000);
        toolBar.findViewById(R.id.add_line).performClick();
        tapMenu(quote, "View all");
        Activity lines = Host.follow(quote, LinesActivity.class, 3000);
        leave(quote);
        pickRow((ListView) lines.findViewById(R.id.list), "Trend line");
        tapDialog("OK");
        back(quote, lines);
        // A frame is drawn first so the drag can be mapped to bars and prices; the trend line then
        // runs from (100, 300) to (20, 200) in ten moves.
        frame(view);
        drag(view, 100, 300, 20, 200);

        // With a trend line drawn, the alert toggle opens the alert editor with the is_trendline
        // extra set.
        toolBar.findViewById(R.id.alert_toggle).performClick();
        Activity editor = Host.follow(quote, AlertActivity.class, 10000);
        leave(quote);
        assertTrue(editor.getIntent().getBooleanExtra("com.veldefen.is_trendline", false));
        // the editor saves once its instrument's first quote has come in
        QuoteView item = ((AlertActivity) editor).getAppInstance().getConnectionChecker().getServiceWrapper()
                .get(editor.getIntent().getExtras().getInt("itemId"));
        // Waits up to 10 seconds of wall time, stepping the editor 200 at a time, until the item's
        // name source has arrived.
        for (long end = System.currentTimeMillis() + 10000; item.getNameSource() == null && System.currentTimeMillis() < end; ) {
            Host.follow(editor, null, 200);
        }
        // A contact address is added before saving.
        AlertScreens.click(editor.getWindow().getDecorView(), "Add contact");
        ((EditText) editor.findViewById(R.id.contact_edit_text)).setText("trader@example.com");
        AlertScreens.click(editor.getWindow().getDecorView(), "Save");
        // The finished editor's result goes back to the quote, whose chart then takes the alert's
        // id.
        back(quote, editor);
        Host.follow(quote, null, 2000);

        // the drawn line now carries the id the server gave its trailing alert
        Line line = chart(view).annotations.linesBySeries.get(0).get(0);
        assertTrue(line.hasAlert && line.id > 0);
        // Scans every primary alert the data source holds and keeps the last one whose id equals
        // the line's; if none matches, alert stays null.
        UserAlert alert = null;
        for (UserAlert kept : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
            alert = kept.getAlertId() == line.id ? kept : alert;
        }
        TrailingCondition condition = (TrailingCondition) alert.getCondition().getCondition();
        // 86400 is the number of seconds in a day, the bar interval picked at the start of this
        // test.
        assertEquals(86400, condition.getDirection());
        assertEquals("VOD.L", condition.getInstrument().getSymbol());
    }

    @Test
    public void theSameStudyTwiceIsRefused() throws Exception {
        Activity quote = vodafone();
        ChartView view = expandChart(quote);
        ToolBarChart toolBar = view.toolBar;
        addStudy(quote, toolBar, "ADX(ADX)");
        // The second addition of the same study leaves one study on the chart and shows a refusal
        // dialog.
        addStudy(quote, toolBar, "ADX(ADX)");
        assertEquals(1, chart(view).studyManager.studies.size());
        assertTrue(dialogText().contains("This study is already on the chart."));
    }

    @Test
    public void chartSettingsReachTheChart() throws Exception {
        Activity quote = vodafone();
        PreferenceActivity prefs = chartSettings(quote);
        clickPreference(prefs, "Chart type");
        // The chart type choices appear in a dialog whose rows are picked by text.
        pickInDialog("Candlestick");
        clickPreference(prefs, "Add study");
        Activity studies = Host.follow(prefs, StudyActivity.class, 3000);
        leave(prefs);
        pickStudy(studies, "RSI(RSI)");
        back(prefs, studies);
        // Save as default stores these settings. Back then closes the preferences screen, and
        // back() resumes the quote, whose chart takes the settings.
        clickPreference(prefs, "Save as default");
        prefs.onBackPressed();
        back(quote, prefs);
        assertEquals("Candlestick", chart(quote).getChart(0).getChartType());
        assertEquals(1, chart(quote).studyManager.studies.size());

        // The saved default reaches the chart of another instrument.
        leave(quote);
        quote.finish();
        Activity barclays = openRow(2);
        assertEquals("BARC.L", chart(barclays).series.symbol);
        assertEquals("Candlestick", chart(barclays).getChart(0).getChartType());
        assertEquals(1, chart(barclays).studyManager.studies.size());
    }

    @Test
    public void aTickTimeScaleLocksTheChartTypeToLine() throws Exception {
        Activity quote = vodafone();
        PreferenceActivity prefs = chartSettings(quote);
        clickPreference(prefs, "Time scale");
        pickInDialog("Tick");
        // Choosing Tick finishes the preferences screen, and the next line picks up the screen
        // that comes in its place.
        assertTrue(prefs.isFinishing());
        PreferenceActivity restarted = (PreferenceActivity) Host.follow(prefs, null, 1000);
        Preference chartType = restarted.findPreference("prefsListChartType");
        // Under a tick time scale the chart type shows Line and is disabled.
        assertEquals("Line", chartType.getSummary().toString());
        assertFalse(chartType.isEnabled());
        assertEquals("Tick", restarted.findPreference("prefsListTimeScale").getSummary().toString());
    }

    @Test
    public void sharesTheChartAsAPngThroughTheFileProvider() throws Exception {
        Activity quote = vodafone();
        // The surface must exist for the chart to be drawn into the shared image.
        surface(chartView(quote));
        openMenu(quote);
        tapMenu(quote, "Chart options");
        // Polls up to 100 times, 50 ms apart, about five seconds in all, running the main looper
        // each time until the share dialog lists Twitter.
        for (int i = 0; i < 100 && !dialogText().contains("Twitter"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The image is in share/images/chart.png under the app's cache directory before any share
        // target is chosen.
        File png = new File(quote.getCacheDir(), "share/images/chart.png");
        assertTrue(png.length() > 0);
        pickInDialog("Twitter");
        Activity twitter = Host.follow(quote, TwitterActivity.class, 3000);

        Intent share = twitter.getIntent();
        assertEquals("image/png", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file provider's URI names that same file under its images path.
        assertEquals("content://com.proquote.fileprovider/images/chart.png", stream.toString());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("VOD.L, 1 day"));
        // A query on the content URI must report the same size as the file on disk;
        // try-with-resources closes the cursor.
        try (Cursor provided = quote.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(provided.moveToFirst());
            assertEquals(png.length(), provided.getLong(provided.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The file's first four bytes must be the PNG signature: 0x89 followed by P, N and G.
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(header));
        }
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, header);
        assertTrue(Host.text(twitter.getWindow().getDecorView()).contains("VOD.L, 1 day chart"));
    }

    // ---- the user's way there ----------------------------------------------------------------

    private static EditableTabActivity home;

    /** The full quote of Vodafone, the second row of the user's quote list. */
    private static Activity vodafone() throws Exception {
        // Sets the static home that openRow reads, after letting the home screen settle.
        home = (EditableTabActivity) Host.follow(home(), null, 2000);
        return openRow(1);
    }

    private static Activity openRow(int row) throws Exception {
        // The row is clicked in the home screen's current tab; the row number serves as child
        // index and as position, which match only while the list shows its rows from position 0.
        Activity list = home.getLocalActivityManager().getCurrentActivity();
        QuotesListView rows = Taps.find(list.getWindow().getDecorView(), QuotesListView.class);
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Waits for the full quote to start, then lets it load.
        Activity quote = Host.follow(home, FullQuoteActivity.class, 10000);
        return Host.follow(quote, null, 2000);
    }

    private static ChartView chartView(Activity quote) {
        return Taps.find(quote.getWindow().getDecorView(), ChartView.class);
    }

    private static MainChart chart(Activity quote) {
        return (MainChart) chartView(quote).getChart();
    }

    private static MainChart chart(ChartView view) {
        return (MainChart) view.getChart();
    }

    /** A double tap on the chart opens it full screen with its tool bar. */
    private static ChartView expandChart(Activity quote) {
        ChartView view = chartView(quote);
        // surface() comes first, then two touches at the same point make the double tap.
        surface(view);
        touch(view, 100, 80);
        touch(view, 100, 80);
        // The tool bar is visible only while the chart is expanded.
        assertEquals(View.VISIBLE, view.toolBar.getVisibility());
        return view;
    }

    private static void addStudy(Activity quote, ToolBarChart toolBar, String study) throws Exception {
        toolBar.findViewById(R.id.chart_studies).performClick();
        // If the tool bar button has already started the study screen, no popup is used; otherwise
        // View all is tapped in the popup.
        if (!(shadowOf(quote).peekNextStartedActivity() != null)) {
            tapMenu(quote, "View all");
        }
        Activity studies = Host.follow(quote, StudyActivity.class, 3000);
        leave(quote);
        pickStudy(studies, study);
        tapDialog("OK");
        back(quote, studies);
    }

    private static void pickStudy(Activity studies, String label) {
        ListView list = (ListView) studies.findViewById(R.id.list);
        // Matches the adapter items' toString rather than the views, so rows off screen can be
        // picked too; no match fails the test.
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label);
    }

    private static PreferenceActivity chartSettings(Activity quote) throws Exception {
        openMenu(quote);
        tapMenu(quote, "Preferences");
        Activity prefs = Host.follow(quote, AppPreferences.class, 3000);
        leave(quote);
        return (PreferenceActivity) prefs;
    }

    // ---- what the device does ----------------------------------------------------------------

    /** The chart view's surface comes up, which starts its draw thread. */
    private static void surface(ChartView view) {
        // Calls each callback of the shadow's fake holder, as the system does when a surface is
        // made.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    private static void touch(View view, float x, float y) {
        // Down and up 50 ms apart make a tap. The 100 ms sleep advances the clock between taps,
        // and the idle runs the handlers the tap posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        SystemClock.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame of the draw thread, which lays the chart out for touches to find their bar and price. */
    private static void frame(ChartView view) {
        // Draws once into an offscreen bitmap the size of the view.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger pressed, moved and lifted. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten move events, 20 ms apart, step evenly from start to end; from x 100 to 20, for
        // example, the third move is at 100 + (20 - 100) * 3 / 10 = 76.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The finger lifts at 250 ms, after the last move at 200 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity goes to the background under the one it started. */
    private static void leave(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, then stop: the order an activity goes through when another covers it.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
    }

    /** The finished child's result comes back and the activity returns to the foreground. */
    private static void back(Activity activity, Activity child) {
        // The child must already be finishing, so its result code and intent are set.
        assertTrue(child.isFinishing());
        // Delivers the child's result code and intent to the parent, as onActivityResult would
        // receive them.
        shadowOf(activity).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Restart, start and resume is the order back from stopped; the idle then runs work posted
        // on resume.
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the user's taps ---------------------------------------------------------------------

    /** The action bar's overflow button, the last of its items. */
    private static void openMenu(Activity activity) {
        // Found by simple class name, since that view's class is not imported here; its last child
        // is the overflow button.
        ViewGroup items = (ViewGroup) byClass(activity.getWindow().getDecorView(), "ActionItemsView");
        items.getChildAt(items.getChildCount() - 1).performClick();
    }

    private static void tapMenu(Activity activity, String label) {
        // Menu popups are found as the application's latest popup window.
        tap(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), label);
    }

    private static void tapDialog(String label) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    private static void tap(View root, String label) {
        // The matched view is often a label inside a clickable row, so the walk goes up through
        // the parents to the first one with a click listener.
        View view = Taps.find(root, label);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog is showing, so callers can poll it.
        return dialog == null || !dialog.isShowing() ? "" : Host.text(dialog.getWindow().getDecorView());
    }

    /** A row of the latest dialog's list. */
    private static void pickInDialog(String label) {
        pickRow(Taps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), label);
    }

    private static void pickRow(ListView list, String label) {
        // Only the rows on screen, the list's children, are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Taps.find(list.getChildAt(i), label) != null) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(label);
    }

    private static void clickPreference(PreferenceActivity prefs, String title) {
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are compared as strings, and the click carries the row's item id, as the
            // list's own click would.
            if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    private static View byClass(View view, String simpleName) {
        if (view.getClass().getSimpleName().equals(simpleName)) {
            return view;
        }
        // Searches depth first and returns the first match in child order, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byClass(((ViewGroup) view).getChildAt(i), simpleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
