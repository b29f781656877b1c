// Backend replacement: a stand-in for the app's server, which can't be had. HTTPS on 127.0.0.1:443, routing on path alone.
package backend;

import static backend.Json.obj;
import static java.nio.charset.StandardCharsets.UTF_8;

import backend.Market.Sym;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's backend, replaced: accounts and sessions held in memory, billing that never takes a
 * payment, stored alerts and reports, and the market endpoints answered by {@link Api} from the
 * data set in market.json. Every placeholder host maps to this one server, so only the path counts.
 */
public final class BackendServer {
    /**
     * The one paid check (argument: the user id, i.e. the account's e-mail or phone number). Only
     * test code may swap it; nothing the server serves changes it.
     */
    public static volatile Predicate<String> paidUsers = user -> false;

    static final int FREE_WINDOW_LIMIT = 5;
    static final long CODE_TTL = 10 * 60_000L, RESEND_GAP = 60_000L;

    static final class User {
        String id, email, salt, hash;
    }

    static final class Code {
        String code, day;
        long expires, sentAt;
        int attempts, sentToday;
    }

    record Reply(int status, String type, byte[] body) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static Api api;
    private static byte[] apk;
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Code> codes = new HashMap<>();
    private static final Map<String, String> subscriptions = new HashMap<>();
    private static final Map<String, Set<String>> windowViews = new HashMap<>();
    private static final Map<String, Deque<Long>> hits = new HashMap<>();
    private static final List<Map<String, Object>> alerts = new ArrayList<>(), reports = new ArrayList<>(), crashes = new ArrayList<>();

    private BackendServer() {
    }

    /** Starts the server once; returns at once when it runs already or another server holds the port. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            Market market = Market.load(Path.of(System.getProperty("backend.data", "stubs/server/market.json")));
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance(new File(System.getProperty("backend.keystore", "target/server.jks")), pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", BackendServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            api = new Api(market);
            s.start();
            server = s;
        } catch (BindException e) {
            return;
        } catch (Exception e) {
            throw new IllegalStateException("backend replacement failed to start", e);
        }
    }

    /** Price alerts set so far (copies). */
    public static synchronized List<Map<String, Object>> alerts() {
        return copy(alerts);
    }

    /** AI-content reports received so far (copies); a deleted account's reports keep no user. */
    public static synchronized List<Map<String, Object>> reports() {
        return copy(reports);
    }

    /** Crash reports received so far (copies). */
    public static synchronized List<Map<String, Object>> crashReports() {
        return copy(crashes);
    }

