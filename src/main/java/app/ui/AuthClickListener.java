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
                Context ctx = activity;
                ApiTaskRunner callback = new ApiTaskRunner(0, ctx);
                // The same items list and adapter go to BackgroundTaskRunnable and, below, to
                // ItemPickerClickListener, so filtering and item clicks share this state.
                ArrayList items = new ArrayList<>();
                ArrayAdapter adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, new ArrayList<>());
                LinearLayout layout = new LinearLayout(ctx);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Sixteen dp converted to pixels by hand; at density 2.0 this gives 32 px on the
                // sides and 16 px on top.
                int padding = Math.round(ctx.getResources().getDisplayMetrics().density * 16.0F);
                layout.setPadding(padding, padding / 2, padding, 0);
                TextView searchInput = new EditText(ctx);
                searchInput.setHint(ctx.getString(2131361923));
                searchInput.setSingleLine(true);
                searchInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                layout.addView(searchInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ListView listView = new ListView(ctx);
                listView.setAdapter(adapter);
                // The list gets a fixed height of 360 dp, about 1080 px at density 3.0, whatever
                // the number of matches.
                layout.addView(listView,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.round(ctx.getResources().getDisplayMetrics().density * 360.0F)));
                // Fills the list for the current search text, and again on every edit
                BackgroundTaskRunnable filter = new BackgroundTaskRunnable(searchInput, items, adapter, ctx, 0);
                filter.run();
                searchInput.addTextChangedListener(new TextChangeWatcher(filter));
                // Built with create() instead of show() so the dialog object exists to pass to the
                // item click listener before it appears.
                AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(ctx.getString(2131361924)).setView(layout)
                        .setNegativeButton(ctx.getString(2131361869), null).create();
                listView.setOnItemClickListener(new ItemPickerClickListener(callback, items, dialog));
                dialog.show();
                break;
            }
            case 1: {
                // toggle phone code visibility
                AuthActivity act = activity;
                // When isDirty is true the code is shown: the password variation is dropped from
                // the input type, and the icon and description switch to their hide state.
                act.isDirty = !act.isDirty;
                // Saving the cursor end and restoring it after setInputType keeps the caret in
                // place; min() clamps it to the current text length.
                int selEnd = act.phoneCodeInput.getSelectionEnd();
                act.phoneCodeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | (act.isDirty ? 0 : android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD));
                act.phoneCodeInput.setTypeface(Typeface.DEFAULT);
                if (selEnd >= 0) act.phoneCodeInput.setSelection(Math.min(selEnd, act.phoneCodeInput.length()));
                act.phoneCodeIcon.setImageResource(act.isDirty ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
                act.phoneCodeIcon.setContentDescription(act.getString(act.isDirty ? R.string.phone_code_hide : R.string.phone_code_show));
                break;
            }
            case 2: {
                // SendPhoneCodeListener
                AuthActivity act = activity;
                String phone = act.buildPhoneNumber();
                // buildPhoneNumber returns null for rejected input. In that case no request starts
                // and the button stays enabled.
                if (phone == null) {
                    Toast.makeText(act, act.getString(R.string.error_invalid_phone), Toast.LENGTH_SHORT).show();
                } else {
                    // The button is disabled and relabeled before the task starts, so it cannot be
                    // tapped again while the request runs; SendCodeTask gets code 0 for the phone
                    // path.
                    act.sendPhoneCodeButton.setEnabled(false);
                    act.sendPhoneCodeButton.setText(act.getString(R.string.sending_code));
                    new SendCodeTask(act, phone, 0).execute();
                }
                break;
            }
            case 3: {
                // BackListener
                AuthActivity act = activity;
                act.handleBack();
                break;
            }
            case 4: {
                // SendCodeListener
                AuthActivity act = activity;
                String email = act.emailInput.getText().toString().trim();
                // Any non-empty text containing "@", such as "a@b", passes this check.
                if (email.isEmpty() || !email.contains("@")) {
                    Toast.makeText(act, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                } else {
                    act.sendCodeButton.setEnabled(false);
                    act.sendCodeButton.setText(R.string.sending_code);
                    // Same pattern as the phone path, using SendCodeTask code 1 and the trimmed
                    // email.
                    new SendCodeTask(act, email, 1).execute();
                }
                break;
            }
            case 5: {
                // toggle password visibility
                AuthActivity act = activity;
                // Here isLoading holds the password-visible state: true uses the visible-password
                // variation, and false uses the masked one.
                act.isLoading = !act.isLoading;
                int selEnd = act.passwordInput.getSelectionEnd();
                act.passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | (act.isLoading ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Password input types can switch the field to a monospace face, so the typeface
                // is reset to keep the font the same in both states.
                act.passwordInput.setTypeface(Typeface.DEFAULT);
                if (selEnd >= 0) act.passwordInput.setSelection(Math.min(selEnd, act.passwordInput.length()));
                act.passwordToggle.setImageResource(act.isLoading ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
                act.passwordToggle.setContentDescription(act.getString(act.isLoading ? R.string.password_hide : R.string.password_show));
                break;
            }
            case 6: {
                // SubmitListener
                AuthActivity act = activity;
                // A method value of 1 selects the phone flow; any other value uses email and
                // password.
                if (act.method == 1) {
                    // Phone login flow
                    String phone = act.buildPhoneNumber();
                    if (phone == null) {
                        Toast.makeText(act, act.getString(R.string.error_invalid_phone), Toast.LENGTH_SHORT).show();
                    } else {
                        String code = act.phoneCodeInput.getText().toString().trim();
                        // The phone code must be exactly six digits, so "12345" or "12a456" is
                        // rejected before any progress dialog appears.
                        if (!code.matches("\\d{6}")) {
                            Toast.makeText(act, act.getString(R.string.error_phone_code_required), Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog is non-cancelable, so the user cannot dismiss it. It goes
                            // to AuthTask together with the application context.
                            ProgressDialog progress = new ProgressDialog(act);
                            progress.setMessage(act.getString(R.string.auth_wait));
                            progress.setCancelable(false);
                            progress.show();
                            Context appCtx = act.getApplicationContext();
                            new AuthTask(act, phone, code, appCtx, progress, 0).execute();
                        }
                    }
                } else {
                    // Email login flow
                    String email = act.emailInput.getText().toString().trim();
                    String password = act.passwordInput.getText().toString();
                    if (email.isEmpty() || !email.contains("@")) {
                        Toast.makeText(act, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    } else if (password.length() < 8) {
                        Toast.makeText(act, R.string.error_password_short, Toast.LENGTH_SHORT).show();
                    } else {
                        ProgressDialog progress = new ProgressDialog(act);
                        progress.setMessage(act.getString(act.mode == 0 ? R.string.auth_wait : R.string.auth_signing_up));
                        progress.setCancelable(false);
                        progress.show();
                        // Mode 0 signs in with LoginTask; otherwise sign-up also needs the code
                        // field.
                        if (act.mode == 0) {
                            new LoginTask(act, email, password, progress).execute();
                        } else {
                            String code = act.codeInput.getText().toString().trim();
                            // The sign-up code is checked for length only, unlike the digit check
                            // on the phone code. The progress dialog is already showing here, so
                            // it is dismissed before the toast.
                            if (code.length() != 6) {
                                progress.dismiss();
                                Toast.makeText(act, R.string.error_code_required, Toast.LENGTH_SHORT).show();
                            } else {
                                new AuthTask(act, email, code, password, progress, 1).execute();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                // ModeSwitchListener
                AuthActivity act = activity;
                // Flips mode between 0 and 1, and any other stored value becomes 0. updateTexts
                // runs afterwards so the screen reflects the new mode.
                act.mode = act.mode == 0 ? 1 : 0;
                act.updateTexts();
                break;
            }
        }
    }
}
