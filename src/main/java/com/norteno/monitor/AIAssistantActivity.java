/*
 * Drives a chat screen whose layout and views are looked up by resource name. onCreate binds the
 * views by id name, shows a greeting and builds a row of suggestion buttons. sendMessage trims the
 * input, shows it as a right-aligned bubble and hands the text to a BackgroundLoader.
 * addBotMessage renders replies as full-width bubbles. requestChat is a blocking HTTP POST that
 * returns the raw reply body, or null on any failure. A TaskRunnable is posted to the scroll view
 * after each bubble is added.
 */
package com.norteno.monitor;

import app.client.net.TaskRunnable;

import app.ui.BaseActivity;
import app.ui.AIAssistantClickListener;
import app.ui.DebateClickListener;
import app.ui.BackgroundLoader;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AIAssistantActivity
  extends BaseActivity {

  public EditText inputField;
  public LinearLayout messageContainer;
  public ScrollView scrollView;
  public LinearLayout suggestionRow;
  public final String[] suggestions = {
      "Today's Picks",
      "My Positions",
      "Market Overview",
      "7-Indicator Screen",
      "Backtest",
      "Trading Stats"
  };

  /**
   * Blocks the calling thread for up to 15 s to connect and 120 s per read, so it must not run on
   * the main thread. The message is sent as its UTF-8 bytes, unchanged. Any exception, from
   * opening the connection to reading the reply, yields null instead of a throw.
   */
  public static String requestChat(String message) {
    String line;
    HttpURLConnection conn = null;
    BufferedReader br;
    StringBuilder sb;
    OutputStream os;
    try {
      conn = (HttpURLConnection) new URL("https://chat.example/api/app/ai/chat")
          .openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(120000);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("User-Agent", "Mozilla/5.0");
      conn.setDoOutput(true);
      os = conn.getOutputStream();
      os.write(message.getBytes("UTF-8"));
      os.flush();
      os.close();
      // Codes of 400 and above are read from the error stream, so a server error body is returned
      // the same way as a normal reply.
      if(conn.getResponseCode() >= 400) {
        br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
      } else {
        br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      }
      sb = new StringBuilder();
      // Lines are joined with no separator, so a multi-line body comes back as a single line.
      while(true) {
        line = br.readLine();
        if(line == null) {
          break;
        }
        sb.append(line);
      }
      br.close();
      return sb.toString();
    }
    catch(Exception e) {
      return null;
    }
    finally {
      if(conn != null) {
        conn.disconnect();
      }
    }
  }

  public final void addBotMessage(String text) {
    TextView msg = new TextView(this);
    msg.setText(text);
    msg.setTextSize(12.0f);
    msg.setTextColor(Color.parseColor("#999999"));
    msg.setPadding(dp(12),
      dp(8),
      dp(12),
      dp(8));
    msg.setBackground(getResources().getDrawable(getResources().getIdentifier("card_bg_inner",
          "drawable",
          getPackageName())));
    // Bot bubbles span the full width, while user bubbles in sendMessage wrap their text.
    LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    msgParams.bottomMargin = dp(6);
    msgParams.topMargin = dp(6);
    msg.setLayoutParams(msgParams);
    messageContainer.addView(msg);
    scrollView.post(new TaskRunnable(3, this));
  }

  /**
   * Scales by the display density and truncates toward zero; for example, 12 at density 2.75 gives
   * 33.
   */
  public final int dp(int px) {
    float density = getResources().getDisplayMetrics().density;
    return (int) (px * density);
  }

  public final int idOf(String name) {
    return getResources().getIdentifier(name, "id", getPackageName());
  }

  public final void sendMessage() {
    String text = inputField.getText().toString().trim();
    // Empty or whitespace-only input returns before the field is cleared, so nothing is shown or
    // sent.
    if(text.isEmpty()) {
      return;
    }
    inputField.setText("");
    TextView msg = new TextView(this);
    msg.setText(text);
    msg.setTextSize(13.0f);
    msg.setTextColor(Color.parseColor("#E8E8E8"));
    msg.setPadding(dp(12),
      dp(8),
      dp(12),
      dp(8));
    msg.setBackground(getResources().getDrawable(getResources().getIdentifier("card_bg_gold",
          "drawable",
          getPackageName())));
    LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Gravity.END places the user's bubble on the right in left-to-right layouts.
    msgParams.gravity = Gravity.END;
    msgParams.bottomMargin = dp(6);
    msgParams.topMargin = dp(6);
    msg.setLayoutParams(msgParams);
    messageContainer.addView(msg);
    scrollView.post(new TaskRunnable(3, this));
    new BackgroundLoader(this, text).execute(new Void[0]);
  }

  /**
   * A null array falls back to the default suggestions. The row is emptied first, so repeated
   * calls replace the buttons instead of adding to them.
   */
  public final void showSuggestions(String[] items) {
    suggestionRow.removeAllViews();
    if(items == null) {
      items = suggestions;
    }
    for(String item : items) {
      Button btn = new Button(this);
      btn.setText(item);
      btn.setTextSize(11.0f);
      btn.setTextColor(Color.parseColor("#D4AF37"));
      btn.setBackground(getResources().getDrawable(getResources().getIdentifier("card_bg_inner",
            "drawable",
            getPackageName())));
      LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      btnParams.rightMargin = dp(6);
      btn.setLayoutParams(btnParams);
      btn.setOnClickListener(new DebateClickListener(this, item, 0));
      suggestionRow.addView(btn);
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getResources().getIdentifier("activity_ai", "layout", getPackageName()));
    Button backBtn = (Button) findViewById(idOf("btnBack"));
    backBtn.setText(R.string.btn_back);
    backBtn.setOnClickListener(new AIAssistantClickListener(this, 0));
    this.messageContainer = (LinearLayout) findViewById(idOf("msgContainer"));
    this.scrollView = (ScrollView) findViewById(idOf("msgScroll"));
    this.inputField = (EditText) findViewById(idOf("etInput"));
    this.suggestionRow = (LinearLayout) findViewById(idOf("suggestionRow"));
    Button sendBtn = (Button) findViewById(idOf("btnSend"));
    sendBtn.setOnClickListener(new AIAssistantClickListener(this, 1));
    addBotMessage("Hi, I am Beacon AI Assistant\n\nPowered by O3. Ask me about:\n· Today's Picks\n· My Positions\n· Market Overview\n· Trading Stats\n· Backtest\n· 7-Indicator Screen\n· or enter ticker symbol");
    showSuggestions(this.suggestions);
  }
}