    /** The code last sent to an e-mail address or a phone number (what its owner reads), or null. */
    public static synchronized String sentCode(String to) {
        Code c = codes.get(to.startsWith("+") ? "phone:" + to : "email:" + to.toLowerCase(Locale.ROOT));
        return c == null ? null : c.code;
    }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        list.forEach(e -> out.add(new LinkedHashMap<>(e)));
        return out;
    }

    // ---- HTTP plumbing ----

    static final class Req {
        final String path, token, addr, host;
        final Map<String, String> q = new HashMap<>();
        final Map<String, Object> body;

        @SuppressWarnings("unchecked")
        Req(HttpExchange ex) throws IOException {
            addr = ex.getRemoteAddress().getAddress().getHostAddress();
            URI uri = ex.getRequestURI();
            path = uri.getPath();
            if (uri.getRawQuery() != null) {
                for (String kv : uri.getRawQuery().split("&")) {
                    int i = kv.indexOf('=');
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
            body = text.isEmpty() ? new HashMap<>() : (Map<String, Object>) Json.parse(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            host = ex.getRequestHeaders().getFirst("Host");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }

        String str(String key) {
            Object v = body.get(key);
            return v == null ? "" : v.toString().trim();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(new Req(ex));
        } catch (IllegalArgumentException | ClassCastException e) {
            reply = fail(400, "bad_request");
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, "server_error");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body());
        }
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(body).getBytes(UTF_8));
    }

    /** The usual envelope: code 0 and the data object. */
    static Reply ok(Object data) {
        return json(200, obj("code", 0, "data", data));
    }

    /** One error body for every client: "error" for the auth and billing screens, "code"/"msg" for the rest. */
    static Reply fail(int status, String error) {
        return json(status, obj("code", status, "error", error, "msg", error));
    }

    static Reply html(int status, String page) {
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    static synchronized String user(Req r) {
        return r.token == null ? null : tokens.get(r.token);
    }

    static Reply unauthorized(Req r) {
        return fail(401, r.token == null ? "missing_token" : "invalid_token");
    }

    static Sym sym(String code) {
        return api.m.sym(code);
    }

    static int intParam(Req r, String key, int def) {
        String v = r.q.get(key);
        return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
    }

    static Reply route(Req r) {
        String p = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String user = user(r);
        boolean signedIn = user != null;
        switch (p) {
            case "/app/auth/send_code": return sendEmailCode(r);
            case "/app/auth/register": return register(r);
            case "/app/auth/login": return login(r);
            case "/app/auth/phone/code": return sendPhoneCode(r);
            case "/app/auth/phone/login": return phoneAuth(r, false);
            case "/app/auth/phone/register": return phoneAuth(r, true);
            case "/app/auth/change-password": return changePassword(r, user);
            case "/app/delete_account": return deleteAccount(r, user);
            case "/app/entitlement": return signedIn ? entitlement(user) : unauthorized(r);
            case "/app/paypal/create": return paypalCreate(r, user);
            case "/app/paypal/verify": return paypalVerify(r, user);
            case "/app/paypal/approve": return approvePage(r);
            case "/app/report_ai": return reportAi(r, user);
            case "/api/app/crash-report": return crashReport(r);
            case "/api/app/version": return ok(release());
            case "/download/app-update.apk": return new Reply(200, "application/vnd.android.package-archive", apk());
            case "/api/app/ai/chat": return chat(r, user);
            case "/api/app/candidates":
                return r.token != null && !signedIn ? unauthorized(r) : ok(api.candidates(intParam(r, "limit", 50)));
            case "/api/app/catalyst/today": return ok(api.catalyst());
            case "/api/app/debate": return debate(r, user);
            case "/api/app/etf": return ok(api.etf());
            case "/api/market/overview": return ok(api.overview());
            case "/api/app/messages": return ok(api.messages());
            case "/api/app/options/flow": return ok(api.optionsFlow());
            case "/api/app/portfolio/risk": return signedIn ? ok(api.portfolioRisk()) : unauthorized(r);
            case "/api/app/portfolio": return ok(api.portfolio());
            case "/api/app/history/stats": return ok(api.stats());
            case "/api/app/history/trades": return ok(api.trades(intParam(r, "limit", 30)));
            case "/api/app/strategy/generate": return strategy(r, user);
            case "/api/app/backtest/custom": return ok(api.custom(r.q));
            case "/api/app/backtest/presets": return ok(api.presets());
            case "/api/app/news": return ok(api.news(r.q.get("q")));
            case "/api/app/signals": return r.token != null && !signedIn ? unauthorized(r) : ok(api.signals());
            case "/api/app/screener": return ok(api.screener(r.q.get("q")));
            case "/api/app/quotes": return ok(api.quotes(r.q.get("codes")));
            case "/api/app/indices": return ok(api.indices());
            case "/api/app/index_constituents": {
                Sym s = sym(r.q.get("symbol"));
                return s != null && s.kind.equals("index") ? ok(api.constituents(s)) : fail(404, "unknown_index");
            }
            case "/api/app/dragon":
            case "/api/app/sr": {
                Sym s = sym(r.q.get("code"));
                return s == null ? fail(404, "unknown_symbol") : ok(p.endsWith("sr") ? api.sr(s) : api.dragon(s));
            }
            case "/api/app/alerts": return alert(r, user);
            case "/chan/api/window": return window(r, user);
            case "/chan/api/structure": {
                Sym s = sym(r.q.get("symbol"));
                return !signedIn ? unauthorized(r) : s == null ? fail(404, "unknown_symbol") : json(200, api.structure(s));
            }
            case "/m": return html(200, Pages.app());
            case "/support": return html(200, Pages.support(api, release()));
            default:
                break;
        }
        String[] part = p.split("/");
        if (p.startsWith("/news/") && part.length == 3) {
            Map<String, Object> item = api.newsItem(part[2]);
            return item == null ? html(404, Pages.notFound()) : html(200, Pages.news(item));
        }
        if (!p.startsWith("/api/app/") || part.length < 5) return fail(404, "not_found");
        Sym s = sym(part[4]);
        String kind = part[3] + (part.length > 5 ? "/" + part[5] : "");
        switch (kind) {
            case "composite": return ok(api.composite(part[4]));
            case "stocks/detail":
                if (!signedIn) return unauthorized(r);
                if (!paidUsers.test(user)) return fail(403, "member_locked");
                return s == null || !s.kind.equals("stock") ? ok(obj()) : ok(api.detail(s));
            case "stocks/score-history":
                return !signedIn ? unauthorized(r) : s == null ? fail(404, "unknown_symbol") : ok(api.scoreHistory(s));
            default:
                break;
        }
        if (s == null) return fail(404, "unknown_symbol");
        switch (kind) {
            case "stock": return ok(api.keyStats(s));
            case "insider": return s.kind.equals("stock") ? ok(api.insider(s)) : fail(404, "no_insider_data");
            case "company-news": return ok(api.companyNews(s));
            case "kline": return json(200, api.kline(s, intParam(r, "days", 180)));
            case "intraday": return json(200, api.intraday(s));
            default: return fail(404, "not_found");
        }
    }

    // ---- accounts ----

    static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void setPassword(User u, String password) {
        u.salt = newToken().substring(0, 16);
        u.hash = hash(u.salt, password);
    }

    /** Null when acceptable, else the error code: 8-64 characters with a letter and a digit. */
    static String passwordProblem(String pw) {
        if (pw.length() > 64) return "password_too_long";
        return pw.length() >= 8 && pw.matches(".*[A-Za-z].*") && pw.matches(".*\\d.*") ? null : "weak_password";
    }

    /** Counts one more event under key; true when more than max fell within the window. */
    static synchronized boolean limited(String key, int max, long windowMs) {
        long now = System.currentTimeMillis();
        Deque<Long> d = hits.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!d.isEmpty() && now - d.peekFirst() > windowMs) d.pollFirst();
        d.addLast(now);
        return d.size() > max;
    }

    static synchronized Reply issue(int status, User u) {
        String token = newToken();
        tokens.put(token, u.id);
        return json(status, obj("token", token, "name", u.id));
    }

    /** Sends (here: answers with) a 6-digit code; at most one a minute and ten a day per address. */
    static synchronized Reply sendCode(String key, boolean phone) {
        long now = System.currentTimeMillis();
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        Code c = codes.get(key);
        if (c != null && now - c.sentAt < RESEND_GAP) {
            return json(429, obj("error", phone ? "rate_limited_phone" : "rate_limited_email",
                    "retry_after", (int) ((RESEND_GAP - (now - c.sentAt) + 999) / 1000)));
        }
        int sent = c != null && today.equals(c.day) ? c.sentToday : 0;
        if (sent >= 10) {
            long midnight = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000;
            return json(429, obj("error", phone ? "rate_limited_phone_daily" : "rate_limited_email",
                    "retry_after", (int) ((midnight - now) / 1000)));
        }
        c = new Code();
        c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        c.sentAt = now;
        c.expires = now + CODE_TTL;
        c.day = today;
        c.sentToday = sent + 1;
        codes.put(key, c);
        return json(200, obj("dev_code", c.code));
    }

    /** Null when the code matches (and is then used up if consume), else the error reply. */
    static synchronized Reply checkCode(String key, String code, boolean consume) {
        Code c = codes.get(key);
        if (c == null || c.expires < System.currentTimeMillis()) return fail(400, "code_invalid_or_expired");
        if (!c.code.equals(code)) {
            if (++c.attempts >= 5) {
                codes.remove(key);
                return fail(429, "too_many_attempts");
            }
            return fail(400, "code_invalid_or_expired");
        }
        if (consume) codes.remove(key);
        return null;
    }

    static synchronized Reply sendEmailCode(Req r) {
        String email = r.str("email").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(400, "invalid_email");
        return users.containsKey(email) ? fail(409, "email_exists") : sendCode("email:" + email, false);
    }

    static synchronized Reply register(Req r) {
        String email = r.str("email").toLowerCase(Locale.ROOT), password = r.str("password");
        String problem = passwordProblem(password);
        if (problem != null) return fail(400, problem);
        if (users.containsKey(email)) return fail(409, "email_exists");
        Reply bad = checkCode("email:" + email, r.str("code"), true);
        if (bad != null) return bad;
        User u = new User();
        u.id = u.email = email;
        setPassword(u, password);
        users.put(u.id, u);
        return issue(201, u);
    }

    static synchronized Reply login(Req r) {
        User u = users.get(r.str("email").toLowerCase(Locale.ROOT));
        if (u == null || u.hash == null || !u.hash.equals(hash(u.salt, r.str("password")))) {
            return fail(401, "invalid_credentials");
        }
        return issue(200, u);
    }

    static synchronized Reply sendPhoneCode(Req r) {
        String phone = r.str("phone");
        boolean valid = phone.startsWith("+86") ? phone.matches("\\+861[3-9]\\d{9}") : phone.matches("\\+\\d{6,17}");
        return valid ? sendCode("phone:" + phone, true) : fail(400, "invalid_phone");
    }

    /** Phone login (200) or registration (201); an unknown number at login leaves the code unused. */
    static synchronized Reply phoneAuth(Req r, boolean register) {
        String phone = r.str("phone");
        Reply bad = checkCode("phone:" + phone, r.str("code"), false);
        if (bad != null) return bad;
        User u = users.get(phone);
        if (register == (u != null)) return fail(register ? 409 : 404, register ? "phone_exists" : "phone_not_registered");
        codes.remove("phone:" + phone);
        if (register) {
            u = new User();
            u.id = phone;
            users.put(phone, u);
        }
        return issue(register ? 201 : 200, u);
    }

    static synchronized Reply changePassword(Req r, String user) {
        if (user == null) return unauthorized(r);
        User u = users.get(user);
        if (u.hash == null) return fail(400, "no_password_set");
        if (!u.hash.equals(hash(u.salt, r.str("old_password")))) {
            return limited("pw:" + user, 5, 10 * 60_000L) ? fail(429, "rate_limited") : fail(400, "wrong_old_password");
        }
        String problem = passwordProblem(r.str("new_password"));
        if (problem != null) return fail(400, problem);
        setPassword(u, r.str("new_password"));
        return json(200, obj("ok", true));
    }

    static synchronized Reply deleteAccount(Req r, String user) {
        if (user == null) return unauthorized(r);
        boolean active = paidUsers.test(user);
        users.remove(user);
        tokens.values().removeIf(user::equals);
        alerts.removeIf(a -> user.equals(a.get("user")));
        subscriptions.values().removeIf(user::equals);
        windowViews.keySet().removeIf(k -> k.startsWith(user + "|"));
        reports.forEach(rep -> {
            if (user.equals(rep.get("user"))) rep.put("user", null);
        });
        return ok(obj("active_subscription", active));
    }

    // ---- billing: never takes a payment ----

    static Reply entitlement(String user) {
        boolean paid = paidUsers.test(user);
        return json(200, obj("ok", true, "status", paid ? "pro" : "free", "days_left", 0, "expires_at", 0L,
                "features", paid ? List.of("ai_chat", "debate", "stock_detail", "structure_unlimited") : List.of()));
    }

    static synchronized Reply paypalCreate(Req r, String user) {
        if (user == null) return unauthorized(r);
        if (users.get(user).email == null) return fail(400, "paypal_email_required");
        if (limited("pay:" + user, 5, 10 * 60_000L)) return fail(429, "rate_limited");
        String id = "SUB-" + newToken().substring(0, 16).toUpperCase(Locale.ROOT);
        subscriptions.put(id, user);
        return json(200, obj("ok", true, "subscription_id", id, "approve_url", "https://app.example/app/paypal/approve?id=" + id));
    }

    static synchronized Reply paypalVerify(Req r, String user) {
        if (user == null) return unauthorized(r);
        if (!user.equals(subscriptions.get(r.str("subscription_id")))) return fail(404, "subscription_not_found");
        return json(200, obj("ok", false, "error", "approval_pending"));
    }

    static synchronized Reply approvePage(Req r) {
        String id = r.q.getOrDefault("id", "");
        return subscriptions.containsKey(id) ? html(200, Pages.approve(id)) : html(404, Pages.notFound());
    }

    // ---- stored items ----

    static synchronized Reply reportAi(Req r, String user) {
        if (user == null) return unauthorized(r);
        if (r.str("note").length() > 500) return fail(400, "note_too_long");
        reports.add(obj("user", user, "source", r.str("source"), "reason", r.str("reason"), "message", r.str("message"), "note", r.str("note")));
        return ok(obj());
    }

    static synchronized Reply crashReport(Req r) {
        crashes.add(obj("crash", r.str("crash")));
        return ok(obj());
    }

    static synchronized Reply alert(Req r, String user) {
        if (user == null) return unauthorized(r);
        Sym s = sym(r.str("code"));
        if (s == null) return fail(404, "unknown_symbol");
        alerts.add(obj("user", user, "code", s.code, "price", r.body.get("price"), "direction", r.str("direction")));
        return ok(obj());
    }

    // ---- members-only and rate-limited market endpoints ----

    /**
     * The assistant screen's host (chat.example) is answered for anyone. Any other host is the chat
     * screen, for members only (401 missing or unknown token, 403 unpaid).
     */
    static Reply chat(Req r, String user) {
        if (!"chat.example".equals(r.host)) {
            if (user == null) return unauthorized(r);
            if (!paidUsers.test(user)) return fail(403, "members_only");
        }
        return ok(api.answer(r.str("message")));
    }

    static Reply debate(Req r, String user) {
        if (user == null) return unauthorized(r);
        if (!paidUsers.test(user)) return fail(403, "trial_required");
        Sym s = sym(r.q.get("code"));
        return s == null || s.kind.equals("index") ? json(200, obj("code", 404, "msg", "No data for " + r.q.get("code")))
                : ok(api.debate(s));
    }

    /**
     * The structure window: 404 outside the stock pool; unpaid users, and signed-out ones counted
     * by address, see 5 distinct stocks a day, then 429.
     */
    static synchronized Reply window(Req r, String user) {
        if (user == null && r.token != null) return unauthorized(r);
        Sym s = api.m.stock(r.q.get("symbol"));
        if (s == null) return fail(404, "not_in_pool");
        if (user != null && paidUsers.test(user)) return json(200, api.window(s, obj("member", true)));
        Set<String> seen = windowViews.computeIfAbsent((user != null ? user : "address:" + r.addr) + "|" + LocalDate.now(ZoneOffset.UTC), k -> new HashSet<>());
        if (!seen.contains(s.code) && seen.size() >= FREE_WINDOW_LIMIT) {
            return fail(429, "daily_limit");
        }
        seen.add(s.code);
        return json(200, api.window(s, obj("member", false, "remaining", FREE_WINDOW_LIMIT - seen.size(), "limit", FREE_WINDOW_LIMIT)));
    }

    static Reply strategy(Req r, String user) {
        if (user == null) return unauthorized(r);
        if (limited("strategy:" + user, 5, 60_000L)) return fail(429, "rate_limited");
        return ok(api.strategy(r.q.get("q")));
    }

    // ---- release ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> release() {
        Map<String, Object> rel = new LinkedHashMap<>((Map<String, Object>) api.m.data.get("release"));
        rel.put("url", "https://app.example/download/app-update.apk");
        rel.put("size", apk().length);
        return rel;
    }

    /** The update package: a small zip naming the release (a stand-in, not an installable app). */
    static synchronized byte[] apk() {
        if (apk == null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("release.json"));
                    zip.write(Json.write(api.m.data.get("release")).getBytes(UTF_8));
                    zip.closeEntry();
                }
                apk = out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return apk;
    }
}
