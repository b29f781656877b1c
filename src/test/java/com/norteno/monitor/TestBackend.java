package com.norteno.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.ui.AppUtils;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/** Test helpers: the backend replacement in-process, a signed-in user, waiting for background work. */
public final class TestBackend {
    private static final AtomicInteger users = new AtomicInteger();

    private TestBackend() {
    }

    public static void start() {
        backend.BackendServer.start();
    }

    /** Registers a new e-mail account on the server and keeps its session as the app does; returns the e-mail. */
    public static String signIn(Context ctx) throws Exception {
        start();
        String email = "user" + System.nanoTime() + "-" + users.incrementAndGet() + "@mail.example";
        int[] status = new int[1];
        JSONObject sent = AppUtils.postAppRequest("/auth/send_code", new JSONObject().put("email", email), status, null);
        JSONObject reg = AppUtils.postAppRequest("/auth/register", new JSONObject().put("email", email)
                .put("code", sent.getString("dev_code")).put("password", "secret123"), status, null);
        if (status[0] != 201) throw new IllegalStateException("register failed: " + reg);
        AppUtils.saveAuth(ctx, reg.getString("token"), email);
        return email;
    }

    /** Runs the main looper (clock moving) until the condition holds or the seconds pass; returns the condition. */
    public static boolean settle(BooleanSupplier done, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
