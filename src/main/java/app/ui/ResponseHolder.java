/*
 * Mutable status-and-body holder; data starts as an empty JSONObject rather than null.
 */
package app.ui;

import org.json.JSONObject;

public final class ResponseHolder {
    public int status;
    public JSONObject data = new JSONObject();
}
