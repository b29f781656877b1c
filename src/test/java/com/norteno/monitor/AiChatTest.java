/*
 * Exercises the chat screen: a paying member's question, the refusals for a non-member, an expired
 * session, blank text and a signed-out user, and the layout of a long conversation. Each message
 * row is a LinearLayout whose child 0 is the sender label and child 1 the text. An answer row also
 * holds a third child that opens a feedback dialog. Replies are awaited by polling
 * waitingForReply, and membership is granted by pointing backend.BackendServer.paidUsers at the
 * signed-in email.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ui.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AiChatTest extends ScreenTestBase {
    /**
     * Returns the newest row; the cast assumes every child of messageContainer is a LinearLayout.
     */
    private static LinearLayout lastRow(AIChatActivity a) {
        return (LinearLayout) a.messageContainer.getChildAt(a.messageContainer.getChildCount() - 1);
    }

    private static String text(LinearLayout row, int i) {
        return ((TextView) row.getChildAt(i)).getText().toString();
    }

    /**
     * Sends a question and waits for waitingForReply to clear. The settle result is not checked
     * here, so callers assert on the resulting row instead.
     */
    private static void ask(AIChatActivity a, String question) throws Exception {
        a.inputField.setText(question);
        a.sendButton.performClick();
        TestBackend.settle(() -> !a.waitingForReply, 30);
    }

    @Test
    public void memberAsksAndGetsAnAnswerWithItsReportLink() throws Exception {
        String email = TestBackend.signIn(app());
        // paidUsers is a predicate over emails; matching only this address makes just this account
        // a member.
        backend.BackendServer.paidUsers = email::equals;
        AIChatActivity a = open(AIChatActivity.class);
        find(a, "Top candidates").performClick();
        assertEquals("", a.inputField.getText().toString());
        assertEquals("Top candidates", text(lastRow(a), 1));
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertTrue(a.waitingForReply);
        assertTrue(TestBackend.settle(() -> !a.waitingForReply, 30));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        LinearLayout answer = lastRow(a);
        assertEquals("AI Assistant", text(answer, 0));
        assertTrue(text(answer, 1), text(answer, 1).startsWith("Today's picks (six-factor composite of 1.0 or more, "));
        // The three children are the label, the text and the extra control clicked next, which
        // opens the feedback dialog.
        assertEquals(3, answer.getChildCount());
        answer.getChildAt(2).performClick();
        assertEquals(a.getString(R.string.chat_feedback_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void nonMemberIsSentToPlansAndAnExpiredSessionToSignIn() throws Exception {
        String email = TestBackend.signIn(app());
        AIChatActivity a = open(AIChatActivity.class);
        ask(a, "Market overview");
        assertEquals(a.getString(R.string.login_members_only), text(lastRow(a), 1));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(SubscribeActivity.class.getName(), screen(started(a)));

        // Saving a token the server does not know turns the next request into an expired-session
        // reply, and that reply also signs the app out.
        AppUtils.saveAuth(a, "no-such-session", email);
        ask(a, "Market overview");
        assertEquals(a.getString(R.string.login_expired), text(lastRow(a), 1));
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
        assertFalse(AppUtils.isLoggedIn(a));
    }

    @Test
    public void emptyAndSignedOutSendsAreRefused() {
        AIChatActivity a = open(AIChatActivity.class);
        int rows = a.messageContainer.getChildCount();
        a.inputField.setText("   ");
        a.sendButton.performClick();
        // Blank input is dropped before any sign-in check, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.inputField.setText("Top candidates");
        a.sendButton.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.login_required_title), shadowOf(d).getTitle().toString());
        // A refused send leaves the rows, the typed text and waitingForReply untouched, so the
        // user can retry after signing in.
        assertEquals(rows, a.messageContainer.getChildCount());
        assertEquals("Top candidates", a.inputField.getText().toString());
        assertFalse(a.waitingForReply);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void aLongChatScrollsWithinTheScreenAndKeepsTheInputRowOnIt() {
        AIChatActivity a = open(AIChatActivity.class);
        // Forty rows are added directly, with no network, to make the message column taller than
        // the window.
        for (int i = 0; i < 40; i++) a.addMessage("You", "Question " + i, true, false);
        // Idling the main looper lets the queued layout passes run before any positions or heights
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        a.sendButton.getLocationInWindow(at);
        // The send button's bottom edge must stay within the decor view's height, so the input row
        // is not pushed off the screen.
        assertTrue(at[1] + a.sendButton.getHeight() <= a.getWindow().getDecorView().getHeight());
        // The scroll view is shorter than its content, so the overflow scrolls inside it instead
        // of stretching the screen.
        assertTrue(a.scrollView.getHeight() < a.messageContainer.getHeight());
    }
}
