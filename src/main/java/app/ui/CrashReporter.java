/*
 * Acts as an uncaught-exception handler in one of two modes chosen at construction, with target
 * holding the matching object for that mode. A non-zero mode formats the thread, time, exception,
 * suppressed exceptions and cause chain into one text report. It logs the report, hands it to a
 * background task, waits for that task, and then passes the crash on. Mode 0 writes a short report
 * to a file instead. Both paths end by killing the process.
 */
package app.ui;

import android.util.Log;

import app.client.net.TaskRunnable;

import com.norteno.monitor.CandidatesActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    public final int mode;
    /**
     * Holds the previous handler when mode is non-zero and a CandidatesActivity when mode is 0;
     * the casts below throw if these don't match.
     */
    public final Object target;

    public CrashReporter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Non-zero modes build a full report, hand it to a background task and then chain to the previous handler
        if (mode != 0) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("=== NorthStar Crash Report V66 ===");
            pw.println("Thread: " + t.getName());
            pw.println("Time: " + System.currentTimeMillis());
            pw.println("Exception: ".concat(e.getClass().getName()));
            pw.println("Message: " + e.getMessage());
            pw.println();
            pw.println("Stack Trace:");
            e.printStackTrace(pw);
            for (Throwable s : e.getSuppressed()) {
                pw.println("Suppressed:");
                s.printStackTrace(pw);
            }
            // Follows getCause links until null, printing each cause's class, message and stack.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                pw.println("Caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
                cause.printStackTrace(pw);
            }
            String logContent = sw.toString();
            Log.e("AlphaPulseCrash", logContent);
            Thread uploadThread = new Thread(new TaskRunnable(5, logContent));
            uploadThread.start();
            try {
                // Waits at most 6000 ms for the background task before the crash is passed on and
                // the process dies; an interrupt just ends the wait early.
                uploadThread.join(6000L);
            } catch (InterruptedException ignored) {
            }
            ((Thread.UncaughtExceptionHandler) target).uncaughtException(t, e);

            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // Mode 0 writes the crash to a file in the candidates screen's files directory
        try {
            CandidatesActivity activity = (CandidatesActivity) target;
            File dir = new File(activity.getFilesDir(), "crashlogs");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // FileWriter without append mode overwrites the file, so only the latest crash is
            // kept; any IO failure is swallowed and the process is still killed below.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_candidates.txt")));
            writer.println("Activity: ".concat(activity.getClass().getSimpleName()));
            writer.println("Thread: " + t.getName());
            writer.println("Time: " + new Date().toString());
            e.printStackTrace(writer);
            writer.close();
        } catch (Exception ignored) {
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
