/*
 * Hands a chart overlay to ChartActivity's page on the main thread. Type 0 carries the raw body of
 * /api/app/sr and type 1 the raw body of /api/app/dragon; both are passed to the page as one
 * JSON-quoted string, which setSrLevels and setDragonLines parse. Any other type carries a ready
 * script (the loadStructure call) and runs it as it is.
 */
package app.ui;

import com.norteno.monitor.ChartActivity;

import org.json.JSONObject;

public final class ScriptRunnable implements Runnable {
    public final int type; public final String script; public final ChartActivity chart;

    public ScriptRunnable(ChartActivity chart, String script, int type) {
        this.type = type; this.script = script; this.chart = chart;
    }

    @Override
    public final void run() {
        if (chart.webView == null) return;
        switch (type) {
        case 0:
            chart.webView.evaluateJavascript("setSrLevels(" + JSONObject.quote(script) + ")", null);
            break;
        case 1:
            chart.webView.evaluateJavascript("setDragonLines(" + JSONObject.quote(script) + ")", null);
            break;
        default:
            chart.webView.evaluateJavascript(script, null);
            break;
        }
    }
}
