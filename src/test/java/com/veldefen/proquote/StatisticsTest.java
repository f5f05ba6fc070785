package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The usage statistics the app sends the server: the screens the user opened, by day, once the day
 * is over. It reads what arrived from the stand-in server.
 */
public class StatisticsTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aFinishedDaysScreensReachTheServerWhenTheUserLeaves() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // the day's use, late in the evening a long way west
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            EditableTabActivity home = AppTest.home();
            Taps.tab(home, "News");
            Taps.tab(home, "Settings");
            // a while on the screen, as the device's clock runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // the next day, a long way east, the user leaves the app
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            Instrumentation device = InstrumentationRegistry.getInstrumentation();
            device.callActivityOnUserLeaving(home);
            device.callActivityOnPause(home);
            device.callActivityOnStop(home);
            // and stays away
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            long end = System.currentTimeMillis() + 5000;
            while (server.statistics().isEmpty() && System.currentTimeMillis() < end) {
                Host.follow(home, null, 200);
            }
            assertEquals(1, server.statistics().size());
            // the day's users: the device before the login, then the account
            List<Object> screens = new ArrayList<>();
            for (Object user : (List<Object>) ((Map<String, Object>) server.statistics().get(0)).get(day)) {
                for (Object stat : (List<Object>) ((Map<String, Object>) user).get("stat")) {
                    if ("demo/trader".equals(((Map<String, Object>) user).get("user"))) {
                        screens.add(((Map<String, Object>) stat).get("statistic_id"));
                    }
                }
            }
            // 3 the news list, 4 the preferences
            assertTrue(screens.toString(), screens.contains(3L) && screens.contains(4L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
