/*
 * Robolectric tests for setting a price alert from stock detail. A signed-in user's alert is
 * checked in the backend's alert list with its user, code, price and direction. Notification
 * permission is then requested directly, or after an explanation dialog once the platform says a
 * rationale should be shown. Other tests cover empty, zero and refused prices, and the sign-in
 * prompt for a signed-out user.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PriceAlertTest extends ScreenTestBase {
    /**
     * Both the rationale setting and the requested-permission check use this one string.
     */
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    /** Opens the alert dialog, fills price and direction (0 above, 1 below) and presses Set Alert. */
    static void setAlert(StockDetailActivity a, String price, int direction) {
        click(a, "Set Price Alert");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        findKind(d.getWindow().getDecorView(), EditText.class).setText(price);
        findKind(d.getWindow().getDecorView(), Spinner.class).setSelection(direction);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Polls until the latest toast has exactly this text.
     */
    static boolean toast(String text) throws InterruptedException {
        return settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signedInUserSetsAnAlertAndIsAskedToAllowNotifications() throws Exception {
        String user = TestBackend.signIn(app());
        StockDetailActivity a = detail("MSFT", "us");
        // The backend's alert list may already hold alerts from earlier tests, so only the growth
        // is checked.
        int before = backend.BackendServer.alerts().size();
        setAlert(a, "512.5", 1);
        assertTrue(toast("Price alert set for MSFT"));
        List<Map<String, Object>> alerts = backend.BackendServer.alerts();
        assertEquals(before + 1, alerts.size());
        Map<String, Object> alert = alerts.get(alerts.size() - 1);
        // Direction 1 is stored as "below", and the typed price is stored as a number.
        assertEquals(List.of(user, "MSFT", 512.5, "below"),
                List.of(alert.get("user"), alert.get("code"), ((Number) alert.get("price")).doubleValue(), alert.get("direction")));
        // Setting the alert leads to a permission request with code 1001.
        assertEquals(1001, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        setAlert(a, "600", 0);
        // The explanation dialog is recognized by a title read from a string resource.
        assertTrue(settle(() -> a.getString(2131362032).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        // The earlier snapshot list is still one alert short, so index alerts.size() is the alert
        // just added; direction 0 is stored as "above".
        assertEquals("above", backend.BackendServer.alerts().get(alerts.size()).get("direction"));
        // Confirming the explanation dialog requests the notification permission.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(NOTIFY, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void emptyOrZeroPriceIsRefusedAndAFailedRequestSaysSo() throws Exception {
        TestBackend.signIn(app());
        StockDetailActivity a = detail("ZZZZ", "us");
        int before = backend.BackendServer.alerts().size();
        setAlert(a, "", 0);
        assertTrue(toast("Please enter a price"));
        // The toast is reset so the second wait cannot pass on the first toast.
        ShadowToast.reset();
        setAlert(a, "0", 0);
        assertTrue(toast("Please enter a price"));
        setAlert(a, "10", 0);
        // A valid price for a symbol the backend refuses shows a failure toast, and the alert list
        // does not grow.
        assertTrue(toast("Failed to set alert"));
        assertEquals(before, backend.BackendServer.alerts().size());
    }

    @Test
    public void signedOutUserIsAskedToSignIn() throws Exception {
        StockDetailActivity a = detail("AAPL", "us");
        click(a, "Set Price Alert");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign In Required", String.valueOf(shadowOf(d).getTitle()));
        // Signed out, the dialog asks the user to sign in and has no price field, and its positive
        // button opens the auth screen.
        assertNull(findKind(d.getWindow().getDecorView(), EditText.class));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
    }
}
