/*
 * One step of the stock detail page that StockDetailActivity.runSectionSafely runs. Implementers
 * override one of the two methods; each default runs the other, so a caller may use either.
 */
package app.ui;

import org.json.JSONException;

public interface TaskRunner {
    default void execute() {
        try {
            execute2();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    default void execute2() throws JSONException {
        execute();
    }
}
