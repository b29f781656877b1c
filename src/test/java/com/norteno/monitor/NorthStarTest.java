package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NorthStarTest {
    @After
    public void unpaid() {
        backend.BackendServer.paidUsers = u -> false;
    }

    private static TextView find(android.view.View root, String prefix) {
        return DebateTest.find(root, prefix);
    }

    private static void view(NorthStarAIActivity a, String ticker) {
        a.tickerInput.setText(ticker);
        find(a.getWindow().getDecorView(), "View").performClick();
    }

    @Test
    public void typedTickerShowsTheCompositeCardAndTheFourSkills() throws Exception {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        NorthStarAIActivity a = Robolectric.setupActivity(NorthStarAIActivity.class);
        assertNotNull(find(a.resultContainer, "Enter a US ticker"));
        view(a, " msft ");
        assertEquals("MSFT", a.currentSymbol);
        assertNotNull(find(a.resultContainer, "NorthStar AI · MSFT"));
        assertTrue(TestBackend.settle(() -> find(a.resultContainer, "Composite rank") != null
                && find(a.resultContainer, "Four skills · as of ") != null, 30));
        assertTrue(find(a.resultContainer, "F9 rank") != null && find(a.resultContainer, "Direction") != null);
        assertTrue(find(a.resultContainer, "Free: 4 of 5 stocks left today.") != null);
        assertTrue(find(a.resultContainer, "Structure-state count") != null);
    }

    @Test
    public void pastTheFreeLimitPlansAreOfferedAndOutsideThePoolIsSaid() throws Exception {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        NorthStarAIActivity a = Robolectric.setupActivity(NorthStarAIActivity.class);
        for (String s : new String[]{"AAPL", "MSFT", "NVDA", "GOOGL", "AMZN", "AAPL"}) {
            view(a, s);
            assertTrue(s, TestBackend.settle(() -> find(a.resultContainer, "Four skills · as of ") != null, 30));
        }
        view(a, "TSLA");
        assertTrue(TestBackend.settle(() -> find(a.resultContainer, "Free daily limit reached") != null, 30));
        find(a.resultContainer, "View plans").performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        view(a, "SPY");
        assertTrue(TestBackend.settle(() -> find(a.resultContainer, "No structure data for SPY") != null, 30));
        assertNull(find(a.resultContainer, "Retry"));
        assertTrue(TestBackend.settle(() -> find(a.resultContainer, "This stock is outside today's F9") != null, 30));
    }

    @Test
    public void signedOutShownSymbolSurvivesRecreationAndButtonsOpenChatAndDebate() throws Exception {
        TestBackend.start();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NorthStarAIActivity.class).putExtra("code", "nvda");
        ActivityController<NorthStarAIActivity> c = Robolectric.buildActivity(NorthStarAIActivity.class, i).setup();
        assertEquals("NVDA", c.get().currentSymbol);
        view(c.get(), "");
        assertNotNull(find(c.get().resultContainer, "Please enter a valid US ticker"));
        c.recreate();
        NorthStarAIActivity a = c.get();
        assertEquals("NVDA", a.currentSymbol);
        assertNotNull(find(a.resultContainer, "NorthStar AI · NVDA"));
        assertTrue(TestBackend.settle(() -> find(a.resultContainer, "Four skills · as of ") != null, 30));
        Bundle saved = new Bundle();
        a.onSaveInstanceState(saved);
        assertEquals("NVDA", saved.getString("symbol"));

        find(a.getWindow().getDecorView(), "Multi-perspective").performClick();
        Intent debate = shadowOf(a).getNextStartedActivity();
        assertEquals(DebateActivity.class.getName(), debate.getComponent().getClassName());
        assertEquals("NVDA", debate.getStringExtra("code"));
        find(a.getWindow().getDecorView(), "Assistant").performClick();
        assertEquals(AIChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stockDetailCardOpensNorthStar() throws Exception {
        String email = TestBackend.signIn(RuntimeEnvironment.getApplication());
        backend.BackendServer.paidUsers = email::equals;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class)
                .putExtra("code", "AAPL").putExtra("name", "Apple Inc.").putExtra("market", "us");
        StockDetailActivity d = Robolectric.buildActivity(StockDetailActivity.class, i).setup().get();
        assertTrue(TestBackend.settle(() -> find(d.getWindow().getDecorView(), "Open in NorthStar AI") != null, 30));
        find(d.getWindow().getDecorView(), "Open in NorthStar AI").performClick();
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(NorthStarAIActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AAPL", next.getStringExtra("code"));
    }
}
