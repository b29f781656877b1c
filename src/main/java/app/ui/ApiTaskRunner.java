/*
 * Dispatches several unrelated jobs through one class, chosen by the method called and by the
 * fixed kind. a() does database upkeep on the payload store for kinds 6 to 8, and for any other
 * kind it reschedules stored events. execute() adds a hidden score-history section to a stock
 * detail screen. send() posts a gzip-compressed JSON batch over HTTP and turns the outcome into a
 * status, redirect or wait-time result. getSearchArgs() maps a list row to search arguments. Every
 * method casts payload to the type it expects, so a mismatched pairing throws ClassCastException.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.EtfActivity;
import com.norteno.monitor.ScreenerActivity;
import com.norteno.monitor.StockDetailActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Callback object whose behaviour is selected by {@code kind}; {@code payload} holds the object it works on.
 */
public final class ApiTaskRunner implements TaskRunner, x.b {
    /**
     * Only a() and getSearchArgs() branch on this value; execute() and send() ignore it.
     */
    public final int kind;
    /**
     * This is cast to a different type in each branch, so it must match the kind and the method
     * being called.
     */
    public final Object payload;

    public ApiTaskRunner(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object a() {
        Object payload = this.payload;
        // Only 6, 7 and 8 are matched here; every other kind, including the 1 and 2 used by
        // getSearchArgs, falls to the default branch and casts payload to v.m_2.
        switch (kind) {
            case 6: {
                // Loads the dropped-event counters
                w.j store = (w.j) payload;
                // The builder and the empty map are handed to the row callback below, which fills
                // them while w.j.h walks the cursor.
                s.a builder = new s.a();
                builder.a = null;
                builder.b = new ArrayList<>();
                builder.c = null;
                builder.d = "";
                HashMap map = new HashMap<>();
                SQLiteDatabase database = store.a();
                // The read is marked successful only after the cursor is handled; endTransaction
                // in the finally block closes the transaction on success and on failure.
                database.beginTransaction();
                s.b metrics;
                try {
                    String query = "SELECT log_source, reason, events_dropped_count FROM log_event_dropped";
                    Cursor cursor = database.rawQuery(query, new String[0]);
                    metrics = (s.b) w.j.h(cursor, new w.g(store, map, builder, 1));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return metrics;
            }
            case 7: {
                // Deletes events older than the retention period
                w.j store = (w.j) payload;
                // The cutoff is the store clock minus store.d.d; with a clock of 10,000 and d of
                // 3,000, rows with timestamp_ms below 7,000 are counted and then deleted.
                long expirationTime = store.b.b() - store.d.d;
                SQLiteDatabase database = store.a();
                database.beginTransaction();
                try {
                    String[] args = new String[]{String.valueOf(expirationTime)};
                    // Counting comes before the delete, so each transport's expired rows can still
                    // be recorded as dropped with reason MESSAGE_TOO_OLD.
                    String query = "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name";
                    Cursor cursor = database.rawQuery(query, args);
                    try {
                        while (cursor.moveToNext()) {
                            int count = cursor.getInt(0);
                            String transportName = cursor.getString(1);
                            store.e(count, s.d_2.MESSAGE_TOO_OLD, transportName);
                        }
                    } finally {
                        // The cursor is closed before the delete runs, even if recording a count
                        // throws.
                        cursor.close();
                    }
                    // It reuses the same args, so the delete uses exactly the cutoff that was
                    // counted; the row count is returned boxed as the result.
                    int deleted = database.delete("events", "timestamp_ms < ?", args);
                    database.setTransactionSuccessful();
                    // Returning inside try still runs the finally block, which commits because the
                    // transaction was already marked successful.
                    return deleted;
                } finally {
                    database.endTransaction();
                }
            }
            case 8: {
                // Clears the dropped-event counters and stores the upload time
                w.j store = (w.j) ((v.l_2) payload).i;
                SQLiteDatabase db = store.a();
                db.beginTransaction();
                try {
                    // Clearing the counters and stamping the upload time share one transaction, so
                    // either both commit or neither does.
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The current clock value is joined into the SQL as a numeric literal rather
                    // than bound as an argument.
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.b.b()).execute();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }
            default: {
                // Reschedules every persisted event
                v.m_2 initializer = (v.m_2) payload;
                // Each event returned by store method c with the w.e_2 callback is passed to
                // initializer.c.a with 1 and false.
                for (p.j persistedEvent : (Iterable<p.j>) ((w.j) initializer.b).c(new w.e_2())) {
                    initializer.c.a(persistedEvent, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public void execute() {
        // The section is created hidden and added to the layout before BackgroundLoader starts.
        // The task runs on the thread pool executor, so it does not wait behind other AsyncTasks
        // on the default serial executor.
        StockDetailActivity host = (StockDetailActivity) this.payload;
        LinearLayout section = AppUtils.createSectionLayout(host, "score_history");
        section.setVisibility(View.GONE);
        host.contentLayout.addView(section);
        new BackgroundLoader(host, section).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The request carries its URL in c, an optional API key in b and the batch in d. Connect and
     * encoding failures return 500 or 400 instead of throwing, while failures after the body is
     * written, such as reading the status, still throw IOException.
     */
    public n.b send(D.b request) throws IOException {
        n.c_2 self = (n.c_2) this.payload;
        String tag = I.a.i("CctTransportBackend");
        URL url = (URL) request.c;
        // Level 4 is Log.INFO.
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds; the read timeout comes from the backend
        // field g_2.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(self.g_2);
        conn.setDoOutput(true);
        // Redirects are not followed automatically; 301, 302 and 307 are returned to the caller
        // with the Location URL instead.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        conn.setRequestProperty("Content-Encoding", "gzip");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.b;
        // The key header is sent only when a key is present.
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Try-with-resources closes the gzip stream first, which writes the gzip trailer, and then
        // the connection stream, so the body is complete before the status is read.
        try (OutputStream outputStream = conn.getOutputStream();
             OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
            C.e_2 encoder = self.a_2;
            o.i_2 batch = (o.i_2) request.d;
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
            S.d_2 config = (S.d_2) encoder.a;
            S.e_2 writer = new S.e_2(bufferedWriter, config.a, config.b, config.c, config.d);
            writer.e(batch);
            writer.g();
            // Flushing the buffered writer pushes its pending characters into the gzip stream
            // before the streams close.
            writer.b.flush();
        } catch (ConnectException | UnknownHostException e) {
            I.a.g("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new n.b(500, null, 0L);
        } catch (Q.b | IOException e) {
            I.a.g("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new n.b(400, null, 0L);
        }
        int responseCode = conn.getResponseCode();
        String statusTag = I.a.i("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        I.a.e("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"));
        I.a.e("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"));
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = conn.getHeaderField("Location");
            return new n.b(responseCode, new URL(location), 0L);
        }
        // Any status other than 200 or the three redirects returns that code with no redirect and
        // a wait of 0.
        if (responseCode != 200) {
            return new n.b(responseCode, null, 0L);
        }
        try (InputStream inputStream = conn.getInputStream();
             InputStream inputStream2 = "gzip".equals(conn.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
            // The parsed response's field a is returned as the next-request wait in milliseconds.
            long nextRequestWaitMillis = o.n_2.a(new BufferedReader(new InputStreamReader(inputStream2))).a;
            return new n.b(responseCode, null, nextRequestWaitMillis);
        }
    }

    /**
     * Returns null for any position outside the list, including negative ones. Kind 1 reads
     * candidates, kind 2 reads ETFs, and any other kind reads screener rows. Each array holds the
     * code, the name and "us"; candidate and ETF codes are upper-cased.
     */
    public String[] getSearchArgs(int position) {
        switch (kind) {
            case 1: {
                CandidatesActivity host = (CandidatesActivity) payload;
                if (position >= 0 && position < host.filteredItems.size()) {
                    Candidate item = (Candidate) host.filteredItems.get(position);
                    return new String[]{item.code.toUpperCase(), item.name, "us"};
                }
                return null;
            }
            case 2: {
                EtfActivity host = (EtfActivity) payload;
                if (position >= 0 && position < host.items.size()) {
                    StockQuote item = (StockQuote) host.items.get(position);
                    return new String[]{item.code.toUpperCase(), item.name, "us"};
                }
                return null;
            }
            default: {
                ScreenerActivity host = (ScreenerActivity) payload;
                if (position >= 0 && position < host.items.size()) {
                    ScreenerItem item = (ScreenerItem) host.items.get(position);
                    return new String[]{item.code, item.name, "us"};
                }
                return null;
            }
        }
    }
}
