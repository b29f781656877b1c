/*
 * Static helpers shared by the screens: HTTP calls to the app backend, the stored session and
 * entitlement, the watchlist kept on the device, navigation glue, theme, texts by resource name,
 * small view builders and null-safe JSON readers. Relative paths resolve against BASE; the session
 * token goes out as "Authorization: Bearer <token>".
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.R;
import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.SubscribeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {
    private static final String BASE = "https://app.example/app";
    // Watchlist size allowed without a paid entitlement.
    private static final int FREE_WATCHLIST_LIMIT = 5;
    // Bottom tabs: name understood by NavClickListener, label.
    private static final String[][] TABS = {
            {"options", "Options"}, {"screener", "Screener"}, {"watchlist", "Watchlist"},
            {"monitor", "Monitor"}, {"settings", "Settings"}};

    // Rows: dialing code without "+", ISO country codes, English name, Chinese name. The first
    // eight are the popular ones starred in the picker.
    public static final String[][] countryCodes = {
            {"86", "CN", "China", "中国"},
            {"1", "US,CA", "United States / Canada", "美国 / 加拿大"},
            {"852", "HK", "Hong Kong", "中国香港"},
            {"853", "MO", "Macau", "中国澳门"},
            {"886", "TW", "Taiwan", "中国台湾"},
            {"65", "SG", "Singapore", "新加坡"},
            {"44", "GB", "United Kingdom", "英国"},
            {"81", "JP", "Japan", "日本"},
            {"82", "KR", "South Korea", "韩国"},
            {"61", "AU", "Australia", "澳大利亚"},
            {"64", "NZ", "New Zealand", "新西兰"},
            {"49", "DE", "Germany", "德国"},
            {"33", "FR", "France", "法国"},
            {"39", "IT", "Italy", "意大利"},
            {"34", "ES", "Spain", "西班牙"},
            {"31", "NL", "Netherlands", "荷兰"},
            {"41", "CH", "Switzerland", "瑞士"},
            {"60", "MY", "Malaysia", "马来西亚"},
            {"66", "TH", "Thailand", "泰国"},
            {"91", "IN", "India", "印度"},
            {"971", "AE", "United Arab Emirates", "阿联酋"}};

    private AppUtils() {
    }

    // ---- networking

    // Sends a GET, or a JSON POST when body is given, and returns the response text (the error
    // body for 400 and above). The status goes to statusOut[0].
    private static String send(String url, String token, JSONObject body, int timeoutMs, int[] statusOut) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? BASE + url : url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            statusOut[0] = status;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; in != null && (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    // Plain GET without the session; the body is returned whatever the status.
    public static String fetchUrl(int timeoutMs, String url) throws IOException {
        return send(url, null, null, timeoutMs, new int[1]);
    }

    // GET with the session token; HTTP 400 and above throw HttpException with the status.
    public static String fetchUrlOrThrow(int timeoutMs, Context ctx, String url) throws IOException {
        int[] status = new int[1];
        String body = send(url, getAuthToken(ctx), null, timeoutMs, status);
        if (status[0] >= 400) throw new HttpException(status[0], "HTTP " + status[0] + " " + url);
        return body;
    }

    public static void addAuthHeader(Context ctx, HttpURLConnection c) {
        String token = getAuthToken(ctx);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
    }

    // Authenticated JSON POST that never throws: status -1 when no answer came, data stays empty
    // when the body is not JSON.
    public static ResponseHolder postApi(Context ctx, String path, JSONObject body) {
        ResponseHolder r = new ResponseHolder();
        int[] status = {-1};
        try {
            r.data = new JSONObject(send(path, getAuthToken(ctx), body, 15000, status));
        } catch (Exception e) {
            Log.w("AppUtils", "post " + path, e);
        }
        r.status = status[0];
        return r;
    }

    public static ResponseHolder postJson(Context ctx, String path, JSONObject body) {
        return postApi(ctx, path, body);
    }

    public static JSONObject postAppRequest(String path, JSONObject body, int[] statusOut, String token) throws IOException, JSONException {
        return new JSONObject(send(path, token, body, 10000, statusOut));
    }

    // Phone login (200) or registration (201); a created account sets rememberMe so the caller
    // can say so.
    public static SessionState phoneAuth(String path, String phone, String code, int expectedStatus) {
        SessionState s = new SessionState();
        try {
            int[] status = new int[1];
            JSONObject resp = postAppRequest(path, new JSONObject().put("phone", phone).put("code", code), status, null);
            if (status[0] == expectedStatus) {
                s.token = resp.getString("token");
                s.userName = resp.optString("name", phone);
                s.rememberMe = expectedStatus == 201;
                s.signedIn = true;
            } else {
                s.error = resp.optString("error", "http_" + status[0]);
            }
        } catch (Exception e) {
            Log.e("AppAuth", "phoneAuth", e);
            s.signedIn = false;
            s.error = e.getMessage();
        }
        return s;
    }

    // ---- session

    public static String getAuthToken(Context ctx) {
        return ctx.getSharedPreferences("app_auth", Context.MODE_PRIVATE).getString("token", null);
    }

    public static boolean isLoggedIn(Context ctx) {
        return !TextUtils.isEmpty(getAuthToken(ctx));
    }

    public static void saveAuth(Context ctx, String token, String emailOrName) {
        ctx.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().putString("token", token).putString("user_email", emailOrName).apply();
    }

    // Drops the stored session and entitlement and opens the sign-in screen, which returns here
    // after a login. showToast tells the user the session ran out.
    public static void handleSessionExpired(Activity a, boolean showToast) {
        a.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().clear().apply();
        a.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE).edit().clear().apply();
        if (showToast) Toast.makeText(a, R.string.login_expired, Toast.LENGTH_LONG).show();
        a.startActivity(new Intent(a, AuthActivity.class).putExtra("return_after_login", true));
    }

    // A denied feature: signed-out users go to sign-in, signed-in ones to the subscription screen.
    public static void redirectToLogin(Activity a) {
        if (isLoggedIn(a)) a.startActivity(new Intent(a, SubscribeActivity.class));
        else a.startActivity(new Intent(a, AuthActivity.class).putExtra("return_after_login", true));
    }

    // ---- entitlement

    public static void fetchEntitlement(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE);
        try {
            JSONObject e = new JSONObject(fetchUrlOrThrow(10000, ctx, BASE + "/entitlement"));
            HashSet<String> features = new HashSet<>();
            JSONArray f = e.optJSONArray("features");
            for (int i = 0; f != null && i < f.length(); i++) features.add(f.optString(i));
            p.edit().putString("status", e.optString("status", "free")).putInt("days_left", e.optInt("days_left"))
                    .putLong("expires_at", e.optLong("expires_at")).putStringSet("features", features).apply();
        } catch (HttpException e) {
            // The server refused this session, so no entitlement is kept for it.
            p.edit().clear().apply();
        } catch (Exception e) {
            Log.w("AppUtils", "entitlement", e);
        }
    }

    public static RequestState loadEntitlement(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE);
        RequestState s = new RequestState();
        s.key = p.getString("status", "free");
        s.count = p.getInt("days_left", 0);
        s.timestamp = p.getLong("expires_at", 0);
        s.ids.addAll(p.getStringSet("features", new HashSet<>()));
        return s;
    }

    public static boolean isPaidUser(Context ctx) {
        String status = ctx.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE).getString("status", "");
        return "pro".equals(status) || "trial".equals(status);
    }

    // False, after offering the upgrade, when a free user's watchlist is full.
    public static boolean canAddWatchlistItem(Activity a, int currentSize) {
        if (currentSize < FREE_WATCHLIST_LIMIT || isPaidUser(a)) return true;
        upgradeDialog(a, "Free accounts can keep " + FREE_WATCHLIST_LIMIT + " stocks in the watchlist. Upgrade for more.", 1);
        return false;
    }

    public static void showUpgradePrompt(Activity a) {
        upgradeDialog(a, a.getString(R.string.trial_required), 0);
    }

    private static void upgradeDialog(Activity a, String message, int mode) {
        new AlertDialog.Builder(a).setTitle(R.string.subscribe_title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new SubscribeDialogClickListener(a, mode))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // A 401/403 on a member feature: sign-in for a signed-out user, the upgrade offer otherwise.
    public static void handleFailure(Activity a) {
        if (isLoggedIn(a)) showUpgradePrompt(a);
        else redirectToLogin(a);
    }

    // ---- watchlist: a JSON array of {"code","name","market"} in prefs "watchlist"

    private static JSONArray watchlist(Context ctx) {
        try {
            return new JSONArray(ctx.getSharedPreferences("watchlist", Context.MODE_PRIVATE).getString("items", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static int indexOf(JSONArray list, String code, String market) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && code.equalsIgnoreCase(o.optString("code")) && market.equalsIgnoreCase(o.optString("market"))) return i;
        }
        return -1;
    }

    private static void saveWatchlist(Context ctx, JSONArray list) {
        ctx.getSharedPreferences("watchlist", Context.MODE_PRIVATE).edit().putString("items", list.toString()).apply();
    }

    public static boolean isInWatchlist(Context ctx, String code, String market) {
        return indexOf(watchlist(ctx), code, market) >= 0;
    }

    // One JSON object text per entry.
    public static List<String> getWatchlist(Context ctx) {
        JSONArray list = watchlist(ctx);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) items.add(list.optString(i));
        return items;
    }

    public static void addToWatchlist(Context ctx, String code, String name, String market) {
        JSONArray list = watchlist(ctx);
        if (indexOf(list, code, market) >= 0) return;
        try {
            list.put(new JSONObject().put("code", code).put("name", name).put("market", market));
        } catch (JSONException e) {
            return;
        }
        saveWatchlist(ctx, list);
    }

    public static void removeFromWatchlist(Context ctx, String code, String market) {
        JSONArray list = watchlist(ctx);
        int i = indexOf(list, code, market);
        if (i < 0) return;
        list.remove(i);
        saveWatchlist(ctx, list);
    }

    // ---- navigation and list glue

    // Item 0 adds or removes the watchlist entry, 1 opens the chart, 2 the detail page.
    public static void showStockActions(Activity a, String code, String name, String market, UiTask onDone) {
        boolean inList = isInWatchlist(a, code, market);
        String[] items = {inList ? "Remove from watchlist" : "Add to watchlist", "Chart", "Details"};
        new AlertDialog.Builder(a).setTitle(name + " (" + code + ")")
                .setItems(items, new ConfirmDialogClickListener(inList, a, code, market, name, onDone, name)).show();
    }

    public static void openStockDetail(Activity a, String code, String name, String market) {
        a.startActivity(new Intent(a, StockDetailActivity.class).putExtra("code", code).putExtra("name", name).putExtra("market", market));
    }

    public static void bindListListeners(BaseActivity a, ListView listView, ApiTaskRunner rows) {
        listView.setOnItemClickListener(new ListItemClickListener(rows, a));
        listView.setOnItemLongClickListener(new ListItemLongClickListener(rows, a));
    }

    // Puts the page set by setContentView above a row of tabs; the current one is drawn in gold.
    public static void applyBottomTabBar(Activity a, String current) {
        ViewGroup content = a.findViewById(android.R.id.content);
        View page = content.getChildAt(0);
        content.removeView(page);
        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(a);
        bar.setBackgroundColor(Color.parseColor(isDarkMode(a) ? "#1A1D27" : "#FFFFFF"));
        for (String[] tab : TABS) {
            TextView t = new TextView(a);
            t.setText(tab[1]);
            t.setTextSize(12);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, dpToPx(a, 12), 0, dpToPx(a, 12));
            t.setSelected(tab[0].equals(current));
            t.setTextColor(Color.parseColor(t.isSelected() ? "#D4AF37" : "#8A94A6"));
            t.setOnClickListener(new NavClickListener(tab[0], current, a, 0));
            bar.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(column);
    }

    // Retry: the screen is built again and loads its data anew.
    public static void reloadData(Activity a) {
        a.recreate();
    }

    // ---- theme

    public static boolean isDarkMode(Context ctx) {
        return ctx.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).getBoolean("dark_mode", true);
    }

    public static void applyThemeBackground(Activity a) {
        a.getWindow().getDecorView().setBackgroundColor(Color.parseColor(isDarkMode(a) ? "#0F1117" : "#F5F7FA"));
    }

    // The US (international) layouts, unless the device language is Chinese.
    public static boolean isUsMarketMode(Context ctx) {
        return !"zh".equals(LocaleHelper.locale.getLanguage());
    }

    // ---- texts and views

    public static String getLocalized(Context ctx, String key) {
        return text(ctx.getResources(), ctx, key);
    }

    // The same string resources in US English.
    public static String getUsLocalized(Context ctx, String key) {
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(Locale.US);
        return text(ctx.createConfigurationContext(config).getResources(), ctx, key);
    }

    private static String text(Resources res, Context ctx, String key) {
        int id = res.getIdentifier(key, "string", ctx.getPackageName());
        return id != 0 ? res.getString(id) : key;
    }

    public static int dpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(Activity a, String text, float sp, int color) {
        return ViewFactory.createTextView(a, text, sp, color);
    }

    public static ViewGroup createCard(Activity a, String titleKey) {
        return card(a, getUsLocalized(a, titleKey));
    }

    public static LinearLayout createSectionLayout(Activity a, String titleKey) {
        return card(a, getLocalized(a, titleKey));
    }

    // A card of the detail page, the only caller, with a title line.
    private static LinearLayout card(Activity a, String title) {
        LinearLayout card = ((StockDetailActivity) a).newCard();
        TextView t = ViewFactory.createTextView(a, title, 15, ViewFactory.gold);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(t);
        return card;
    }

    // "⚑ report" line under a debate answer; a tap opens the debate feedback dialog.
    public static View createReportLink(BaseActivity a, String content) {
        TextView flag = ViewFactory.createTextView(a, "⚑ " + a.getString(R.string.report_content), 10, Color.parseColor("#8A94A6"));
        flag.setGravity(Gravity.END);
        flag.setPadding(0, 10, 0, 0);
        flag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        flag.setContentDescription(a.getString(R.string.report_content_desc));
        flag.setOnClickListener(new InputDialogClickListener(a, content, 1));
        return flag;
    }

    // ---- JSON readers (a null object reads as empty)

    // NaN when missing, null, not a number or not finite.
    public static double optFiniteDouble(JSONObject o, String key) {
        double d = o == null ? Double.NaN : o.optDouble(key);
        return Double.isInfinite(d) ? Double.NaN : d;
    }

    public static double optDoubleOrZero(JSONObject o, String key) {
        double d = optFiniteDouble(o, key);
        return Double.isNaN(d) ? 0 : d;
    }

    public static int optIntValue(JSONObject o, String key, int def) {
        return o == null ? def : o.optInt(key, def);
    }

    // Trimmed text, "" when missing or null.
    public static String optTrimmedString(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key).trim();
    }

    public static String optNonBlankString(JSONObject o, String key, String def) {
        String s = optTrimmedString(o, key);
        return s.isEmpty() ? def : s;
    }

    public static JSONArray optNonEmptyArray(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a == null || a.length() == 0 ? null : a;
    }

    public static boolean hasValue(JSONObject o, String key) {
        return !optTrimmedString(o, key).isEmpty();
    }

    public static String formatDoubleOrNA(JSONObject o, String key, String format) {
        double d = optFiniteDouble(o, key);
        return Double.isNaN(d) ? "N/A" : String.format(Locale.US, format, d);
    }

    public static boolean isFiniteNonZero(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d) && d != 0;
    }

    // "+$1,234.56" / "-$12.30".
    public static String formatSignedDollar(double d) {
        return String.format(Locale.US, "%s$%,.2f", d < 0 ? "-" : "+", Math.abs(d));
    }
}
