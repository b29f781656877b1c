/*
 * Builds a chat screen entirely in code and sends one question at a time through AiChatTask. send
 * checks waitingForReply, the input text and the login state, then shows the user's message,
 * reveals the progress bar and sets waitingForReply before starting the task. Nothing in this
 * class clears the flag or hides the bar, so whatever ends the task must do both, or later sends
 * are ignored. addMessage renders each role-labelled row and can attach a report link for that
 * message.
 */
package com.norteno.monitor;

import app.client.net.TaskRunnable;

import app.ui.BaseActivity;
import app.ui.DebateClickListener;
import app.ui.InputDialogClickListener;
import app.ui.PermissionDialogClickListener;
import app.ui.AIChatClickListener;
import app.ui.AiChatTask;
import app.ui.AppUtils;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class AIChatActivity
  extends BaseActivity {

  public static final String[] FEEDBACK_REASONS = {
      "inappropriate", "inaccurate", "other"
  };
  public EditText inputField;
  public LinearLayout messageContainer;
  public ProgressBar progressBar;
  public ScrollView scrollView;
  public Button sendButton;
  /**
   * Set by send and never cleared in this class; while it is true, send ignores all input.
   */
  public boolean waitingForReply = false;

  /**
   * User messages get a blue row with a blue label, and other messages get a dark row with a gold
   * label. When reportable is true, a right-aligned report link is added whose listener receives
   * this message's content. Padding and margins here are raw pixels and are not scaled by density.
   */
  public final void addMessage(final String role, final String content, boolean isUser, boolean reportable) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setBackgroundColor(Color.parseColor(isUser ? "#1A3A5C" : "#1A2332"));
    row.setPadding(14,
      10,
      14,
      10);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    rp.setMargins(0,
      6,
      0,
      6);
    row.setLayoutParams(rp);
    TextView r = new TextView(this);
    r.setText(role);
    r.setTextSize(9.0f);
    r.setTextColor(Color.parseColor(isUser ? "#6BAED6" : "#D4AF37"));
    r.setTypeface(Typeface.DEFAULT_BOLD);
    row.addView(r);
    TextView t = new TextView(this);
    t.setText(content);
    t.setTextSize(12.0f);
    t.setTextColor(Color.parseColor("#E8E8E8"));
    row.addView(t);
    if(reportable) {
      TextView flag = new TextView(this);
      flag.setText("⚑ " + getString(R.string.report_content));
      flag.setTextSize(10.0f);
      flag.setTextColor(Color.parseColor("#8A94A6"));
      flag.setGravity(Gravity.END);
      flag.setPadding(0, 10, 0, 0);
      flag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      flag.setContentDescription(getString(R.string.report_content_desc));
      flag.setOnClickListener(new InputDialogClickListener(this, content, 0));
      row.addView(flag);
    }
    messageContainer.addView(row);
    // Posting the TaskRunnable defers it to a later turn of the UI thread, after the new row has
    // been added to the container.
    scrollView.post(new TaskRunnable(4, this));
  }

  public final void send() {
    // The in-flight check comes first, so a second tap while waiting does nothing, not even
    // clearing the field.
    if(this.waitingForReply) {
      return;
    }
    String text = this.inputField.getText().toString().trim();
    if(text.isEmpty()) {
      return;
    }
    // Logged-out users see a dialog whose positive button is handled by
    // PermissionDialogClickListener. Their text stays in the field, because the field is only
    // cleared after this check.
    if(!AppUtils.isLoggedIn(this)) {
      new AlertDialog.Builder(this)
      .setTitle(R.string.login_required_title)
      .setMessage(R.string.ai_login_required_msg)
      .setPositiveButton(
          R.string.btn_login,
          new PermissionDialogClickListener(this,
            0))
      .setNegativeButton(R.string.btn_cancel, null)
      .show();
      return;
    }
    this.inputField.setText("");
    addMessage("You", text, true, false);
    // The bar and the flag are both set before execute, so a tap during task startup is already
    // blocked.
    this.progressBar.setVisibility(View.VISIBLE);
    this.waitingForReply = true;
    new AiChatTask(this, text).execute(new Void[0]);
  }

  public void onBackClicked(View v) {
    finish();
  }

  public void onSendClicked(View v) {
    send();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The whole screen sits in a FrameLayout that gives it the window's height, so the message
    // ScrollView takes what the bars leave and scrolls on its own.
    FrameLayout root = new FrameLayout(this);
    root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout main = new LinearLayout(this);
    main.setOrientation(LinearLayout.VERTICAL);
    main.setBackgroundColor(Color.parseColor("#0D1B2A"));
    main.setPadding(14,
      14,
      14,
      14);
    LinearLayout topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    // 16 is Gravity.CENTER_VERTICAL, and the 17 used further down is Gravity.CENTER.
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(this);
    title.setText("AI Assistant");
    title.setTextSize(18.0f);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(Color.parseColor("#D4AF37"));
    topBar.addView(title);
    View spacer = new View(this);
    // Zero width with weight 1 makes the spacer take all leftover width, which pushes the back
    // button to the right edge.
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0,
        1,
        1.0f);
    spacer.setLayoutParams(sp);
    topBar.addView(spacer);
    Button back = new Button(this);
    back.setText(R.string.btn_back);
    back.setTextColor(Color.parseColor("#D4AF37"));
    back.setBackgroundColor(Color.TRANSPARENT);
    back.setOnClickListener(new AIChatClickListener(this, 0));
    topBar.addView(back);
    main.addView(topBar);
    View divider = new View(this);
    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        2);
    dp.topMargin = 6;
    divider.setLayoutParams(dp);
    divider.setBackgroundColor(Color.parseColor("#D4AF37"));
    main.addView(divider);
    this.scrollView = new ScrollView(this);
    LinearLayout.LayoutParams sv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1.0f);
    sv.topMargin = 8;
    this.scrollView.setLayoutParams(sv);
    this.messageContainer = new LinearLayout(this);
    this.messageContainer.setOrientation(LinearLayout.VERTICAL);
    this.scrollView.addView(this.messageContainer);
    main.addView(this.scrollView);
    LinearLayout suggestRow = new LinearLayout(this);
    suggestRow.setOrientation(LinearLayout.HORIZONTAL);
    suggestRow.setGravity(Gravity.CENTER);
    // Each suggestion button gets zero width and weight 1, so the three buttons share the row
    // equally. Their listener receives the suggestion text with 1 as its last argument, where
    // AIAssistantActivity passes 0.
    for(String suggestion : new String[] {
          "Today's screener", "Top candidates", "Market overview"}) {
      Button btn = new Button(this);
      btn.setText(suggestion);
      btn.setTextSize(10.0f);
      btn.setTextColor(Color.parseColor("#D4AF37"));
      btn.setBackgroundColor(Color.parseColor("#1A2332"));
      btn.setPadding(12,
        6,
        12,
        6);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1.0f);
      lp.setMargins(4, 0, 4, 0);
      btn.setLayoutParams(lp);
      btn.setOnClickListener(new DebateClickListener(this, suggestion, 1));
      suggestRow.addView(btn);
    }
    LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    srp.topMargin = 8;
    suggestRow.setLayoutParams(srp);
    main.addView(suggestRow);
    LinearLayout inputRow = new LinearLayout(this);
    inputRow.setOrientation(LinearLayout.HORIZONTAL);
    inputRow.setGravity(Gravity.CENTER_VERTICAL);
    this.inputField = new EditText(this);
    this.inputField.setHint("Ask about stocks, ratings...");
    this.inputField.setTextColor(Color.parseColor("#E8E8E8"));
    this.inputField.setHintTextColor(Color.parseColor("#666666"));
    this.inputField.setBackgroundColor(Color.parseColor("#1A2332"));
    this.inputField.setPadding(12,
      8,
      12,
      8);
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        1.0f);
    this.inputField.setLayoutParams(ip);
    inputRow.addView(this.inputField);
    this.sendButton = new Button(this);
    this.sendButton.setText("Send");
    this.sendButton.setTextColor(Color.parseColor("#0D1B2A"));
    this.sendButton.setBackgroundColor(Color.parseColor("#D4AF37"));
    this.sendButton.setPadding(20,
      8,
      20,
      8);
    this.sendButton.setOnClickListener(new AIChatClickListener(this, 1));
    inputRow.addView(this.sendButton);
    LinearLayout.LayoutParams irp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    irp.topMargin = 8;
    inputRow.setLayoutParams(irp);
    main.addView(inputRow);
    this.progressBar = new ProgressBar(this);
    // 8 is View.GONE, so the bar takes no space until send makes it visible.
    this.progressBar.setVisibility(View.GONE);
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    pp.gravity = Gravity.CENTER;
    pp.topMargin = 8;
    this.progressBar.setLayoutParams(pp);
    main.addView(this.progressBar);
    root.addView(main);
    setContentView(root);
    // The greeting is added as a non-user row with no report link.
    addMessage("AI Assistant", "Hi! I'm Beacon AI. Ask me about today's screener, top candidates, or market overview.", false, false);
  }
}
