/*
 * Robolectric tests for the message list. One test checks the first row's time, type and content,
 * then checks that a manual refresh reloads the same number of messages and that a pause and
 * resume leave the refresh timer set. The other test pushes raw reply strings through the fetch
 * task to reach each empty-state text.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ui.FetchTask;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ScreenTestBase {
    @Test
    public void listShowsTimeTypeAndContentAndRefreshes() throws Exception {
        ActivityController<MessageActivity> c = openController(MessageActivity.class);
        MessageActivity a = c.get();
        // The first load is asynchronous, so the test waits until at least one message is held.
        assertTrue(settle(() -> !a.messages.isEmpty()));
        assertEquals(List.of("2025-06-13 16:05", "signal",
                        "Alphabet Inc. Class A (GOOGL) trades 2.3x its average volume. Volume 60,489,011 shares; the stock moved +2.7%."),
                texts(a.messageAdapter.getView(0, null, a.messageList)));
        int count = a.messages.size();
        a.messages.clear();
        a.refreshButton.performClick();
        // The button is disabled while a load runs and enabled again when it ends, so the wait
        // covers both the new list and the button.
        assertFalse(a.refreshButton.isEnabled());
        assertTrue(settle(() -> a.messages.size() == count && a.refreshButton.isEnabled()));
        c.pause().resume();
        // After pause and resume the timer field must be set again.
        assertNotNull("leaving and returning restarts the timer", a.refreshTimer);
    }

    @Test
    public void emptyFailedAndUnreadableRepliesShowTheirText() throws Exception {
        MessageActivity a = open(MessageActivity.class);
        assertTrue(settle(() -> !a.messages.isEmpty()));
        FetchTask task = new FetchTask(a, 5);
        // A valid reply with an empty list shows "No data" and empties the adapter. A null reply
        // and an error code both show the load failure, and text that is not JSON shows the parse
        // failure.
        task.onPostExecute("{\"code\":0,\"data\":{\"messages\":[]}}");
        assertEquals("No data", a.emptyView.getText().toString());
        assertEquals(0, a.messageList.getAdapter().getCount());
        task.onPostExecute(null);
        assertEquals("Load failed", a.emptyView.getText().toString());
        task.onPostExecute("{\"code\":500,\"msg\":\"down\"}");
        assertEquals("Load failed", a.emptyView.getText().toString());
        task.onPostExecute("<html>");
        assertEquals("The data could not be read", a.emptyView.getText().toString());
    }
}
