/*
 * A detail-page step that builds its cards from JSON and may fail with JSONException.
 */
package app.ui;

import org.json.JSONException;

public interface JsonCallback extends TaskRunner {
    @Override
    void execute2() throws JSONException;
}
