/*
 * Exercises the search screen through each way of submitting a query: the search button, the
 * keyboard search action, a voice result and an example button. Each time it waits until the
 * results header shows the expected count line. A result row opens stock detail when tapped and a
 * debate screen from its AI Debate label, and both carry the row's code. A blank query must start
 * nothing and must leave the earlier results in place.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ScreenTestBase {
    /**
     * Waits until the header is visible with exactly this text, so a stale header from an earlier
     * query does not satisfy the wait.
     */
    static boolean found(SearchActivity a, String header) throws InterruptedException {
        return settle(() -> a.resultsHeader.getVisibility() == View.VISIBLE && a.resultsHeader.getText().toString().equals(header));
    }

    @Test
    public void typedQueryKeyboardAndVoiceSearch() throws Exception {
        SearchActivity a = open(SearchActivity.class);
        a.searchInput.setText("oversold stocks");
        a.findViewById(a.idOf("btnSearch")).performClick();
        assertTrue(found(a, "1 stock(s) found for \"oversold stocks\""));
        List<String> row = texts(a.adapter.getView(0, null, a.resultsList));
        assertEquals("Apple Inc. (AAPL)", row.get(0));

        // The expected header text carries no surrounding spaces, so the query must be trimmed
        // before it is shown.
        a.searchInput.setText("  tech momentum ");
        a.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(settle(() -> a.resultsHeader.getText().toString().endsWith(" stock(s) found for \"tech momentum\"")));
        // The count in the header must equal the size of the results list, whatever number the
        // backend returned.
        assertEquals(a.results.size() + " stock(s) found for \"tech momentum\"", a.resultsHeader.getText().toString());

        a.findViewById(a.idOf("btnVoice")).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // The voice request uses a fixed request code. The result comes back with two matches, and
        // only the first one becomes the query.
        assertEquals(9999, voice.requestCode);
        ArrayList<String> matches = new ArrayList<>(List.of("energy", "entry"));
        shadowOf(a).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches));
        assertEquals("energy", a.searchInput.getText().toString());
        assertTrue(found(a, "1 stock(s) found for \"energy\""));
    }

    @Test
    public void exampleRowOpensDetailDebateOpensDebateAndBlankIsNotSent() throws Exception {
        SearchActivity a = open(SearchActivity.class);
        a.findViewById(a.idOf("btnEx3")).performClick();
        assertTrue(found(a, "1 stock(s) found for \"oversold stocks with RSI below 30 and positive earnings\""));
        View row = a.adapter.getView(0, null, a.resultsList);
        row.performClick();
        Intent detail = started(a);
        assertEquals(StockDetailActivity.class.getName(), screen(detail));
        assertEquals("AAPL", detail.getStringExtra("code"));
        find(row, "AI Debate").performClick();
        Intent debate = started(a);
        assertEquals(DebateActivity.class.getName(), screen(debate));
        assertEquals("AAPL", debate.getStringExtra("code"));

        // For a whitespace-only query, the progress bar stays hidden, the single earlier result
        // remains and no screen is started.
        a.searchInput.setText("   ");
        a.findViewById(a.idOf("btnSearch")).performClick();
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(1, a.results.size());
        assertNull(started(a));
    }
}
