/*
 * Tests the app's crash handling by letting a worker thread die of an exception. The app handler
 * must upload a report naming the thread, the message and the cause, pass the exception to the
 * handler installed before it, and mark the process killed. The candidates screen must save a
 * crash to a log file, show it once in a dialog on its next start and delete the file. restore()
 * puts back the default handler and clears the shadow's killed-process records after each test.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Process;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Captured when the test object is created, before the app installs its own handler, so
     * restore() can put the original back.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The shadow keeps killed-process records between tests, so they are cleared for the next
        // wasKilled check.
        ShadowProcess.clearKilledProcesses();
    }

    /** Lets a thread die of this exception, as the app's threads would. */
    private static void crash(RuntimeException e) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw e;
        }, "worker-crash");
        t.start();
        // The join has a limit so that a hanging handler cannot block the run; the assertions
        // after it would then fail.
        t.join(15000);
    }

    /** App's handler uploads the report to /api/app/crash-report, then hands the crash on to the previous handler. */
    @Test
    public void uncaughtExceptionIsUploadedThenPassedOn() throws Exception {
        TestBackend.start();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Installed before onCreate so the app's handler finds this recorder as the previous
        // handler and passes the crash to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        // Counts the reports already stored so the check below can demand exactly one new report.
        int known = backend.BackendServer.crashReports().size();

        // The quote and tab must survive verbatim in the report's Message line, and the cause must
        // produce a Caused by line.
        RuntimeException boom = new RuntimeException("bad \"quote\"\tand tab", new IllegalStateException("root cause"));
        crash(boom);

        assertSame(boom, passedOn.get());
        // After the upload the process is marked killed; the shadow only records this.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        List<Map<String, Object>> reports = backend.BackendServer.crashReports();
        assertEquals(known + 1, reports.size());
        String report = (String) reports.get(reports.size() - 1).get("crash");
        assertTrue(report, report.contains("Thread: worker-crash"));
        assertTrue(report, report.contains("Message: bad \"quote\"\tand tab\n"));
        assertTrue(report, report.contains("Caused by: java.lang.IllegalStateException: root cause"));
    }

    /** The candidates screen keeps a crash in a log file; its next start shows the log once and deletes it. */
    @Test
    public void candidatesShowsTheSavedCrashLogOnce() throws Exception {
        TestBackend.start();
        CandidatesActivity first = Robolectric.setupActivity(CandidatesActivity.class);
        // The file, under the files directory, where the candidates screen writes its crash log.
        File log = new File(first.getFilesDir(), "crashlogs/crash_candidates.txt");
        crash(new RuntimeException("list exploded"));
        assertTrue(log.exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A second start reads the log, shows it in a dialog titled Crash Log and deletes the
        // file.
        Robolectric.setupActivity(CandidatesActivity.class);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        ShadowAlertDialog dialog = shadowOf(shown);
        assertEquals("Crash Log", dialog.getTitle().toString());
        assertTrue(dialog.getMessage().toString().contains("java.lang.RuntimeException: list exploded"));
        assertFalse(log.exists());

        // A third start finds no log, so the number of shown dialogs must not grow.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.setupActivity(CandidatesActivity.class);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
