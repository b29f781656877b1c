/*
 * Serves every click on the sign-in screen, with the action code fixed at construction selecting
 * the behavior. Code 0 opens a searchable picker, 1 and 5 toggle masking of the phone code and
 * password fields, and 2 and 4 request a code for a phone number or email. Code 3 defers to
 * handleBack, 6 validates and submits the form, and any other value flips the email mode. All
 * state it reads or changes lives on the AuthActivity, and network work starts as SendCodeTask,
 * AuthTask or LoginTask.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.R;

import java.util.ArrayList;

/**
 * Consolidated click listener for AuthActivity.
 * The action parameter determines which listener behavior is applied.
 */
public final class AuthClickListener implements View.OnClickListener {
    public final int action;
    public final AuthActivity activity;

    public AuthClickListener(AuthActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                // Searchable picker dialog
                ApiTaskRunner callback = new ApiTaskRunner(0, activity);
                // The same items list and adapter go to BackgroundTaskRunnable and, below, to
                // ItemPickerClickListener, so filtering and item clicks share this state.
                ArrayList items = new ArrayList<>();
                ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Sixteen dp converted to pixels by hand; at density 2.0 this gives 32 px on the
                // sides and 16 px on top.
                int padding = Math.round(activity.getResources().getDisplayMetrics().density * 16.0F);
                layout.setPadding(padding, padding / 2, padding, 0);
                TextView searchInput = new EditText(activity);
                searchInput.setHint(activity.getString(2131361923));
                searchInput.setSingleLine(true);
                searchInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                layout.addView(searchInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ListView listView = new ListView(activity);
                listView.setAdapter(adapter);
                // The list gets a fixed height of 360 dp, about 1080 px at density 3.0, whatever
                // the number of matches.
                layout.addView(listView,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.round(activity.getResources().getDisplayMetrics().density * 360.0F)));
                // Fills the list for the current search text, and again on every edit
                BackgroundTaskRunnable filter = new BackgroundTaskRunnable(searchInput, items, adapter, activity, 0);
                filter.run();
                searchInput.addTextChangedListener(new TextChangeWatcher(filter));
                // Built with create() instead of show() so the dialog object exists to pass to the
                // item click listener before it appears.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(2131361924)).setView(layout)
                        .setNegativeButton(activity.getString(2131361869), null).create();
                listView.setOnItemClickListener(new ItemPickerClickListener(callback, items, dialog));
                dialog.show();
                break;
            }
            case 1: {
                // toggle phone code visibility
                // When isDirty is true the code is shown: the password variation is dropped from
                // the input type, and the icon and description switch to their hide state.
                activity.isDirty = !activity.isDirty;
                // Saving the cursor end and restoring it after setInputType keeps the caret in
                // place; min() clamps it to the current text length.
                int selEnd = activity.phoneCodeInput.getSelectionEnd();
                activity.phoneCodeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | (activity.isDirty ? 0 : android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD));
                activity.phoneCodeInput.setTypeface(Typeface.DEFAULT);
                if (selEnd >= 0) activity.phoneCodeInput.setSelection(Math.min(selEnd, activity.phoneCodeInput.length()));
                activity.phoneCodeIcon.setImageResource(activity.isDirty ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
                activity.phoneCodeIcon.setContentDescription(activity.getString(activity.isDirty ? R.string.phone_code_hide : R.string.phone_code_show));
                break;
            }
            case 2: {
                // Sends a code to the phone number
                String phone = activity.buildPhoneNumber();
                // buildPhoneNumber returns null for rejected input. In that case no request starts
                // and the button stays enabled.
                if (phone == null) {
                    Toast.makeText(activity, activity.getString(R.string.error_invalid_phone), Toast.LENGTH_SHORT).show();
                } else {
                    // The button is disabled and relabeled before the task starts, so it cannot be
                    // tapped again while the request runs; SendCodeTask gets code 0 for the phone
                    // path.
                    activity.sendPhoneCodeButton.setEnabled(false);
                    activity.sendPhoneCodeButton.setText(activity.getString(R.string.sending_code));
                    new SendCodeTask(activity, phone, 0).execute();
                }
                break;
            }
            case 3: {
                // Back
                activity.handleBack();
                break;
            }
            case 4: {
                // Sends a code to the e-mail address
                String email = activity.emailInput.getText().toString().trim();
                // Any non-empty text containing "@", such as "a@b", passes this check.
                if (email.isEmpty() || !email.contains("@")) {
                    Toast.makeText(activity, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                } else {
                    activity.sendCodeButton.setEnabled(false);
                    activity.sendCodeButton.setText(R.string.sending_code);
                    // Same pattern as the phone path, using SendCodeTask code 1 and the trimmed
                    // email.
                    new SendCodeTask(activity, email, 1).execute();
                }
                break;
            }
            case 5: {
                // toggle password visibility
                // Here isLoading holds the password-visible state: true uses the visible-password
                // variation, and false uses the masked one.
                activity.isLoading = !activity.isLoading;
                int selEnd = activity.passwordInput.getSelectionEnd();
                activity.passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | (activity.isLoading ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Password input types can switch the field to a monospace face, so the typeface
                // is reset to keep the font the same in both states.
                activity.passwordInput.setTypeface(Typeface.DEFAULT);
                if (selEnd >= 0) activity.passwordInput.setSelection(Math.min(selEnd, activity.passwordInput.length()));
                activity.passwordToggle.setImageResource(activity.isLoading ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
                activity.passwordToggle.setContentDescription(activity.getString(activity.isLoading ? R.string.password_hide : R.string.password_show));
                break;
            }
            case 6: {
                // Submit
                // A method value of 1 selects the phone flow; any other value uses email and
                // password.
                if (activity.method == 1) {
                    // Phone login flow
                    String phone = activity.buildPhoneNumber();
                    if (phone == null) {
                        Toast.makeText(activity, activity.getString(R.string.error_invalid_phone), Toast.LENGTH_SHORT).show();
                    } else {
                        String code = activity.phoneCodeInput.getText().toString().trim();
                        // The phone code must be exactly six digits, so "12345" or "12a456" is
                        // rejected before any progress dialog appears.
                        if (!code.matches("\\d{6}")) {
                            Toast.makeText(activity, activity.getString(R.string.error_phone_code_required), Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog is non-cancelable, so the user cannot dismiss it. It goes
                            // to AuthTask together with the application context.
                            ProgressDialog progress = new ProgressDialog(activity);
                            progress.setMessage(activity.getString(R.string.auth_wait));
                            progress.setCancelable(false);
                            progress.show();
                            Context appCtx = activity.getApplicationContext();
                            new AuthTask(activity, phone, code, appCtx, progress, 0).execute();
                        }
                    }
                } else {
                    // Email login flow
                    String email = activity.emailInput.getText().toString().trim();
                    String password = activity.passwordInput.getText().toString();
                    if (email.isEmpty() || !email.contains("@")) {
                        Toast.makeText(activity, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    } else if (password.length() < 8) {
                        Toast.makeText(activity, R.string.error_password_short, Toast.LENGTH_SHORT).show();
                    } else {
                        ProgressDialog progress = new ProgressDialog(activity);
                        progress.setMessage(activity.getString(activity.mode == 0 ? R.string.auth_wait : R.string.auth_signing_up));
                        progress.setCancelable(false);
                        progress.show();
                        // Mode 0 signs in with LoginTask; otherwise sign-up also needs the code
                        // field.
                        if (activity.mode == 0) {
                            new LoginTask(activity, email, password, progress).execute();
                        } else {
                            String code = activity.codeInput.getText().toString().trim();
                            // The sign-up code is checked for length only, unlike the digit check
                            // on the phone code. The progress dialog is already showing here, so
                            // it is dismissed before the toast.
                            if (code.length() != 6) {
                                progress.dismiss();
                                Toast.makeText(activity, R.string.error_code_required, Toast.LENGTH_SHORT).show();
                            } else {
                                new AuthTask(activity, email, code, password, progress, 1).execute();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                // Switches between sign-in and registration
                // Flips mode between 0 and 1, and any other stored value becomes 0. updateTexts
                // runs afterwards so the screen reflects the new mode.
                activity.mode = activity.mode == 0 ? 1 : 0;
                activity.updateTexts();
                break;
            }
        }
    }
}
