package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.proquote.R;
import com.veldefen.ui.AppAbout;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.Calendar;

import org.junit.Test;

/** About, opened from the header of a home tab. */
public class AboutTest extends AppTest {

    @Test
    public void headerOpensAboutWithVersionCopyrightAndSupportAddress() throws Exception {
        EditableTabActivity home = home();
        Activity calendar = Taps.tab(home, "Calendar");
        // The About entry is tapped on the Calendar tab's screen, and the About activity is then
        // followed from home.
        Taps.text(calendar.getWindow().getDecorView(), "About");
        Activity about = Host.follow(home, AppAbout.class, 3000);

        TextView text = (TextView) about.findViewById(R.id.about_text);
        String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith("Market data\n"));
        assertTrue(shown, shown.contains("2.1.1"));
        assertTrue(shown, shown.contains("2011 - " + Calendar.getInstance().get(Calendar.YEAR) + " sungard"));
        // The first link in the text must be a mailto link to the support address.
        assertEquals("mailto:support@vendor.example", text.getUrls()[0].getURL());
    }
}
