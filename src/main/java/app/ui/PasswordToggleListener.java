/*
 * Toggles a password field between hidden and visible text each time it is clicked. The flag lives
 * in a one-element array shared with the creator, so it persists across clicks. The input type,
 * cursor position, icon and accessibility text are all updated from that flag.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;

public final class PasswordToggleListener implements View.OnClickListener {
    public final SettingsActivity activity; public final boolean[] visible; public final EditText input; public final ImageView toggleIcon;
    public PasswordToggleListener(SettingsActivity activity, boolean[] visible, EditText input, ImageView toggleIcon) {
        this.activity = activity; this.visible = visible; this.input = input; this.toggleIcon = toggleIcon;
    }
    @Override
    public final void onClick(View view) {
        visible[0] = !visible[0];
        // The cursor position is read before setInputType resets it, then restored and clamped to
        // the text length.
        int selection = input.getSelectionEnd();
        int inputType = android.text.InputType.TYPE_CLASS_TEXT | (visible[0]
                ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Changing the input type resets the typeface, so it is set back to the default
        input.setInputType(inputType);
        input.setTypeface(android.graphics.Typeface.DEFAULT);
        if (selection >= 0) input.setSelection(Math.min(selection, input.length()));
        // The icon shows the action available: visibility_off while the text is visible.
        toggleIcon.setImageResource(visible[0] ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
        toggleIcon.setContentDescription(activity.getString(
            visible[0] ? R.string.hide_password : R.string.show_password));
    }
}
