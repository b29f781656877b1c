/*
 * Robolectric tests for the news feed and news detail screens. The feed test matches card titles
 * with the feed reply, toggles a card's summary between four lines and no limit, and checks that a
 * manual refresh and the 60-second timer each rebuild the cards. The main looper is advanced by
 * hand for the timer. The detail test passes the item as intent extras and follows the read-more
 * link.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends ScreenTestBase {
    /** The card titles (a card: time, title, summary, bottom row), after the info line. */
    static List<String> titles(NewsActivity a) {
        // Counting starts at 1 to skip the info line, and every later child must be a card with at
        // least two texts.
        List<String> out = new ArrayList<>();
        for (int i = 1; i < a.container.getChildCount(); i++) out.add(texts(a.container.getChildAt(i)).get(1));
        return out;
    }

    @Test
    public void cardsExpandCollapseAndRefresh() throws Exception {
        NewsActivity a = open(NewsActivity.class);
        JSONArray feed = get("https://app.market.example/api/app/news").getJSONObject("data").getJSONArray("fastNewsList");
        assertTrue(settle(() -> a.container.getChildCount() > 1));
        List<String> shown = titles(a);
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < feed.length(); i++) sent.add(feed.getJSONObject(i).getString("title"));
        // Equal counts plus containsAll show that each title appears once, provided the sent
        // titles are distinct.
        assertEquals("every item once", sent.size(), shown.size());
        assertTrue(shown.containsAll(sent));

        LinearLayout card = (LinearLayout) a.container.getChildAt(1);
        // Child 2 of a card is its summary.
        TextView summary = (TextView) card.getChildAt(2);
        card.performClick();
        // Expanding removes the line limit and changes the toggle text; collapsing restores four
        // lines.
        assertEquals(Integer.MAX_VALUE, summary.getMaxLines());
        assertTrue(texts(card).contains("Collapse «"));
        card.performClick();
        assertEquals(4, summary.getMaxLines());
        assertTrue(texts(card).contains("Tap to expand »"));

        a.refreshButton.performClick();
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        // A refresh empties the list and shows the spinner before any reply arrives.
        assertEquals(0, a.container.getChildCount());
        assertTrue(settle(() -> a.container.getChildCount() > 1));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        // The current card is kept so the timed reload can be detected by identity, since the same
        // titles come back.
        View before = a.container.getChildAt(1);
        // Advancing the main looper by 60 seconds runs the scheduled reload without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue("reloaded after 60 s", settle(() -> a.container.getChildAt(1) != before && a.container.getChildCount() > 1));
    }

    @Test
    public void detailShowsTheItemAndReadMoreOpensTheLink() throws Exception {
        NewsDetailActivity a = open(NewsDetailActivity.class, "title", "XOM sets a 52-week high", "time", "2025-06-12 16:05:00",
                "summary", "Highest level in the past year.", "url", "https://app.example/news/2025-06-12-XOM-high");
        List<String> shown = texts(a.getWindow().getDecorView());
        // The shown time keeps month, day, hour and minute and drops the year and seconds.
        assertTrue(shown.containsAll(List.of("XOM sets a 52-week high", "06-12 16:05", "Highest level in the past year.")));
        find(a.getWindow().getDecorView(), "Read Full Article →").performClick();
        Intent link = started(a);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://app.example/news/2025-06-12-XOM-high"), link.getData());

        // With only a title, no link button is built and a placeholder replaces the summary.
        NewsDetailActivity bare = open(NewsDetailActivity.class, "title", "No link");
        assertNull(find(bare.getWindow().getDecorView(), "Read Full Article →"));
        assertTrue(texts(bare.getWindow().getDecorView()).contains("No summary available."));
    }
}
