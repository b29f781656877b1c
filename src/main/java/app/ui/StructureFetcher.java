/*
 * Fetches structure JSON for one symbol and hands it to the activity's page as a JavaScript call.
 * The response is accepted only if it parses, has a strokes array, and names the same symbol,
 * ignoring case; anything else is dropped silently. On success it posts loadStructure(response,
 * label) to the main handler through ActivityTask mode 5. A failed fetch posts UiTask 1 only when
 * reportErrors is set and the failure is an HttpException with status 401 or 403.
 */
package app.ui;

import android.net.Uri;
import android.os.Handler;

import com.norteno.monitor.StockDetailActivity;

import org.json.JSONObject;

public final class StructureFetcher implements Runnable {
    public final StockDetailActivity activity;
    public final String symbol;
    public final boolean reportErrors;
    public final String label;

    public StructureFetcher(StockDetailActivity activity, String symbol, boolean reportErrors, String label) {
        this.activity = activity;
        this.symbol = symbol;
        this.reportErrors = reportErrors;
        this.label = label;
    }

    @Override
    public final void run() {
        String symbol = this.symbol;
        String label = this.label;
        StockDetailActivity activity = this.activity;
        Handler handler = activity.mainHandler;
        try {
            String response = AppUtils.fetchUrlOrThrow(8000, activity, "https://app.example/chan/api/structure?symbol=" + Uri.encode(symbol));
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.optJSONArray("strokes") != null) {
                    // A response naming a different symbol is discarded, so the page only ever
                    // receives data for the symbol it asked for.
                    if (symbol.equalsIgnoreCase(obj.optString("symbol"))) {
                        // JSONObject.quote turns both strings into quoted, escaped literals, so
                        // quotes or line breaks in the data keep the generated call well formed.
                        String js = "loadStructure(" + JSONObject.quote(response) + "," + JSONObject.quote(label) + ")";
                        handler.post(new ActivityTask(activity, symbol, js, 5));
                        return;
                    }
                    return;
                }
                return;
            } catch (Exception ignored) {
                return;
            }
        } catch (Exception e) {
            // Other failures, and every failure when reportErrors is false, are ignored. The inner
            // try keeps any exception thrown while posting from escaping run.
            if (reportErrors) {
                try {
                    if (e instanceof HttpException http && (http.statusCode == 401 || http.statusCode == 403)) {
                        handler.post(new UiTask(1, activity));
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
