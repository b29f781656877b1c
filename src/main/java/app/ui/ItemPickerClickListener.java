/*
 * Applies a pick from a list dialog on the auth screen. The tapped position indexes items, and
 * that entry's first string becomes the activity's country code, which updateCountryCode then
 * shows before the dialog closes. The activity comes from the ApiTaskRunner's payload, and items
 * must match the shown rows position for position.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.norteno.monitor.AuthActivity;

import java.util.ArrayList;

public final class ItemPickerClickListener implements AdapterView.OnItemClickListener {
    public final ApiTaskRunner holder;
    public final ArrayList items;
    public final AlertDialog dialog;

    public ItemPickerClickListener(ApiTaskRunner holder, ArrayList items, AlertDialog dialog) {
        this.holder = holder;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        String selCode = ((String[]) this.items.get(position))[0];
        AuthActivity activity = (AuthActivity) this.holder.payload;
        activity.countryCode = selCode;
        activity.updateCountryCode();
        this.dialog.dismiss();
    }
}
