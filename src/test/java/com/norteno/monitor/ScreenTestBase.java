package com.norteno.monitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.ui.AppUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Base of the screen tests: opening screens (closed after each test), finding views, dialogs, toasts and started screens. */
public abstract class ScreenTestBase {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the backend replacement and the screen (string extras as key, value pairs); closed after the test. */
    static <T extends Activity> ActivityController<T> openController(Class<T> cls, String... extras) {
        TestBackend.start();
        Intent intent = new Intent(app(), cls);
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c;
    }

    static <T extends Activity> T open(Class<T> cls, String... extras) {
        return openController(cls, extras).get();
    }

    /** Pauses and destroys what open started, so no refresh timer outlives the test; the stand-in is unpaid again. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
        backend.BackendServer.paidUsers = user -> false;
    }

    /** The stock detail page, once its first load is done. */
    static StockDetailActivity detail(String code, String market) throws Exception {
        StockDetailActivity a = open(StockDetailActivity.class, "code", code, "market", market);
        assertTrue(settle(() -> !a.refreshing));
        return a;
    }

    static boolean settle(BooleanSupplier done) throws InterruptedException {
        return TestBackend.settle(done, 15);
    }

    /** The JSON the server answers at url (with the session, if any). */
    static JSONObject get(String url) throws Exception {
        return new JSONObject(AppUtils.fetchUrlOrThrow(8000, app(), url));
    }

    /** Registers a phone account on the server; returns the reply holding its token. */
    static JSONObject registerPhone(String phone) throws Exception {
        int[] status = new int[1];
        AppUtils.postAppRequest("/auth/phone/code", new JSONObject().put("phone", phone), status, null);
        return AppUtils.postAppRequest("/auth/phone/register", new JSONObject().put("phone", phone)
                .put("code", backend.BackendServer.sentCode(phone)), status, null);
    }

    /** The HTTP status of an e-mail login on the server. */
    static int loginStatus(String email, String password) throws Exception {
        int[] status = new int[1];
        AppUtils.postAppRequest("/auth/login", new JSONObject().put("email", email).put("password", password), status, null);
        return status[0];
    }

    /** The texts of the visible text views under v, in screen order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Every view of a kind under v (shown or not), in screen order. */
    static <T extends View> List<T> all(View v, Class<T> kind) {
        List<T> out = new ArrayList<>();
        if (kind.isInstance(v)) out.add(kind.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) v).getChildAt(i), kind));
        }
        return out;
    }

    /** The first text view under v (shown or not) whose text starts with prefix, or null. */
    static TextView findStarting(View v, String prefix) {
        for (TextView t : all(v, TextView.class)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    /** The first visible view whose text (or hint of an empty field) is exactly text, or null. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().trim().equals(text)) return v;
            if (t.length() == 0 && t.getHint() != null && t.getHint().toString().equals(text)) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** The first visible view of a kind under v, or null. */
    static <T extends View> T findKind(View v, Class<T> kind) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (kind.isInstance(v)) return kind.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = findKind(((ViewGroup) v).getChildAt(i), kind);
            if (f != null) return f;
        }
        return null;
    }

    static void click(Activity a, String text) {
        View v = find(a, text);
        assertNotNull("no view " + text, v);
        assertTrue(v.performClick());
    }

    /** Presses a dialog button; the dialog delivers the press through the main looper. */
    static void press(AlertDialog d, int which) {
        assertTrue(d.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps and waits until a new toast appears; returns its text. */
    static String toastAfter(Runnable tap) throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        tap.run();
        assertTrue(settle(() -> ShadowToast.shownToastCount() > before));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next screen the activity started (consumed), or null. */
    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }
}
