/*
 * Checks the home screen's news strip: it is visible and holds two stories, newest first. Tapping
 * the first story opens its page, which must show the headline in bold and the body that news.txt
 * gives for that headline.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.proquote.R;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** J8: the home screen's global news strip, on while "show news in workspaces" is (its default). */
public class NewsStripTest extends AppTest {

    @Test
    public void homeShowsTheNewestGlobalNewsAndATapOpensTheStory() throws Exception {
        // With no target class, the activity that comes back is used as the home screen once it
        // has had 3 s to load.
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        ListView strip = home.findViewById(R.id.newsList);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // A small screen's strip holds the two newest stories the server has released.
        List<String> titles = NewsTest.titles(strip);
        assertEquals(2, titles.size());
        NewsTest.assertNewestFirst(strip);

        // Taps position 0, the newest story.
        strip.performItemClick(null, 0, 0);
        Activity story = Host.follow(home, NewsStoryActivity.class, 3000);
        // Gives the story screen time to fetch the text before the WebView's data is read.
        Host.follow(story, null, 2000);
        String page = shadowOf((WebView) story.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<b>" + titles.get(0) + "</b>") && page.contains(storyText(titles.get(0))));
    }

    /** The story's text in the stand-in's news data (id|provider|time|countries|isins|subjects|headline|body). */
    private static String storyText(String headline) throws Exception {
        // The lines are read straight from the source data, so the expected body always matches
        // what the server serves.
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/news.txt"))) {
            // split drops trailing empty fields, so a line with an empty body has fewer than 8
            // fields and is skipped. Empty inner fields are kept: "1|P|t|GB||EQ|H|B" still splits
            // into 8 fields, with the headline at index 6 and the body at 7.
            String[] fields = line.split("\\|");
            if (fields.length == 8 && fields[6].equals(headline)) {
                return fields[7];
            }
        }
        throw new AssertionError("no story " + headline);
    }
}
