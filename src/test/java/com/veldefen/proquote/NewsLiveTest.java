/*
 * Checks that a story published while the News tab is open moves to the top of its list with no
 * user action. Before the class runs, the server data is copied and one story is appended that
 * falls due about 20 seconds later, so the first look at the feed must not show it; the test then
 * polls the tab until the story appears.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * A story that comes out while the News tab is open reaches it as a live update. The stand-in
 * serves a copy of its data with one more story, due a few seconds after the server starts.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsLiveTest {

    private static final String HEADLINE = "Breaking: index provider announces quarterly review";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path source = Paths.get("stubs/server/data");
        // A temporary copy leaves stubs/server/data as it is, so other test classes never see the
        // extra story.
        Path data = Files.createTempDirectory("standin-news");
        try (Stream<Path> files = Files.list(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(file.getFileName()));
            }
        }
        // The data's as-of day is moved to today, so the story is written on that day.
        LocalDate asOf = null;
        // The last line starting with asof| wins, and settings.txt must hold one, since a null
        // asOf makes the day count below throw.
        for (String line : Files.readAllLines(source.resolve("settings.txt"))) {
            asOf = line.startsWith("asof|") ? LocalDate.parse(line.substring(5)) : asOf;
        }
        // The due time keeps today's clock time plus 20 seconds but is moved back by the days
        // between the as-of day and today. For example, with the as-of day two days back and the
        // time now 10:00:00 UTC, the story is stamped 10:00:20 on the as-of day.
        LocalDateTime due = LocalDateTime.now(ZoneOffset.UTC).plusSeconds(20)
                .minusDays(ChronoUnit.DAYS.between(asOf, LocalDate.now(ZoneOffset.UTC)));
        // The line follows the eight-field layout
        // id|provider|time|countries|isins|subjects|headline|body, with an empty isins field.
        Files.write(data.resolve("news.txt"), ("1099|MKTW|" + due.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                + "|GB||EQ|" + HEADLINE + "|The review takes effect after the close on Friday.\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        server = StandInServer.start(8089, data, Paths.get("src/main/assets"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aStoryThatComesOutJoinsTheOpenFeed() throws Exception {
        Activity news = NewsTest.tab(AppTest.home(), "News");
        ListView list = NewsTest.newsList(news);
        assertFalse(NewsTest.titles(list).contains(HEADLINE));
        // The loop runs for up to 30 seconds of wall-clock time, which covers the 20-second delay,
        // and it stops as soon as the headline shows.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !NewsTest.titles(list).contains(HEADLINE)) {
            Host.follow(news, null, 500);
        }
        // As the newest story, it must land at position 0 rather than be appended.
        assertTrue(NewsTest.titles(list).toString(), NewsTest.titles(list).indexOf(HEADLINE) == 0);
        NewsTest.assertNewestFirst(list);
    }
}
