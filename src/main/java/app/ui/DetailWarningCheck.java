/*
 * Builds one card of the stock detail page from a detail object, with the variant choosing which
 * card. When the activity reports that the card could not be added, a localized warning is put
 * into a shared list. Several instances can share the same list, so the caller collects every
 * failed card in one place.
 */
package app.ui;

import com.norteno.monitor.R;
import com.norteno.monitor.StockDetailActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Adds one card of the detail page; when adding fails, a warning text is appended to the list.
public final class DetailWarningCheck implements TaskRunner {
    public final int variant;
    public final StockDetailActivity activity;
    public final JSONObject detail;
    public final ArrayList warnings;

    public DetailWarningCheck(StockDetailActivity activity, JSONObject detail, ArrayList warnings, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.detail = detail;
        this.warnings = warnings;
    }

    @Override
    public final void execute2() {
        // Variants 0 and 3 build the risk card, 1 and 4 the catalyst card, and every other value
        // the technicals card, which receives the whole detail object rather than one array.
        switch (variant) {
            case 0:
            case 3: {
                JSONArray risks = AppUtils.optNonEmptyArray(detail, "risks");
                if (!activity.addRiskCard(risks)) {
                    String msg = activity.getString(R.string.warning_risk_card_failed);
                    warnings.add(msg);
                    return;
                }
                return;
            }
            case 1:
            case 4: {
                JSONArray catalysts = AppUtils.optNonEmptyArray(detail, "catalysts");
                if (!activity.addCatalystCard(catalysts)) {
                    String msg = activity.getString(R.string.warning_catalyst_card_failed);
                    warnings.add(msg);
                    return;
                }
                return;
            }
            default: {
                if (!activity.addTechnicalsCard(detail)) {
                    String msg = activity.getString(R.string.warning_technicals_card_failed);
                    warnings.add(msg);
                    return;
                }
                return;
            }
        }
    }
}
