/*
 * Dispatches several unrelated jobs through one class, chosen by the method called and by the
 * fixed kind. call() does database upkeep on the payload store for kinds 6 to 8, and for any other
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

import com.google.android.datatransport.cct.CctTransportBackend;
import com.google.android.datatransport.cct.internal.BatchedLogRequest;
import com.google.android.datatransport.cct.internal.LogResponse;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.logging.Logging;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.ActiveContextsQuery;
import com.google.android.datatransport.runtime.scheduling.persistence.DroppedEventsReader;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.firebase.encoders.json.JsonValueObjectEncoderContext;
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
public final class ApiTaskRunner implements TaskRunner, SynchronizationGuard.CriticalSection {
    /**
     * Only call() and getSearchArgs() branch on this value; execute() and send() ignore it.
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
    public Object call() {
        Object payload = this.payload;
        // Only 6, 7 and 8 are matched here; every other kind, including the 1 and 2 used by
        // getSearchArgs, falls to the default branch and casts payload to WorkInitializer.
        switch (kind) {
            case 6: {
                // Loads the dropped-event counters
                SQLiteEventStore store = (SQLiteEventStore) payload;
                // The builder and the empty map are handed to the row reader below, which fills
                // them while tryWithCursor walks the cursor.
                ClientMetrics.Builder builder = new ClientMetrics.Builder();
                builder.window = null;
                builder.logSourceMetricsList = new ArrayList<>();
                builder.globalMetrics = null;
                builder.appNamespace = "";
                HashMap map = new HashMap<>();
                SQLiteDatabase database = store.getDb();
                // The read is marked successful only after the cursor is handled; endTransaction
                // in the finally block closes the transaction on success and on failure.
                database.beginTransaction();
                ClientMetrics metrics;
                try {
                    String query = "SELECT log_source, reason, events_dropped_count FROM log_event_dropped";
                    Cursor cursor = database.rawQuery(query, new String[0]);
                    metrics = (ClientMetrics) SQLiteEventStore.tryWithCursor(cursor, new DroppedEventsReader(store, map, builder, 1));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return metrics;
            }
            case 7: {
                // Deletes events older than the retention period
                SQLiteEventStore store = (SQLiteEventStore) payload;
                // The cutoff is the store clock minus the clean-up age; with a clock of 10,000 and
                // an age of 3,000, rows with timestamp_ms below 7,000 are counted and then deleted.
                long expirationTime = store.clock.getTime() - store.config.getEventCleanUpAge();
                SQLiteDatabase database = store.getDb();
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
                            store.recordLogEventDropped(count, LogEventDropped.Reason.MESSAGE_TOO_OLD, transportName);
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
                SQLiteEventStore store = (SQLiteEventStore) ((Uploader) payload).clientHealthMetricsStore;
                SQLiteDatabase db = store.getDb();
                db.beginTransaction();
                try {
                    // Clearing the counters and stamping the upload time share one transaction, so
                    // either both commit or neither does.
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The current clock value is joined into the SQL as a numeric literal rather
                    // than bound as an argument.
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }
            default: {
                // Reschedules every context that holds persisted events
                WorkInitializer initializer = (WorkInitializer) payload;
                // Each context the store's active-contexts query returns is passed to the
                // scheduler with attempt 1 and no force.
                for (TransportContext context : (Iterable<TransportContext>) ((SQLiteEventStore) initializer.store).inTransaction(new ActiveContextsQuery())) {
                    initializer.scheduler.schedule(context, 1, false);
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
     * The request carries its URL, an optional API key and the batch. Connect and
     * encoding failures return 500 or 400 instead of throwing, while failures after the body is
     * written, such as reading the status, still throw IOException.
     */
    public CctTransportBackend.HttpResponse send(CctTransportBackend.HttpRequest request) throws IOException {
        CctTransportBackend self = (CctTransportBackend) this.payload;
        String tag = Logging.getTag("CctTransportBackend");
        URL url = request.url;
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds; the read timeout comes from the backend.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(self.readTimeout);
        conn.setDoOutput(true);
        // Redirects are not followed automatically; 301, 302 and 307 are returned to the caller
        // with the Location URL instead.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        conn.setRequestProperty("Content-Encoding", "gzip");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = request.apiKey;
        // The key header is sent only when a key is present.
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Try-with-resources closes the gzip stream first, which writes the gzip trailer, and then
        // the connection stream, so the body is complete before the status is read.
        try (OutputStream outputStream = conn.getOutputStream();
             OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
            BatchedLogRequest batch = request.requestBody;
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
            JsonDataEncoderBuilder config = self.dataEncoder.builder;
            JsonValueObjectEncoderContext writer = new JsonValueObjectEncoderContext(bufferedWriter, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
            writer.add(batch);
            writer.close();
            // Flushing the buffered writer pushes its pending characters into the gzip stream
            // before the streams close.
            writer.jsonWriter.flush();
        } catch (ConnectException | UnknownHostException e) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new CctTransportBackend.HttpResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new CctTransportBackend.HttpResponse(400, null, 0L);
        }
        int responseCode = conn.getResponseCode();
        String statusTag = Logging.getTag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"));
        Logging.d("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"));
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = conn.getHeaderField("Location");
            return new CctTransportBackend.HttpResponse(responseCode, new URL(location), 0L);
        }
        // Any status other than 200 or the three redirects returns that code with no redirect and
        // a wait of 0.
        if (responseCode != 200) {
            return new CctTransportBackend.HttpResponse(responseCode, null, 0L);
        }
        try (InputStream inputStream = conn.getInputStream();
             InputStream inputStream2 = "gzip".equals(conn.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
            long nextRequestWaitMillis = LogResponse.fromJson(new BufferedReader(new InputStreamReader(inputStream2))).getNextRequestWaitMillis();
            return new CctTransportBackend.HttpResponse(responseCode, null, nextRequestWaitMillis);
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
