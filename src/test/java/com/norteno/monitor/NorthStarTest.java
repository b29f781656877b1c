/*
 * Robolectric tests for the ticker lookup screen, run against the in-process test backend. Each
 * lookup types into the ticker field and clicks View, and the later result texts are awaited with
 * TestBackend.settle, which is given a limit of 30. Texts are found by prefix because they carry
 * dates and counts. Sign-in and the free daily lookup count are kept by the backend, so the quota
 * tests sign in first. Other tests cover recreation while signed out, the chat and debate buttons,
 * and the entry from stock detail.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NorthStarTest extends ScreenTestBase {
    /**
     * Types the ticker and presses View, the same path a user's lookup takes.
     */
    private static void view(NorthStarAIActivity a, String ticker) {
        a.tickerInput.setText(ticker);
        find(a, "View").performClick();
    }

    @Test
    public void typedTickerShowsTheCompositeCardAndTheFourSkills() throws Exception {
        TestBackend.signIn(app());
        NorthStarAIActivity a = open(NorthStarAIActivity.class);
        assertNotNull(findStarting(a.resultContainer, "Enter a US ticker"));
        // Spaces and lower case are typed on purpose: the screen trims and upper-cases the input
        // before using it.
        view(a, " msft ");
        assertEquals("MSFT", a.currentSymbol);
        // The header appears at once, but the rank and skills texts come from a later reply, so
        // the test waits for them.
        assertNotNull(findStarting(a.resultContainer, "NorthStar AI · MSFT"));
        assertTrue(TestBackend.settle(() -> findStarting(a.resultContainer, "Composite rank") != null
                && findStarting(a.resultContainer, "Four skills · as of ") != null, 30));
        assertTrue(findStarting(a.resultContainer, "F9 rank") != null && findStarting(a.resultContainer, "Direction") != null);
        // After one lookup, four of the five free lookups remain.
        assertTrue(findStarting(a.resultContainer, "Free: 4 of 5 stocks left today.") != null);
        assertTrue(findStarting(a.resultContainer, "Structure-state count") != null);
    }

    @Test
    public void pastTheFreeLimitPlansAreOfferedAndOutsideThePoolIsSaid() throws Exception {
        TestBackend.signIn(app());
        NorthStarAIActivity a = open(NorthStarAIActivity.class);
        // Five distinct tickers use up the free count. The repeated first ticker still loads, and
        // the next new ticker then reaches the limit.
        for (String s : new String[]{"AAPL", "MSFT", "NVDA", "GOOGL", "AMZN", "AAPL"}) {
            view(a, s);
            assertTrue(s, TestBackend.settle(() -> findStarting(a.resultContainer, "Four skills · as of ") != null, 30));
        }
        view(a, "TSLA");
        assertTrue(TestBackend.settle(() -> findStarting(a.resultContainer, "Free daily limit reached") != null, 30));
        findStarting(a.resultContainer, "View plans").performClick();
        assertEquals(SubscribeActivity.class.getName(), screen(started(a)));

        // A symbol outside the pool first shows a no-data message without a Retry button, then a
        // line saying it is outside the pool.
        view(a, "SPY");
        assertTrue(TestBackend.settle(() -> findStarting(a.resultContainer, "No structure data for SPY") != null, 30));
        assertNull(findStarting(a.resultContainer, "Retry"));
        assertTrue(TestBackend.settle(() -> findStarting(a.resultContainer, "This stock is outside today's F9") != null, 30));
    }

    @Test
    public void signedOutShownSymbolSurvivesRecreationAndButtonsOpenChatAndDebate() throws Exception {
        // Signed out, the code extra is upper-cased into the current symbol.
        ActivityController<NorthStarAIActivity> c = openController(NorthStarAIActivity.class, "code", "nvda");
        assertEquals("NVDA", c.get().currentSymbol);
        // An empty ticker is refused with a message but leaves the current symbol set, and that
        // symbol is still set after recreation.
        view(c.get(), "");
        assertNotNull(findStarting(c.get().resultContainer, "Please enter a valid US ticker"));
        c.recreate();
        NorthStarAIActivity a = c.get();
        assertEquals("NVDA", a.currentSymbol);
        assertNotNull(findStarting(a.resultContainer, "NorthStar AI · NVDA"));
        assertTrue(TestBackend.settle(() -> findStarting(a.resultContainer, "Four skills · as of ") != null, 30));

        find(a, "Multi-perspective").performClick();
        Intent debate = started(a);
        assertEquals(DebateActivity.class.getName(), screen(debate));
        assertEquals("NVDA", debate.getStringExtra("code"));
        find(a, "Assistant").performClick();
        assertEquals(AIChatActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void stockDetailCardOpensNorthStar() throws Exception {
        String email = TestBackend.signIn(app());
        // The backend counts only this email as paid, which lets stock detail show its link card.
        backend.BackendServer.paidUsers = email::equals;
        StockDetailActivity d = open(StockDetailActivity.class, "code", "AAPL", "name", "Apple Inc.", "market", "us");
        assertTrue(TestBackend.settle(() -> find(d, "Open in NorthStar AI") != null, 30));
        find(d, "Open in NorthStar AI").performClick();
        Intent next = started(d);
        assertEquals(NorthStarAIActivity.class.getName(), screen(next));
        assertEquals("AAPL", next.getStringExtra("code"));
    }
}
