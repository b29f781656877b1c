// Backend replacement: a stand-in for the app's server, which can't be had. Builds the market endpoints' replies from the data set.
package backend;

import static backend.Json.obj;
import static backend.Market.round;

import backend.Market.Rank;
import backend.Market.Run;
import backend.Market.Sym;
import backend.Market.Trade;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each method returns the "data" object (or the whole unwrapped body) of one endpoint. */
final class Api {
    /**
     * Minimum absolute composite a stock needs to count as a pick. candidates, overview and answer
     * all compare against it, so changing it moves all three together.
     */
    static final double PICK_THRESHOLD = 1.0;
    final Market m;
    /**
     * Built lazily by house() and then reused for the life of this Api, so every portfolio, trade,
     * stats and candidate reply reads the same run.
     */
    private Run house;

    Api(Market m) {
        this.m = m;
    }

    /**
     * Dollars with thousands separators and two decimals under the US locale, e.g. 1234.5 gives
     * "$1,234.50".
     */
    static String money(double x) {
        return String.format(Locale.US, "$%,.2f", x);
    }

    /**
     * Always prints a sign and one decimal, e.g. 12 gives "+12.0%" and -3.26 gives "-3.3%".
     */
    static String signed(double x) {
        return String.format(Locale.US, "%+.1f%%", x);
    }

    /**
     * Chooses the unit by size: 2.5e12 gives "$2.50T" and 3.4e9 gives "$3.40B". Anything under a
     * billion falls to millions with one decimal, e.g. 5e8 gives "$500.0M".
     */
    static String big(double x) {
        return x >= 1e12 ? String.format(Locale.US, "$%.2fT", x / 1e12)
                : x >= 1e9 ? String.format(Locale.US, "$%.2fB", x / 1e9) : String.format(Locale.US, "$%.1fM", x / 1e6);
    }

    /**
     * Every reply is dated by the last bar of the data set, not by the clock.
     */
    String asOf() {
        return m.dates[m.last];
    }

    /**
     * Appends a fixed time of day to the last bar's date, so the update time changes only when the
     * data gains a bar.
     */
    String updateTime() {
        return asOf() + " 20:05:00";
    }

    // ---- quotes, indices, bars ----

    Map<String, Object> quote(Sym s) {
        // Price and change come from bar m.last. quotes, indices, constituents and candidate-style
        // replies build on this map.
        return obj("code", s.code, "name", s.name, "price", s.c[m.last], "change_pct", m.changePct(s, m.last));
    }

    /** Quotes with the previous close and the stop level (risk_reference). */
    Map<String, Object> quotes(String codes) {
        List<Object> out = new ArrayList<>();
        // A null list gives no quotes. Codes are split on commas without trimming, and a code
        // m.sym does not resolve is skipped rather than failing the reply.
        for (String c : codes == null ? new String[0] : codes.split(",")) {
            Sym s = m.sym(c);
            if (s == null) continue;
            Map<String, Object> q = quote(s);
            // Reads bar m.last - 1, so the series needs at least two bars.
            q.put("prev_close", s.c[m.last - 1]);
            q.put("risk_reference", Market.riskReference(s, m.last));
            out.add(q);
        }
        return obj("quotes", out);
    }

    Map<String, Object> indices() {
        List<Object> out = new ArrayList<>();
        for (Sym s : m.indices) out.add(quote(s));
        return obj("indices", out);
    }

    Map<String, Object> constituents(Sym idx) {
        List<Object> out = new ArrayList<>();
        for (Sym s : idx.members) out.add(quote(s));
        return obj("constituents", out);
    }

    Map<String, Object> kline(Sym s, int days) {
        List<Object> out = new ArrayList<>();
        // Covers bars n - days to n - 1. A days larger than n gives the whole series, and zero or
        // a negative count gives an empty list.
        for (int t = Math.max(0, m.n - days); t < m.n; t++) {
            out.add(obj("time", m.dates[t], "open", s.o[t], "high", s.h[t], "low", s.l[t], "close", s.c[t], "volume", s.v[t]));
        }
        return obj("data", out, "rt_price", s.c[m.last], "rt_change_pct", m.changePct(s, m.last));
    }

    /**
     * Five-minute bars of the last session, drawn from the daily bar: a seeded random bridge from
     * the open to the close whose up and down excursions are scaled to touch the day's high and
     * low; volume follows a U-shaped profile summing to the day's volume.
     */
    Map<String, Object> intraday(Sym s) {
        // 78 five-minute bars span 09:30 to 16:00. Seeding with the code and the bar index makes a
        // symbol give the same bars on every call for a given day.
        int t = m.last, k = 78;
        Random r = new Random(s.code.hashCode() * 31L + t);
        double[] b = new double[k + 1];
        // b is a Gaussian random walk that starts at 0.
        for (int i = 1; i <= k; i++) b[i] = b[i - 1] + r.nextGaussian();
        double bMax = 0, bMin = 0;
        for (int i = 0; i <= k; i++) {
            // Subtracting the straight line from 0 to b[k] pins both ends at 0, which turns the
            // walk into a bridge. bMax and bMin start at 0, so they stay non-negative and
            // non-positive.
            b[i] -= b[k] * i / k;
            bMax = Math.max(bMax, b[i]);
            bMin = Math.min(bMin, b[i]);
        }
        double o = s.o[t], c = s.c[t];
        // up stretches the bridge's highest point toward the room between the candle body and the
        // day's high, and down does the same for its lowest point and the low. A zero extreme gets
        // factor 0 rather than a division by zero.
        double up = bMax == 0 ? 0 : (s.h[t] - Math.max(o, c)) / bMax, down = bMin == 0 ? 0 : (Math.min(o, c) - s.l[t]) / -bMin;
        double[] p = new double[k + 1];
        // Each point is the open-to-close line plus the bridge, scaled by up above the line and by
        // down below it. p[0] is therefore the open and p[k] the close.
        for (int i = 0; i <= k; i++) p[i] = o + (c - o) * i / k + b[i] * (b[i] > 0 ? up : down);
        double wsum = 0;
        double[] w = new double[k];
        for (int i = 0; i < k; i++) {
            // x runs from about -0.49 to 0.49. The weight is about 2.46 at the first and last bars
            // and about 1.0 at midday, which gives the U shape.
            double x = (i + 0.5) / k - 0.5;
            w[i] = 1 + 6 * x * x;
            wsum += w[i];
        }
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < k; i++) {
            // Bar i starts at 09:30 plus 5*i minutes, e.g. i = 77 gives 15:55.
            int minute = 9 * 60 + 30 + 5 * i;
            // A bar's high and low reach slightly past its own open and close, by a random amount
            // scaled at 0.05%. They are then clamped into the day's range, so no bar leaves the
            // daily bar.
            double hi = Math.min(s.h[t], Math.max(p[i], p[i + 1]) * (1 + 0.0005 * Math.abs(r.nextGaussian())));
            double lo = Math.max(s.l[t], Math.min(p[i], p[i + 1]) * (1 - 0.0005 * Math.abs(r.nextGaussian())));
            // Bar volume is the day's volume times the bar's share of the weights, rounded per
            // bar. The bars can therefore sum to a few shares more or less than the daily volume.
            out.add(obj("time", String.format(Locale.US, "%s %02d:%02d", m.dates[t], minute / 60, minute % 60),
                    "open", round(p[i], 2), "high", round(hi, 2), "low", round(lo, 2), "close", round(p[i + 1], 2),
                    "volume", Math.round(s.v[t] * w[i] / wsum)));
        }
        return obj("data", out, "rt_price", s.c[t], "rt_change_pct", m.changePct(s, t));
    }

    Map<String, Object> sr(Sym s) {
        // lv[0] holds the support levels and lv[1] the resistance levels; list() rounds each to
        // cents.
        double[][] lv = m.levels(s);
        return obj("support", list(lv[0]), "resistance", list(lv[1]));
    }

    /** The moving-average ribbon (5 to 120 days) at the last bar. */
    Map<String, Object> dragon(Sym s) {
        List<Object> lines = new ArrayList<>();
        // Five simple averages of the close at the last bar. The line name is built from the
        // length, so adding a length here needs no other change.
        for (int len : new int[]{5, 10, 20, 60, 120}) {
            lines.add(obj("name", "MA" + len, "price", round(Market.sma(s.c, m.last, len), 2)));
        }
        return obj("lines", lines);
    }

    /**
     * Rounds each level to two decimals and keeps the input order.
     */
    static List<Object> list(double[] xs) {
        List<Object> out = new ArrayList<>();
        for (double x : xs) out.add(round(x, 2));
        return out;
    }

    Map<String, Object> structure(Sym s) {
        List<int[]> f = m.fractals(s);
        List<Object> strokes = new ArrayList<>(), pivots = new ArrayList<>();
        // Consecutive fractals are joined into strokes, so F fractals give F - 1 strokes, and
        // fewer than two give none.
        for (int i = 0; i + 1 < f.size(); i++) {
            strokes.add(obj("start", point(s, f.get(i)), "end", point(s, f.get(i + 1))));
        }
        for (double[] p : m.pivots(s, f)) {
            // Each pivot array holds its start and end bar indexes in p[0] and p[1] (stored as
            // doubles, hence the casts), and the zone's low and high in p[2] and p[3].
            pivots.add(obj("start", m.dates[(int) p[0]], "end", m.dates[(int) p[1]], "low", p[2], "high", p[3]));
        }
        return obj("symbol", s.code, "strokes", strokes, "pivots", pivots);
    }

    private Map<String, Object> point(Sym s, int[] f) {
        // f[0] is the fractal's bar index; its price comes from Market.price.
        return obj("time", m.dates[f[0]], "price", Market.price(s, f));
    }

    // ---- ranking, candidates, detail ----

    List<Object> breakdown(Rank r) {
        // desc and shown follow the order of Market.FACTOR_KEYS, FACTOR_NAMES and FACTOR_WEIGHTS,
        // index for index. Adding a factor means extending all of them and the loop bound of 6.
        String[] desc = {"Mean absolute daily move per $1B traded over 20 days; lower is more liquid.",
                "20-day volatility, annualised; calmer stocks score higher.",
                "Market value (log scale); larger companies score higher.",
                "Quick ratio: liquid assets over current liabilities.",
                "Price change over the last 126 trading days.",
                "Revenue growth over the prior year."};
        Sym s = r.s;
        // Raw values are converted back for display. raw[1] is negated before printing as a
        // percent, and raw[2] goes through Math.exp before big(), so it holds the log of the
        // market value.
        String[] shown = {String.format(Locale.US, "%.4f", r.raw[0]), String.format(Locale.US, "%.1f%%", -r.raw[1]),
                big(Math.exp(r.raw[2])), String.format(Locale.US, "%.2f", r.raw[3]), signed(r.raw[4]), signed(r.raw[5])};
        List<Object> out = new ArrayList<>();
        for (int f = 0; f < 6; f++) {
            // Strength buckets by percentile: 85 is Strong, 65 Positive, 45 Neutral and anything
            // under 40 Negative. Contribution is the factor weight times its z-score, rounded to
            // three places.
            double p = r.pct[f];
            out.add(obj("key", Market.FACTOR_KEYS[f], "name", Market.FACTOR_NAMES[f],
                    "strength", p >= 80 ? "Strong" : p >= 60 ? "Positive" : p >= 40 ? "Neutral" : "Negative",
                    "percentile", p, "contribution", round(Market.FACTOR_WEIGHTS[f] * r.z[f], 3),
                    "description", desc[f], "display_value", shown[f]));
        }
        return out;
    }

    String rankText(Rank r) {
        // Both indexes start at factor 0 and move only on a strictly higher or lower percentile,
        // so ties keep the lower factor index.
        int best = 0, worst = 0;
        for (int f = 1; f < 6; f++) {
            best = r.pct[f] > r.pct[best] ? f : best;
            worst = r.pct[f] < r.pct[worst] ? f : worst;
        }
        // The "of N" count is the size of m.stocks, not of the ranking.
        return String.format(Locale.US, "%s ranks #%d of %d on the six-factor model (composite %+.2f). Strongest: %s "
                        + "(%.0fth percentile); weakest: %s.", r.s.code, r.f9Rank, m.stocks.size(), r.composite,
                Market.FACTOR_NAMES[best], r.pct[best], Market.FACTOR_NAMES[worst]);
    }

    String brief(Rank r) {
        // Adds today's daily score and resonance count to the rank sentence; the "of 3" is fixed
        // text.
        return rankText(r) + String.format(Locale.US, " Daily score %.1f with %d of 3 resonance conditions on.", m.score(r.s),
                m.resonance(r.s, m.last));
    }

    /** One entry of the candidates list (also the base of the stock detail). */
    Map<String, Object> candidate(Rank r) {
        Sym s = r.s;
        int t = m.last;
        // riskPct is the gap from close to stop as a percent of the close, e.g. price 100 and stop
        // 95 give 5.0.
        double price = s.c[t], stop = Market.riskReference(s, t), riskPct = round((price - stop) / price * 100, 2), score = m.score(s);
        // Calling house() here means the first candidate or detail request also runs the house
        // backtest.
        int hold = house().p.hold;
        double[][] lv = m.levels(s);
        // The target is the first resistance level, or the price itself when there is none, in
        // which case risk_reward is 0.
        double target = lv[1].length > 0 ? lv[1][0] : price;
        // position_reference is 2 divided by riskPct (floored at 0.1), capped at 0.25: riskPct 5
        // gives 0.4, capped to 0.25, and riskPct 10 gives 0.2. position_pct is the same figure in
        // percent. With price 100, stop 95 and target 110, risk_reward is 10 / 5 = 2.0. is_new
        // marks a score that reached 60 on this bar after being under 60 on the bar before.
        return obj("code", s.code, "name", s.name, "sector", s.sector, "price", price,
                "change_pct", m.changePct(s, t), "score", score, "composite_score", r.composite,
                "resonance_count", m.resonance(s, t), "factor_breakdown", breakdown(r), "ai_brief", brief(r),
                "risk_reference", stop, "risk_reference_pct", riskPct,
                "position_reference", round(Math.min(0.25, 2 / Math.max(riskPct, 0.1)), 3),
                "shelf_life_days", hold, "lifecycle_text", "Valid " + hold + " trading days from " + asOf(),
                "is_new", score >= 60 && m.scores(s)[t - 1] < 60, "time_horizon", hold + " trading days",
                "side", r.composite >= 0 ? "long" : "short", "rank", r.f9Rank,
                "ns_composite", obj("rank", r.nsRank, "score", r.nsScore, "f9_rank", r.f9Rank, "k", r.k,
                        "k_of", Market.CONDITIONS.length),
                "scan_time", updateTime(),
                "risk_info", obj("entry", price, "stop", stop, "target", target,
                        "risk_reward", round((target - price) / Math.max(price - stop, 0.01), 2),
                        "position_pct", round(Math.min(25, 200 / Math.max(riskPct, 0.1)), 1)));
    }

    /** Stocks at the 4-star threshold either way (composite 1.0 or more: long; -1.0 or less: short), by composite rank. */
    Map<String, Object> candidates(int limit) {
        // Copies the ranking so that removeIf and sort leave the list from m.ranking untouched.
        List<Rank> list = new ArrayList<>(m.ranking());
        // Keeps both sides of the threshold: composite 1.3 stays as a long, -1.1 stays as a short,
        // and 0.8 is dropped.
        list.removeIf(r -> Math.abs(r.composite) < PICK_THRESHOLD);
        list.sort(Comparator.comparingInt((Rank r) -> r.nsRank));
        List<Object> out = new ArrayList<>();
        // A limit larger than the list returns every survivor.
        for (Rank r : list.subList(0, Math.min(limit, list.size()))) out.add(candidate(r));
        return obj("update_time", updateTime(), "candidates", out);
    }

    Map<String, Object> technical(Sym s) {
        int t = m.last;
        double[] c = s.c;
        // Returns are percents over 1, 5, 20 and 126 bars, and the 52-week range covers 252 bars
        // ending at the last bar. The rounded values here are what detail's risk checks and
        // debate's votes compare against.
        return obj("ma5", round(Market.sma(c, t, 5), 2), "ma20", round(Market.sma(c, t, 20), 2),
                "ma50", round(Market.sma(c, t, 50), 2), "r1d", round(Market.ret(c, t, 1), 2),
                "r5d", round(Market.ret(c, t, 5), 2), "r20d", round(Market.ret(c, t, 20), 2),
                "r6m", round(Market.ret(c, t, 126), 2), "rsi14", round(Market.rsi(c, t), 1),
                "vol20", round(Market.vol(c, t, 20), 2), "vol_ratio", round(Market.volRatio(s, t), 2),
                "hi52", Market.max(s.h, t, 252), "lo52", Market.min(s.l, t, 252));
    }

    /** The full stock detail: the candidate entry plus structure state, raw signals, fundamentals, risks and catalysts. */
    Map<String, Object> detail(Sym s) {
        // Starts from the candidate map, so detail carries every candidate field and then adds its
        // own keys to the same map.
        Rank r = m.rank(s);
        Map<String, Object> d = candidate(r);
        double price = s.c[m.last], eps = s.num("eps"), de = s.num("debt_equity");
        d.put("market_name", "US");
        // Fewer than four fractals abstain. Otherwise k of 4 or more reads as uptrend, 2 or fewer
        // as downtrend, and exactly 3 as range.
        d.put("northstar", obj("structure", obj("structure_state", m.fractals(s).size() < 4 ? "ABSTAIN_INSUFFICIENT_STRUCTURE"
                : r.k >= 4 ? "UPTREND" : r.k <= 2 ? "DOWNTREND" : "RANGE")));
        Map<String, Object> sig = new LinkedHashMap<>();
        // Only factors 0 to 4 are copied; the sixth raw value stays out of signals.
        for (int f = 0; f < 5; f++) sig.put(Market.FACTOR_KEYS[f], round(r.raw[f], 4));
        d.put("signals", sig);
        // shares_b is in billions of shares, so shares times price times 1000 gives market cap in
        // millions: 2.5 and 100 give 250000.0. debt_ratio turns debt to equity into debt over
        // capital, e.g. 1.5 gives 60.0.
        d.put("fundamentals", obj("market_cap", round(s.num("shares_b") * price * 1000, 1), "roe", round(eps / s.num("bvps") * 100, 2),
                "gross_profit_ratio", s.num("gross_margin"), "net_profit_ratio", s.num("net_margin"),
                "revenue_yoy", s.num("rev_growth"), "speed_ratio", s.num("quick_ratio"),
                "current_ratio", s.num("current_ratio"), "debt_ratio", round(de / (1 + de) * 100, 2), "eps", eps,
                "per", round(price / eps, 2), "pbr", round(price / s.num("bvps"), 2),
                "earnings_yield", round(eps / price * 100, 2)));
        Map<String, Object> tech = technical(s);
        d.put("technical", tech);
        List<Object> risks = new ArrayList<>();
        // Each risk line is checked on its own, so a stock can show none, some or all four.
        if ((double) tech.get("vol20") > 40) {
            risks.add(String.format(Locale.US, "High volatility: %.1f%% annualised over 20 days.", (double) tech.get("vol20")));
        }
        if ((double) tech.get("rsi14") > 70) {
            risks.add(String.format(Locale.US, "Overbought: RSI(14) %.1f.", (double) tech.get("rsi14")));
        }
        if (price < (double) tech.get("ma50")) {
            risks.add("Trading below its 50-day average " + money((double) tech.get("ma50")) + ".");
        }
        if (s.num("earn_growth") < 0) {
            risks.add(String.format(Locale.US, "Earnings shrinking %.1f%% year over year.", s.num("earn_growth")));
        }
        d.put("risks", risks);
        List<Object> cats = new ArrayList<>();
        // events lists newest first, so the five catalysts are the most recent ones; the loop
        // still walks every event.
        for (Map<String, Object> e : events(s, 0)) {
            if (cats.size() < 5) {
                cats.add(obj("title", e.get("title"), "detail", e.get("summary")));
            }
        }
        d.put("catalysts", cats);
        return d;
    }

    /** Key stats and fundamentals of the stock page. */
    Map<String, Object> keyStats(Sym s) {
        int t = m.last;
        // Beta is measured against ^GSPC, read bar for bar against the stock over the same
        // indexes.
        Sym spx = m.syms.get("^GSPC");
        double cov = 0, var = 0, ms = 0, mm = 0;
        // Mean daily simple return of each series over bars 1 to t.
        for (int k = 1; k <= t; k++) {
            ms += s.c[k] / s.c[k - 1] - 1;
            mm += spx.c[k] / spx.c[k - 1] - 1;
        }
        ms /= t;
        mm /= t;
        // Covariance over market variance gives beta; the shared 1/t cancels, so sums are enough.
        // A stock that moves exactly twice the index every day gets 2.0.
        for (int k = 1; k <= t; k++) {
            double a = s.c[k] / s.c[k - 1] - 1 - ms, b = spx.c[k] / spx.c[k - 1] - 1 - mm;
            cov += a * b;
            var += b * b;
        }
        double price = s.c[t];
        // Only stocks get a market cap, a short float and fundamentals; every other kind returns
        // key_stats alone.
        Map<String, Object> key = obj("market_cap", s.kind.equals("stock") ? big(s.num("shares_b") * 1e9 * price) : "N/A",
                "52w_high", Market.max(s.h, t, 252), "52w_low", Market.min(s.l, t, 252), "beta", round(cov / var, 2),
                "avg_volume", String.format(Locale.US, "%.1fM", Market.sma(s.v, t, 20) / 1e6));
        if (!s.kind.equals("stock")) return obj("key_stats", key);
        key.put("short_float", s.num("short_float"));
        double eps = s.num("eps");
        // P/E ratios divide the close by eps, e.g. price 150 and eps 6 give 25.0.
        return obj("key_stats", key, "fundamentals", obj("per", round(price / eps, 2),
                "forward_pe", round(price / s.num("fwd_eps"), 2), "pbr", round(price / s.num("bvps"), 2),
                "roe", round(eps / s.num("bvps") * 100, 2), "debt_ratio", s.num("debt_equity"),
                "profit_margin", s.num("net_margin"), "revenue_growth", s.num("rev_growth"),
                "earnings_growth", s.num("earn_growth")));
    }

    Map<String, Object> scoreHistory(Sym s) {
        List<Object> pts = new ArrayList<>();
        double[] sc = m.scores(s);
        // At most the last 120 bars, and never a bar before 50, e.g. n = 100 gives bars 50 to 99.
        for (int t = Math.max(50, m.n - 120); t < m.n; t++) pts.add(obj("date", m.dates[t], "score", sc[t]));
        return obj("points", pts);
    }

    Map<String, Object> composite(String symbol) {
        List<Rank> all = m.ranking();
        // ranked and total both carry the ranking's size.
        Map<String, Object> meta = obj("ranked", all.size(), "total", all.size(),
                "note", "Research ranking over this server's " + all.size() + " stocks: F9 rank position (60%) and the count of "
                        + "6 objective structure conditions (40%). Not investment advice.");
        Sym s = m.stock(symbol);
        // A symbol that m.stock does not resolve still gets the meta, with a reason in place of
        // the composite.
        if (s == null) return obj("reason", "outside_f9_universe", "meta", meta);
        Rank r = m.rank(s);
        return obj("composite", obj("rank", r.nsRank, "score", r.nsScore, "f9_rank", r.f9Rank, "f9_pct", r.f9Pct,
                "k", r.k, "k_of", Market.CONDITIONS.length, "bar_date", asOf()), "meta", meta);
    }

    /** The "four skills" cards of the structure window, from the six conditions. */
    Map<String, Object> window(Sym s, Map<String, Object> quota) {
        // The cards pair the six conditions two by two for direction and swings, then take one
        // each for pivot and risk, each with an extra line of text.
        boolean[] ok = m.conditions(s);
        List<double[]> piv = m.pivots(s, m.fractals(s));
        // The last pivot in the list is treated as the latest; with none, the card says so.
        double[] lp = piv.isEmpty() ? null : piv.get(piv.size() - 1);
        double stop = Market.riskReference(s, m.last), price = s.c[m.last];
        String pivot = lp == null ? "No pivot zone in the last year." : String.format(Locale.US, "Latest pivot %s - %s (%s to %s).",
                money(lp[2]), money(lp[3]), m.dates[(int) lp[0]], m.dates[(int) lp[1]]);
        List<Object> cards = List.of(
                obj("title", "Direction", "items", List.of(item(0, ok), item(1, ok))),
                obj("title", "Swings", "items", List.of(item(2, ok), item(3, ok))),
                obj("title", "Pivot", "items", List.of(item(4, ok), obj("text", pivot))),
                obj("title", "Risk", "items", List.of(item(5, ok), obj("text", String.format(Locale.US,
                        "Stop reference (20-day low) %s, %.1f%% below the close.", money(stop), (price - stop) / price * 100)))));
        return obj("as_of", asOf(), "cards", cards,
                "count", obj("text", m.rank(s).k + " of " + ok.length + " structure conditions hold."), "quota", quota);
    }

    /**
     * Reads the condition text and flag by the same index, so ok must cover every index the cards
     * ask for, 0 to 5.
     */
    private static Map<String, Object> item(int i, boolean[] ok) {
        return obj("text", Market.CONDITIONS[i], "holds", ok[i]);
    }

    // ---- scanner screens ----

    Map<String, Object> signals() {
        List<Sym> hits = new ArrayList<>();
        // A score of 60 or more qualifies, and the list is sorted by score, highest first.
        for (Sym s : m.stocks) if (m.score(s) >= 60) hits.add(s);
        hits.sort(Comparator.comparingDouble((Sym s) -> -m.score(s)));
        List<Object> out = new ArrayList<>();
        for (Sym s : hits) {
            out.add(obj("code", s.code, "name", s.name, "price", s.c[m.last], "change_pct", m.changePct(s, m.last), "score", m.score(s)));
        }
        return obj("date", asOf(), "signals", out);
    }

    /**
     * Natural-language screen: words naming a code, a company, a sector or an industry pick those
     * symbols; "oversold"/"overbought"/"rsi below N"/"rsi above N", "momentum", "volume",
     * "uptrend"/"downtrend" and "pe" add conditions. A query with neither finds nothing.
     */
    Map<String, Object> screener(String q) {
        // Lower-cased once so every keyword test and regex below can assume lower case.
        String text = q == null ? "" : q.toLowerCase(Locale.ROOT);
        List<Sym> pool = new ArrayList<>(m.stocks);
        pool.addAll(m.etfs);
        List<Sym> named = new ArrayList<>();
        for (Sym s : pool) {
            // The split keeps letters, digits, & and ^, so "^gspc" survives as one word and can
            // match an index code. One-letter words are ignored.
            for (String w : text.split("[^a-z0-9&^]+")) {
                if (w.length() >= 2 && names(s, w)) {
                    named.add(s);
                    break;
                }
            }
        }
        Matcher below = Pattern.compile("rsi\\s*(?:below|under|<)\\s*(\\d+)").matcher(text);
        Matcher above = Pattern.compile("rsi\\s*(?:above|over|>)\\s*(\\d+)").matcher(text);
        // 101 and -1 are sentinels outside RSI's 0 to 100 range and mean no bound. An explicit
        // "rsi below 40" wins over "oversold", which sets 30 only when no number is given.
        double rsiMax = below.find() ? Double.parseDouble(below.group(1)) : text.contains("oversold") ? 30 : 101;
        double rsiMin = above.find() ? Double.parseDouble(above.group(1)) : text.contains("overbought") ? 70 : -1;
        boolean momentum = text.contains("momentum"), volume = text.contains("volume"), up = text.contains("uptrend"),
                down = text.contains("downtrend"), lowPe = text.matches(".*\\b(low|cheap)\\b.*\\bpe\\b.*");
        boolean anyCondition = rsiMax < 101 || rsiMin >= 0 || momentum || volume || up || down || lowPe;
        // Without a named symbol or a condition every symbol would pass, so such a query returns
        // nothing instead.
        if (named.isEmpty() && !anyCondition) return obj("results", List.of());
        List<Double> pes = new ArrayList<>();
        for (Sym s : m.stocks) pes.add(s.c[m.last] / s.num("eps"));
        pes.sort(null);
        // Index size / 2 takes the upper middle for an even count: with 10 stocks it is the
        // sixth-lowest P/E.
        double medianPe = pes.get(pes.size() / 2);
        int t = m.last;
        List<Sym> hits = new ArrayList<>();
        // Named symbols are only filtered by the conditions. With none named, every stock and ETF
        // is screened, and the low P/E condition rejects any symbol whose kind is not stock.
        for (Sym s : named.isEmpty() ? pool : named) {
            double rsi = Market.rsi(s.c, t);
            boolean ok = rsi <= rsiMax && rsi >= rsiMin
                    && (!momentum || Market.ret(s.c, t, 20) > 0)
                    && (!volume || Market.volRatio(s, t) > 1)
                    && (!up || s.c[t] > Market.sma(s.c, t, 50))
                    && (!down || s.c[t] < Market.sma(s.c, t, 50))
                    && (!lowPe || s.kind.equals("stock") && s.c[t] / s.num("eps") < medianPe);
            if (ok) hits.add(s);
        }
        hits.sort(Comparator.comparingDouble((Sym s) -> -m.score(s)));
        List<Object> out = new ArrayList<>();
        for (Sym s : hits) {
            out.add(obj("code", s.code, "name", s.name, "change_pct", m.changePct(s, t), "price", s.c[t], "score", m.score(s)));
        }
        return obj("results", out);
    }

    /** Whether a lower-case word names this symbol: its code, a word of its name, sector or industry (prefix of 4+ letters). */
    static boolean names(Sym s, String w) {
        // The code must match whole and ignores case, so codes shorter than four characters match
        // only exactly.
        if (w.equalsIgnoreCase(s.code)) return true;
        // The industry comes from info, defaulting to empty. Unlike screener's split, this split
        // drops ^.
        String words = (s.name + " " + s.sector + " " + s.info.getOrDefault("industry", "")).toLowerCase(Locale.ROOT);
        for (String x : words.split("[^a-z0-9&]+")) {
            // Both words need four or more characters, and either may be a prefix of the other:
            // "semi" matches "semiconductors", and "technology" matches a name word "tech".
            if (x.length() >= 4 && w.length() >= 4 && (x.startsWith(w) || w.startsWith(x))) return true;
        }
        return false;
    }

    Map<String, Object> etf() {
        int t = m.last;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Sym s : m.etfs) {
            double[] c = s.c;
            double ma5 = Market.sma(c, t, 5), ma20 = Market.sma(c, t, 20), ma60 = Market.sma(c, t, 60);
            // trend adds 40 for a close above MA20, 30 for MA5 above MA20 and 30 for MA20 above
            // MA60, so it is 0, 30, 40, 60, 70 or 100.
            double trend = (c[t] > ma20 ? 40 : 0) + (ma5 > ma20 ? 30 : 0) + (ma20 > ma60 ? 30 : 0);
            // mom is 50 plus 5 points per percent of 20-day return, e.g. +4% gives 70. calm loses
            // 3 points per volatility point, e.g. 20 gives 40. With trend 70 the total is 0.4*70 +
            // 0.4*70 + 0.2*40 = 64.0.
            double mom = Market.clamp(50 + 5 * Market.ret(c, t, 20), 0, 100), vol = Market.vol(c, t, 20);
            double calm = Market.clamp(100 - 3 * vol, 0, 100), stop = Market.riskReference(s, t);
            all.add(obj("code", s.code, "name", s.name, "price", c[t], "change_pct", m.changePct(s, t),
                    "total_score", round(0.4 * trend + 0.4 * mom + 0.2 * calm, 1), "trend_score", trend,
                    "momentum_score", round(mom, 1), "vol_score", round(calm, 1),
                    "ma_alignment", ma5 > ma20 && ma20 > ma60 ? "bullish" : ma5 < ma20 && ma20 < ma60 ? "bearish" : "mixed",
                    "pool", s.info.get("pool"), "stop_ref", stop, "stop_pct", round((c[t] - stop) / c[t] * 100, 2)));
        }
        Sym spx = m.syms.get("^GSPC");
        boolean riskOn = spx.c[t] > Market.sma(spx.c, t, 50);
        // The 20-day S&P return, clamped to plus or minus 5 and rounded, e.g. 2.6 gives 3.
        int macro = (int) Math.round(Market.clamp(Market.ret(spx.c, t, 20), -5, 5));
        List<Object> top = new ArrayList<>(), primary = new ArrayList<>(), secondary = new ArrayList<>();
        // Sorted best first before the split. Top picks are the two best of the primary pool, and
        // both other lists stay in score order.
        all.sort(Comparator.comparingDouble((Map<String, Object> e) -> -(double) e.get("total_score")));
        // With the S&P above its 50-day average the primary pool is equity, otherwise defensive;
        // each ETF's info is compared against that pool name.
        String primaryPool = riskOn ? "equity" : "defensive";
        for (Map<String, Object> e : all) {
            if (top.size() < 2 && e.get("pool").equals(primaryPool)) {
                top.add(e);
            } else {
                (e.get("pool").equals(primaryPool) ? primary : secondary).add(e);
            }
        }
        return obj("etf_pool", obj("env_label", riskOn ? "Risk-on" : "Risk-off", "primary_pool", primaryPool, "macro_score", macro),
                "update_time", updateTime(), "top_picks", top, "primary_etfs", primary, "secondary_etfs", secondary);
    }

    Map<String, Object> overview() {
        int t = m.last;
        Sym spx = m.syms.get("^GSPC");
        double[] c = spx.c;
        boolean above50 = c[t] > Market.sma(c, t, 50), rising = Market.sma(c, t, 20) > Market.sma(c, t, 50);
        // Keyed by resonance count, so the distribution comes out in ascending count order.
        Map<Integer, Integer> dist = new java.util.TreeMap<>();
        Map<String, double[]> sectors = new LinkedHashMap<>();
        int candidates = 0;
        // One pass over the ranking fills three tallies: stocks per resonance count, picks over
        // the threshold, and a per-sector sum and count of 5-day returns.
        for (Rank r : m.ranking()) {
            dist.merge(m.resonance(r.s, t), 1, Integer::sum);
            candidates += Math.abs(r.composite) >= PICK_THRESHOLD ? 1 : 0;
            double[] acc = sectors.computeIfAbsent(r.s.sector, k -> new double[2]);
            acc[0] += Market.ret(r.s.c, t, 5);
            acc[1]++;
        }
        List<Object> distribution = new ArrayList<>();
        dist.forEach((k, v) -> distribution.add(obj("signal_count", k, "count", v)));
        List<Map.Entry<String, double[]>> sec = new ArrayList<>(sectors.entrySet());
        // Sectors are ordered by mean 5-day return, highest first, and the first three are
        // reported as hot.
        sec.sort(Comparator.comparingDouble((Map.Entry<String, double[]> e) -> -e.getValue()[0] / e.getValue()[1]));
        List<Object> hot = new ArrayList<>();
        for (Map.Entry<String, double[]> e : sec.subList(0, Math.min(3, sec.size()))) {
            hot.add(obj("name", e.getKey(), "ret_5d", round(e.getValue()[0] / e.getValue()[1], 2)));
        }
        // position_limit is 80 when both S&P trend checks hold, 50 when one holds and 20 when
        // neither does.
        return obj("scan_status", "Scan complete (" + asOf() + " close)", "update_time", updateTime(),
                "total_scanned", m.stocks.size(), "candidate_count", candidates,
                "position_limit", above50 && rising ? 80 : above50 || rising ? 50 : 20,
                "market_pct_5d", round(Market.ret(c, t, 5), 2), "market_pct_20d", round(Market.ret(c, t, 20), 2),
                "signal_distribution", distribution, "hot_sectors", hot);
    }

    // ---- events: news, messages, catalysts ----

    /**
     * Events a bar shows for one symbol, newest first, over the last `days` bars (0 = all): big
     * moves (twice the 20-day daily volatility), 52-week highs and lows, MA20 crossings, volume
     * spikes; for an index its daily move.
     */
    List<Map<String, Object>> events(Sym s, int days) {
        List<Map<String, Object>> out = new ArrayList<>();
        double[] c = s.c;
        // Scans back from the last bar. days 0 stops at bar 21, otherwise at n - days, never below
        // 21, so bar t - 1 always has 20 earlier closes for the volatility.
        for (int t = m.last; t >= Math.max(21, days == 0 ? 21 : m.n - days); t--) {
            // sd turns the annualised volatility of the 20 bars ending the day before into a daily
            // figure. A value of 32 gives about 2.02, so that stock needs a move of about 4% to
            // count.
            double chg = (c[t] / c[t - 1] - 1) * 100, sd = Market.vol(c, t - 1, 20) / Math.sqrt(252);
            String who = s.name + " (" + s.code + ")", at = " at " + money(c[t]);
            // Indices get exactly one move event per bar and skip all the stock checks.
            if (s.kind.equals("index")) {
                String title = s.code.equals("^VIX")
                        ? String.format(Locale.US, "%s %s to %.2f", s.name, c[t] >= c[t - 1] ? "rises" : "eases", c[t])
                        : String.format(Locale.US, "%s %s %.2f%% to %,.2f", s.name, chg >= 0 ? "gains" : "falls", Math.abs(chg), c[t]);
                // For ^VIX the direction flips, so a falling VIX is bullish and a rising one
                // bearish; for other indices a gain is bullish.
                out.add(event(s, t, "move", title, String.format(Locale.US, "%s closed the %s session at %,.2f, %s over five sessions.",
                        s.name, m.dates[t], c[t], signed(Market.ret(c, t, 5))), chg >= 0 == !s.code.equals("^VIX")));
                continue;
            }
            // sd > 0 keeps a flat series from flagging every zero move.
            if (Math.abs(chg) >= 2 * sd && sd > 0) {
                out.add(event(s, t, "move", String.format(Locale.US, "%s %s %.1f%% to %s", who, chg > 0 ? "jumps" : "drops", Math.abs(chg), money(c[t])),
                        String.format(Locale.US, "The move is %.1f times its recent daily volatility, on %.1fx average volume.",
                                Math.abs(chg) / sd, Market.volRatio(s, t)), chg > 0));
            }
            // The high or low must match or beat the 251 bars before it, a 252-bar window with
            // today. The else-if lets one bar yield a high or a low, never both, and bars before
            // 60 yield neither.
            if (t >= 60 && s.h[t] >= Market.max(s.h, t - 1, 251)) {
                out.add(event(s, t, "high", who + " sets a 52-week high" + at, "Highest level in the past year; " + s.sector + " stock with RSI "
                        + String.format(Locale.US, "%.0f.", Market.rsi(c, t)), true));
            } else if (t >= 60 && s.l[t] <= Market.min(s.l, t - 1, 251)) {
                out.add(event(s, t, "low", who + " falls to a 52-week low" + at, "Lowest level in the past year.", false));
            }
            double ma = Market.sma(c, t, 20), maPrev = Market.sma(c, t - 1, 20);
            // Compares the side of its own 20-day average the close sits on, the previous bar
            // against this one. A close equal to the average counts as below.
            if ((c[t - 1] <= maPrev) != (c[t] <= ma)) {
                boolean upx = c[t] > ma;
                out.add(event(s, t, "ma20", who + " crosses " + (upx ? "above" : "below") + " its 20-day average",
                        "Close " + money(c[t]) + " against a 20-day average of " + money(ma) + ".", upx));
            }
            double vr = Market.volRatio(s, t);
            if (vr >= 1.8) {
                out.add(event(s, t, "volume", String.format(Locale.US, "%s trades %.1fx its average volume", who, vr),
                        String.format(Locale.US, "Volume %,.0f shares; the stock moved %s.", s.v[t], signed(chg)), chg >= 0));
            }
        }
        return out;
    }

    private Map<String, Object> event(Sym s, int t, String kind, String title, String summary, boolean bullish) {
        // The id joins the date, the code without ^ and the kind. Each kind is added at most once
        // per symbol and bar, which keeps ids distinct for newsItem.
        return obj("id", m.dates[t] + "-" + s.code.replace("^", "") + "-" + kind, "date", m.dates[t], "code", s.code,
                "title", title, "summary", summary, "direction", bullish ? "bullish" : "bearish");
    }

    List<Map<String, Object>> allEvents(int days) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Sym s : m.syms.values()) all.addAll(events(s, days));
        // ISO dates sort as text. The stable sort keeps each day's events in symbol order, and
        // each symbol's events in their own order.
        all.sort(Comparator.comparing((Map<String, Object> e) -> (String) e.get("date")).reversed());
        return all;
    }

    /** The news feed, filtered to items containing every word of q (case-insensitive). */
    Map<String, Object> news(String q) {
        List<Object> out = new ArrayList<>();
        // A blank or null q gives no words, so every event passes.
        String[] words = q == null || q.isBlank() ? new String[0] : q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Map<String, Object> e : allEvents(15)) {
            Sym s = m.syms.get((String) e.get("code"));
            // A query word can match the title, summary, code or sector. Every word must appear,
            // in any order.
            String hay = (e.get("title") + " " + e.get("summary") + " " + s.code + " " + s.sector).toLowerCase(Locale.ROOT);
            boolean ok = true;
            for (String w : words) ok &= hay.contains(w);
            // The loop keeps running past 40 items but adds nothing more.
            if (ok && out.size() < 40) {
                out.add(obj("title", e.get("title"), "summary", e.get("summary"), "showTime", e.get("date") + " 16:05:00",
                        "url", "https://app.example/news/" + e.get("id"), "stockList", List.of(s.code)));
            }
        }
        return obj("fastNewsList", out);
    }

    Map<String, Object> newsItem(String id) {
        // Rebuilds every event of every symbol on each lookup; an id that is not found returns
        // null.
        for (Map<String, Object> e : allEvents(0)) if (e.get("id").equals(id)) return e;
        return null;
    }

    Map<String, Object> companyNews(Sym s) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : events(s, 0)) {
            if (out.size() < 20) {
                // The event date at 20:05 UTC, as epoch seconds.
                long at = LocalDate.parse((String) e.get("date")).atTime(20, 5).toEpochSecond(ZoneOffset.UTC);
                out.add(obj("headline", e.get("title"), "source", "Backend market desk", "datetime", at));
            }
        }
        return obj("news", out);
    }

    Map<String, Object> messages() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : allEvents(5)) {
            Sym s = m.syms.get((String) e.get("code"));
            // Index events become market messages; stock events split by direction into risk and
            // signal.
            String type = s.kind.equals("index") ? "market" : "bearish".equals(e.get("direction")) ? "risk" : "signal";
            out.add(obj("content", e.get("title") + ". " + e.get("summary"), "type", type, "timestamp", e.get("date") + " 16:05"));
        }
        return obj("messages", out);
    }

    Map<String, Object> catalyst() {
        int t = m.last;
        List<Object> scans = new ArrayList<>();
        // Two scan rows, for the previous bar and the last, each counting stocks whose score
        // reached 60.
        for (int d = t - 1; d <= t; d++) {
            int above = 0;
            for (Sym s : m.stocks) above += m.scores(s)[d] >= 60 ? 1 : 0;
            scans.add(obj("time", m.dates[d] + " 16:05", "status", "done",
                    "summary", m.stocks.size() + " stocks scanned, " + above + " scored 60 or more"));
        }
        Sym spx = m.syms.get("^GSPC"), vix = m.syms.get("^VIX");
        double r5 = Market.ret(spx.c, t, 5);
        boolean above = spx.c[t] > Market.sma(spx.c, t, 50);
        // Risk-on needs a 5-day gain over 1% with the S&P above its 50-day average. Risk-off needs
        // a 5-day loss over 1% with the S&P below it. Anything else is neutral.
        String tone = r5 > 1 && above ? "Risk-on" : r5 < -1 && !above ? "Risk-off" : "Neutral";
        double up = 0, down = 0;
        for (Sym s : m.stocks) {
            // Dollar volume over the last five bars is split by whether each close held or beat
            // the close before it, so a flat day counts as up.
            for (int k = t - 4; k <= t; k++) {
                if (s.c[k] >= s.c[k - 1]) {
                    up += s.v[k] * s.c[k];
                } else {
                    down += s.v[k] * s.c[k];
                }
            }
        }
        // Each gauge is an integer from -2 to 2. A 20-day GLD return of 6 gives -2 for
        // geopolitics, and a TLT return of 2 gives 1 for policy. Up 60 and down 40 in dollar
        // volume give 0.2 * 5 = 1 for capital.
        Map<String, Object> judgment = obj("tone", tone,
                "text", String.format(Locale.US, "S&P 500 %s over 5 sessions, %s its 50-day average; VIX %.1f.",
                        signed(r5), above ? "above" : "below", vix.c[t]),
                "geopolitics", (int) -Math.round(Market.clamp(Market.ret(m.syms.get("GLD").c, t, 20) / 3, -2, 2)),
                "policy", (int) Math.round(Market.clamp(Market.ret(m.syms.get("TLT").c, t, 20) / 2, -2, 2)),
                "capital", (int) Math.round(Market.clamp((up - down) / (up + down) * 5, -2, 2)));
        List<Object> cats = new ArrayList<>();
        for (Map<String, Object> e : allEvents(3)) {
            if (cats.size() < 10) {
                cats.add(obj("title", e.get("title"), "direction", e.get("direction"), "detail", e.get("summary")));
            }
        }
        return obj("date", asOf(), "scan_status", scans, "market_judgment", judgment, "catalysts", cats);
    }

    // ---- options flow and insiders ----

    static double cdf(double x) {
        // A polynomial approximation of the standard normal CDF, computed for |x|. The exp term is
        // even in x, so y is N(|x|), and a negative x uses N(x) = 1 - N(|x|).
        double k = 1 / (1 + 0.2316419 * Math.abs(x));
        double y = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI)
                * k * (0.319381530 + k * (-0.356563782 + k * (1.781477937 + k * (-1.821255978 + k * 1.330274429))));
        return x >= 0 ? y : 1 - y;
    }

    /** Black-Scholes price at a 4% rate. */
    static double option(boolean call, double s, double k, double years, double iv) {
        // years and iv both divide into d1, so both must be above zero.
        double d1 = (Math.log(s / k) + (0.04 + iv * iv / 2) * years) / (iv * Math.sqrt(years)), d2 = d1 - iv * Math.sqrt(years);
        double disc = Math.exp(-0.04 * years);
        // The call and put formulas discount the strike at a 4% continuous rate.
        return call ? s * cdf(d1) - k * disc * cdf(d2) : k * disc * cdf(-d2) - s * cdf(-d1);
    }

    /**
     * Two unusual contracts per stock and per equity ETF, drawn from a seed of the symbol and the
     * day: calls are likelier after a rising week; strikes out of the money, expiries on coming
     * Fridays, premiums priced with Black-Scholes at 1.05-1.25 times the 20-day volatility.
     */
    Map<String, Object> optionsFlow() {
        int t = m.last;
        LocalDate day = LocalDate.parse(asOf());
        List<Sym> pool = new ArrayList<>(m.stocks);
        pool.add(m.syms.get("SPY"));
        pool.add(m.syms.get("QQQ"));
        List<Map<String, Object>> flows = new ArrayList<>();
        long calls = 0, puts = 0;
        for (Sym s : pool) {
            // Uses the same seed recipe as intraday but a separate generator, so the flow is fixed
            // for a symbol and bar.
            Random r = new Random(s.code.hashCode() * 31L + t);
            // iv is 1.05 to 1.25 times the 20-day volatility, converted from percent.
            double p = s.c[t], iv = Market.vol(s.c, t, 20) / 100 * (1.05 + 0.2 * r.nextDouble());
            // The odds of a call run from 0.2 to 0.8; a 5-day return of +2 gives 0.7.
            double callOdds = 0.5 + Market.clamp(Market.ret(s.c, t, 5) / 10, -0.3, 0.3);
            for (int j = 0; j < 2; j++) {
                boolean call = r.nextDouble() < callOdds;
                int weeks = new int[]{1, 2, 4, 8}[r.nextInt(4)];
                // getValue runs from Monday 1 to Sunday 7, so (12 - dow) % 7 is the number of days
                // to Friday: Monday gives 4, Saturday 6 and Friday 0.
                LocalDate expiry = day.plusDays((12 - day.getDayOfWeek().getValue()) % 7 + 7L * (weeks - 1));
                // On a Friday a one-week expiry would be today, so it moves a week out, which
                // keeps dte at least 1.
                if (expiry.equals(day)) expiry = expiry.plusDays(7);
                long dte = ChronoUnit.DAYS.between(day, expiry);
                // Strikes sit 2% to 10% out of the money, rounded to 1, 5 or 10 dollars by price.
                // A price of 183.4 with a 5% call gives 192.57, rounded to 195.
                double step = p < 50 ? 1 : p < 200 ? 5 : 10, away = 0.02 + 0.08 * r.nextDouble();
                double strike = Math.round(p * (call ? 1 + away : 1 - away) / step) * step;
                double last = Math.max(0.01, round(option(call, p, strike, dte / 365.0, iv), 2));
                // Open interest is at least 1, so the volume-to-OI ratio never divides by zero.
                long volume = Math.round(s.v[t] / 1000 * (0.5 + r.nextDouble())), oi = Math.max(1, Math.round(volume * (0.3 + 2 * r.nextDouble())));
                // Notional counts 100 shares per contract.
                long notional = Math.round(volume * last * 100);
                double voi = round((double) volume / oi, 2);
                if (call) {
                    calls += volume;
                } else {
                    puts += volume;
                }
                // pulse_score is 20 * log10(notional / 100000 + 1) plus 10 per unit of volume over
                // OI, up to 5 units. A notional of 900000 with ratio 2 gives 20 + 20 = 40. fresh
                // marks volume above open interest.
                flows.add(obj("symbol", s.code, "cp", call ? "CALL" : "PUT", "strike", strike, "expiry", expiry.toString(),
                        "dte", dte, "volume", volume, "open_interest", oi, "fresh", volume > oi, "vol_oi_ratio", voi,
                        "pulse_score", round(Market.clamp(20 * Math.log10(notional / 1e5 + 1) + 10 * Math.min(voi, 5), 0, 100), 1),
                        "notional", notional, "iv", round(iv, 4), "last", last));
            }
        }
        flows.sort(Comparator.comparingLong((Map<String, Object> f) -> -(long) f.get("notional")));
        // Put volume over call volume. With no calls the ratio is 0, which reads as greed.
        double ratio = calls == 0 ? 0 : round((double) puts / calls, 2);
        // Walks back from yesterday in UTC past Saturday and Sunday. The reply is stale when the
        // data's last bar is older than that weekday.
        LocalDate lastSession = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        while (lastSession.getDayOfWeek().getValue() > 5) lastSession = lastSession.minusDays(1);
        return obj("updated_at", asOf() + " 16:00:00", "stale", day.isBefore(lastSession),
                "summary", obj("mood", ratio < 0.7 ? "greed" : ratio > 1.0 ? "fear" : "neutral", "put_call_ratio", ratio,
                        "call_volume", calls, "put_volume", puts),
                "flows", flows.subList(0, Math.min(12, flows.size())));
    }

    /** Six insider trades per stock drawn from its seed, priced at that day's close; mspr over the last quarter. */
    @SuppressWarnings("unchecked")
    Map<String, Object> insider(Sym s) {
        // The seed ignores the bar, so the draws repeat across calls, but the day picks still
        // depend on n.
        Random r = new Random(s.code.hashCode() * 7L + (long) s.num("seed"));
        List<Object> roles = (List<Object>) s.info.get("insiders");
        List<int[]> picks = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Each pick is {bar index, signed shares, role index}. About 30% are buys, and sizes
            // run from 1000 to 49900 shares in steps of 100.
            picks.add(new int[]{r.nextInt(m.n), (r.nextDouble() < 0.3 ? 1 : -1) * (10 + r.nextInt(490)) * 100, r.nextInt(roles.size())});
        }
        // Sorted newest first by bar index.
        picks.sort(Comparator.comparingInt((int[] x) -> -x[0]));
        List<Object> out = new ArrayList<>();
        double buys = 0, sells = 0;
        for (int[] x : picks) {
            out.add(obj("name", roles.get(x[2]), "change", x[1], "transaction_date", m.dates[x[0]],
                    "transaction_price", s.c[x[0]]));
            // Only trades in the last 62 bars count toward mspr.
            if (x[0] > m.n - 63) {
                buys += Math.max(0, x[1]);
                sells += Math.max(0, -x[1]);
            }
        }
        // mspr is net buying as a percent of the shares traded: buys 3000 and sells 9000 give
        // -50.0, and no recent trades give 0.
        double mspr = buys + sells == 0 ? 0 : round((buys - sells) / (buys + sells) * 100, 1);
        return obj("sentiment", obj("mspr", mspr), "transactions", out);
    }

    // ---- paper portfolio and track record (the house strategy run) ----

    @SuppressWarnings("unchecked")
    synchronized Run house() {
        // Built on the first call and then cached. The method is synchronized, so concurrent first
        // requests wait for one run instead of each starting their own.
        if (house == null) house = m.run(m.params((Map<String, Object>) m.data.get("house_strategy")), false);
        return house;
    }

    String rules(Market.Params p) {
        // A threshold of 65, hold 10, max 5, stop 8 and trend on gives "score>=65, hold 10d, max
        // 5, SL 8%, trend filter".
        return String.format(Locale.US, "score>=%.0f, hold %dd, max %d, %s%s", p.scoreTh, p.hold, p.maxPos,
                p.slPct > 0 ? String.format(Locale.US, "SL %.0f%%", p.slPct) : "no stop-loss", p.trend ? ", trend filter" : "");
    }

    Map<String, Object> portfolio() {
        Run run = house();
        int t = m.last;
        List<Object> pos = new ArrayList<>();
        for (Trade tr : run.open) {
            // risk_reference is the entry price less the run's stop percent; with no stop-loss it
            // equals the entry price.
            pos.add(obj("code", tr.s.code, "name", tr.s.name, "shares", (long) tr.shares, "avg_cost", tr.buy,
                    "risk_reference", round(tr.buy * (1 - run.p.slPct / 100), 2), "strategy", rules(run.p)));
        }
        return obj("cash", round(run.cash, 2), "total_assets", round(Market.equity(run, t), 2),
                "updated", updateTime(), "positions", pos);
    }

    Map<String, Object> portfolioRisk() {
        Run run = house();
        int t = m.last;
        double value = 0, cost = 0, dayPnl = 0;
        // The first pass totals market value, cost and the change since the previous close, so the
        // second pass can weight against the full portfolio.
        for (Trade tr : run.open) {
            value += tr.shares * tr.s.c[t];
            cost += tr.cost();
            dayPnl += tr.shares * (tr.s.c[t] - tr.s.c[t - 1]);
        }
        double total = run.cash + value;
        List<Map<String, Object>> pos = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<String> alerts = new ArrayList<>();
        double[] daily = new double[20];
        for (Trade tr : run.open) {
            Sym s = tr.s;
            // w is the position's share of cash plus holdings at the last close.
            double w = tr.shares * s.c[t] / total, stop = tr.buy * (1 - run.p.slPct / 100);
            weights.add(w * 100);
            pos.add(obj("code", s.code, "pnl_pct", round((s.c[t] / tr.buy - 1) * 100, 2), "shares", (long) tr.shares,
                    "buy_price", tr.buy, "current_price", s.c[t], "weight", round(w * 100, 2), "days_held", t - tr.in,
                    "volatility_daily", round(Market.vol(s.c, t, 20) / Math.sqrt(252), 2)));
            // Holds today's weights fixed and rebuilds 20 past daily portfolio returns, with k = 0
            // for the last bar; this reads back to bar t - 20.
            for (int k = 0; k < 20; k++) daily[k] += w * (s.c[t - k] / s.c[t - k - 1] - 1);
            // Alerts only when a stop is set and the close is under 103% of it, e.g. a stop of 92
            // alerts below 94.76.
            if (run.p.slPct > 0 && s.c[t] < stop * 1.03) {
                alerts.add(String.format(Locale.US, "%s is within 3%% of its stop %s.", s.code, money(stop)));
            }
        }
        double mean = 0, sq = 0;
        for (double d : daily) {
            mean += d / 20;
            sq += d * d / 20;
        }
        // Variance is the mean square minus the squared mean, floored at zero against rounding,
        // then scaled by 252 and shown in percent. A daily standard deviation of 0.01 gives about
        // 15.87, which is LOW.
        double annual = round(Math.sqrt(Math.max(0, sq - mean * mean) * 252) * 100, 2);
        weights.sort(Comparator.reverseOrder());
        // Sums the three largest weights in percent; with fewer positions it sums what there is.
        double top3 = weights.stream().limit(3).mapToDouble(Double::doubleValue).sum();
        if (top3 > 60) alerts.add(String.format(Locale.US, "Top three positions hold %.0f%% of the portfolio.", top3));
        if (run.cash / total < 0.1) alerts.add("Cash is below 10% of the portfolio.");
        Map<String, Object> d = obj("open_positions", run.open.size(), "day_pnl", round(dayPnl, 2),
                "total_pnl_pct", round((total / run.capital - 1) * 100, 2), "total_pnl", round(total - run.capital, 2),
                "risk_level", annual > 30 ? "HIGH" : annual > 18 ? "MEDIUM" : "LOW", "portfolio_volatility_annual", annual,
                "cash_pct", round(run.cash / total * 100, 2), "cash_remaining", round(run.cash, 2),
                "top3_weight", String.format(Locale.US, "%.1f", top3), "total_value", round(value, 2), "total_cost", round(cost, 2),
                "alerts", alerts, "positions", pos);
        if (!pos.isEmpty()) {
            // Sorting by P&L descending puts the best first and the worst last; with one position
            // both are the same.
            pos.sort(Comparator.comparingDouble((Map<String, Object> p) -> -(double) p.get("pnl_pct")));
            d.put("best_position", obj("code", pos.get(0).get("code"), "pnl_pct", pos.get(0).get("pnl_pct")));
            d.put("worst_position", obj("code", pos.get(pos.size() - 1).get("code"), "pnl_pct", pos.get(pos.size() - 1).get("pnl_pct")));
        }
        return d;
    }

    Map<String, Object> trade(Trade tr) {
        return obj("code", tr.s.code, "name", tr.s.name, "pnl", round(tr.pnl(), 2), "pnl_pct", round(tr.pct(), 2),
                "hold_days", tr.out - tr.in, "buy_price", tr.buy, "buy_date", m.dates[tr.in], "sell_price", tr.sell,
                "sell_date", m.dates[tr.out]);
    }

    Map<String, Object> trades(int limit) {
        List<Trade> closed = house().closed;
        List<Object> out = new ArrayList<>();
        // Walks from the end of the closed list, adding at most limit entries.
        for (int i = closed.size() - 1; i >= 0 && out.size() < limit; i--) out.add(trade(closed.get(i)));
        return obj("trades", out);
    }

    Map<String, Object> tally(List<Trade> list) {
        int wins = 0;
        double pnl = 0;
        for (Trade tr : list) {
            // Only a positive P&L is a win, so a break-even trade lowers the win rate, e.g. 7 wins
            // of 12 give 58.3.
            wins += tr.pnl() > 0 ? 1 : 0;
            pnl += tr.pnl();
        }
        return obj("total", list.size(), "wins", wins, "win_rate", list.isEmpty() ? 0.0 : round(wins * 100.0 / list.size(), 1),
                "total_pnl", round(pnl, 2));
    }

    /** The house run's track record; win rate, profit factor and average win/loss come from the engine's stats. */
    Map<String, Object> stats() {
        Run run = house();
        Map<String, Object> st = m.stats(run);
        List<Trade> closed = new ArrayList<>(run.closed), meaningful = new ArrayList<>(), scanner = new ArrayList<>(), signal = new ArrayList<>();
        double days = 0;
        for (Trade tr : closed) {
            days += tr.out - tr.in;
            // Trades that moved less than 1% either way stay out of the meaningful tally, and
            // every trade not marked "signal" counts as a scanner trade.
            if (Math.abs(tr.pct()) >= 1) meaningful.add(tr);
            ("signal".equals(tr.source) ? signal : scanner).add(tr);
        }
        int cnt = closed.size();
        Map<String, Object> mt = tally(meaningful);
        Map<String, Object> d = obj("total_trades", cnt, "win_rate", st.get("win_rate"), "total_pnl", tally(closed).get("total_pnl"),
                "profit_factor", st.get("profit_factor"), "avg_hold_days", cnt == 0 ? 0.0 : round(days / cnt, 1),
                "open_positions", run.open.size(), "meaningful_trades", mt.get("total"), "meaningful_win_rate", mt.get("win_rate"),
                "meaningful_total_pnl", mt.get("total_pnl"), "avg_win_pct", st.get("avg_win"), "avg_loss_pct", st.get("avg_loss"),
                "scanner_stats", tally(scanner), "signal_stats", tally(signal));
        // Sorts the copy, so run.closed keeps its order. Best and worst are judged by percent
        // return, not by dollars.
        closed.sort(Comparator.comparingDouble((Trade tr) -> -tr.pct()));
        if (cnt > 0) {
            d.put("best_trade", trade(closed.get(0)));
            d.put("worst_trade", trade(closed.get(cnt - 1)));
        }
        List<Object> top = new ArrayList<>();
        for (Trade tr : closed.subList(0, Math.min(5, cnt))) {
            top.add(obj("code", tr.s.code, "name", tr.s.name, "pnl_pct", round(tr.pct(), 2),
                    "buy_date", m.dates[tr.in], "sell_date", m.dates[tr.out]));
        }
        d.put("top_performers", top);
        return d;
    }

    // ---- backtests ----

    @SuppressWarnings("unchecked")
    Map<String, Object> presets() {
        List<Object> configs = new ArrayList<>();
        String best = null;
        double bestSharpe = Double.NEGATIVE_INFINITY;
        Map<String, Object> any = null;
        // Every preset is backtested in full on each call.
        for (Object o : (List<Object>) m.data.get("presets")) {
            Market.Params p = m.params((Map<String, Object>) o);
            any = m.result(m.run(p, true));
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("label", p.label);
            c.putAll((Map<String, Object>) any.get("stats"));
            configs.add(c);
            // Only a strictly higher Sharpe replaces the best, so the first preset wins ties.
            if ((double) c.get("sharpe") > bestSharpe) {
                bestSharpe = (double) c.get("sharpe");
                best = p.label;
            }
        }
        StringBuilder universe = new StringBuilder(m.stocks.size() + " US stocks:");
        for (Sym s : m.stocks) universe.append(' ').append(s.code);
        // The SPY figures are read from the last preset's result.
        return obj("configs", configs, "period", m.dates[Market.START] + " to " + asOf(), "universe", universe.toString(), "best_config_label", best,
                "spy_total_return", any.get("spy_total_return"), "spy_max_drawdown", any.get("spy_max_drawdown"));
    }

    /** A backtest with the request's parameters; missing ones take the house strategy's. */
    @SuppressWarnings("unchecked")
    Map<String, Object> custom(Map<String, String> q) {
        Map<String, Object> cfg = new LinkedHashMap<>((Map<String, Object>) m.data.get("house_strategy"));
        for (String key : new String[]{"score_th", "hold", "max_pos", "trend", "sl_pct", "dd_pct"}) {
            // Every supplied value is parsed as a double, trend included; a non-numeric value
            // throws NumberFormatException.
            if (q.get(key) != null) cfg.put(key, Double.parseDouble(q.get(key)));
        }
        Market.Params p = m.params(cfg);
        p.label = "Custom: " + rules(p) + (p.ddPct > 0 ? String.format(Locale.US, ", DD %.0f%%", p.ddPct) : "");
        return m.result(m.run(p, true));
    }

    /** The number the pattern captures (group 1, else 2) in text, or the house value; either way noted in expl. */
    private static double rule(String text, String regex, double house, String what, List<Object> expl) {
        Matcher x = Pattern.compile(regex).matcher(text);
        boolean hit = x.find();
        // group(1) is null when the second alternative matched, e.g. "10-day" fills group 2 of the
        // hold pattern.
        double v = hit ? Double.parseDouble(x.group(x.group(1) != null ? 1 : 2)) : house;
        // A hit appends "(from ...)". strategy counts hits by that marker, so the wording must
        // keep it.
        expl.add(String.format(Locale.US, what, v) + (hit ? " (from \"" + x.group() + "\")." : " (house default)."));
        return v;
    }

    /** Reads rules out of a free-text description, then backtests them over the data set. */
    @SuppressWarnings("unchecked")
    Map<String, Object> strategy(String q) {
        String text = q == null ? "" : q.toLowerCase(Locale.ROOT);
        Market.Params p = m.params((Map<String, Object>) m.data.get("house_strategy"));
        List<Object> expl = new ArrayList<>();
        // "score 70, hold 10 days, 5 stocks, stop 8%" yields 70, 10, 5 and 8 and keeps the house
        // drawdown. Four regex hits already make confidence high.
        p.scoreTh = Market.clamp(rule(text, "score\\D{0,12}?(\\d{1,3})", p.scoreTh, "Entry: daily score at least %.0f", expl), 0, 100);
        p.hold = Math.max(1, (int) rule(text, "hold\\D{0,10}?(\\d{1,3})|(\\d{1,3})\\s*-?\\s*(?:trading\\s+)?days?", p.hold,
                "Exit: after %.0f trading days", expl));
        p.maxPos = Math.max(1, (int) rule(text, "(\\d{1,2})\\s*(?:positions|stocks|names|slots|holdings)", p.maxPos,
                "At most %.0f positions at a time, equal weight", expl));
        p.slPct = rule(text, "stop(?:[- ]?loss)?\\D{0,8}?(\\d{1,2}(?:\\.\\d+)?)", p.slPct, "Stop-loss %.1f%% below entry", expl);
        p.ddPct = rule(text, "drawdown\\D{0,8}?(\\d{1,2})", p.ddPct, "Close everything after a %.0f%% portfolio drawdown", expl);
        int found = (int) expl.stream().filter(e -> e.toString().contains("(from")).count();
        // The negated form is checked first, because "no trend" also contains "trend" and would
        // otherwise switch the filter on.
        if (text.matches(".*\\b(no|without|ignore)\\s+(the\\s+)?(market\\s+)?trend.*")) {
            p.trend = false;
            expl.add("No market trend filter.");
            found++;
        } else if (text.contains("trend") || text.contains("bull")) {
            p.trend = true;
            expl.add("Enter only while the S&P 500 is above its 50-day average.");
            found++;
        }
        List<Sym> universe = new ArrayList<>();
        for (Sym s : m.stocks) {
            for (String w : text.split("[^a-z0-9&]+")) {
                // "stock" and "stocks" are skipped so these common words cannot select symbols
                // through names().
                if (w.length() >= 2 && !w.equals("stock") && !w.equals("stocks") && names(s, w)) {
                    universe.add(s);
                    break;
                }
            }
        }
        if (!universe.isEmpty()) {
            p.universe = universe;
            StringBuilder b = new StringBuilder("Universe limited to");
            universe.forEach(s -> b.append(' ').append(s.code));
            expl.add(b + ".");
            found++;
        }
        p.label = "Generated: " + rules(p);
        Map<String, Object> res = m.result(m.run(p, true));
        res.put("explanation", expl);
        // found counts regex hits, a trend setting and a universe limit: 3 or more is high, 1 or 2
        // is medium and 0 is low.
        res.put("confidence", found >= 3 ? "high" : found >= 1 ? "medium" : "low");
        return res;
    }

    // ---- debate and assistant texts ----

    private static Map<String, Object> agent(String emoji, String name, int vote, String... reasons) {
        // Only the sign of vote matters.
        return obj("emoji", emoji, "agent", name, "vote", vote > 0 ? "BULLISH" : vote < 0 ? "BEARISH" : "NEUTRAL",
                "reasons", List.of(reasons));
    }

    /** Five rule-based analysts vote on the symbol from its indicators, structure and factors. */
    Map<String, Object> debate(Sym s) {
        int t = m.last;
        Map<String, Object> tech = technical(s);
        // Reads the rounded values from technical(), so the votes compare two-decimal averages and
        // returns.
        double c = s.c[t], ma20 = (double) tech.get("ma20"), ma50 = (double) tech.get("ma50"), r20 = (double) tech.get("r20d");
        double rsi = (double) tech.get("rsi14"), vol = (double) tech.get("vol20"), hi = (double) tech.get("hi52");
        // Percent distance from the 52-week high, e.g. a close of 90 against a high of 100 gives
        // -10.
        double off = (c / hi - 1) * 100;
        List<Map<String, Object>> agents = new ArrayList<>();
        agents.add(agent("📈", "Trend Analyst", c > ma20 && ma20 > ma50 ? 1 : c < ma20 && ma20 < ma50 ? -1 : 0,
                "Close " + money(c) + " vs MA20 " + money(ma20), "MA20 " + money(ma20) + " vs MA50 " + money(ma50)));
        agents.add(agent("🚀", "Momentum Trader", r20 > 3 ? 1 : r20 < -3 ? -1 : 0,
                "20-day return " + signed(r20), "6-month return " + signed((double) tech.get("r6m"))));
        agents.add(agent("🔄", "Mean-Reversion Analyst", rsi > 70 ? -1 : rsi < 30 ? 1 : 0,
                String.format(Locale.US, "RSI(14) %.1f", rsi), String.format(Locale.US, "%.1f%% from the 52-week high", off)));
        // Bearish on volatility over 45 or a close more than 20% off the high. Bullish only with
        // volatility under 25 and a close within 5% of the high.
        agents.add(agent("🛡️", "Risk Manager", vol > 45 || off < -20 ? -1 : vol < 25 && off > -5 ? 1 : 0,
                String.format(Locale.US, "20-day volatility %.1f%%", vol),
                "Stop reference " + money(Market.riskReference(s, t))));
        // Only stocks get the fifth analyst, so other kinds are judged by four votes.
        Rank r = s.kind.equals("stock") ? m.rank(s) : null;
        if (r != null) {
            agents.add(agent("📊", "Fundamental Analyst", r.composite > 0.5 ? 1 : r.composite < -0.5 ? -1 : 0,
                    String.format(Locale.US, "P/E %.1f, revenue growth %s", c / s.num("eps"), signed(s.num("rev_growth"))),
                    String.format(Locale.US, "Six-factor composite %+.2f (rank #%d of %d)", r.composite, r.f9Rank, m.stocks.size())));
        }
        int bull = 0, bear = 0;
        for (Map<String, Object> a : agents) {
            bull += a.get("vote").equals("BULLISH") ? 1 : 0;
            bear += a.get("vote").equals("BEARISH") ? 1 : 0;
        }
        List<int[]> f = m.fractals(s);
        List<double[]> piv = m.pivots(s, f);
        int[] lf = f.isEmpty() ? null : f.get(f.size() - 1);
        double[] lp = piv.isEmpty() ? null : piv.get(piv.size() - 1);
        String range = lp == null ? "" : money(lp[2]) + "-" + money(lp[3]);
        // The debate screen shows summary_zh on a Chinese device, summary elsewhere.
        String summary = lf == null ? "No swing structure yet." : String.format(Locale.US, "Latest swing %s %s on %s; %d strokes and %d pivots over the year; %s.",
                lf[1] > 0 ? "top" : "bottom", money(Market.price(s, lf)), m.dates[lf[0]], f.size() - 1, piv.size(), lp == null ? "no pivot zone" : "last pivot " + range);
        String summaryZh = lf == null ? "尚无波段结构。" : String.format(Locale.US, "最近波段%s %s（%s）；近一年 %d 笔、%d 个中枢；%s。",
                lf[1] > 0 ? "高点" : "低点", money(Market.price(s, lf)), m.dates[lf[0]], f.size() - 1, piv.size(), lp == null ? "暂无中枢" : "最近中枢 " + range);
        // The score maps the vote balance to 0-100: 3 bullish and 1 bearish out of 5 give 50 +
        // 50*2/5 = 70.0.
        return obj("code", s.code, "price", c,
                "consensus", obj("verdict", bull > bear ? "BULLISH" : bear > bull ? "BEARISH" : "NEUTRAL",
                        "bullish", bull, "neutral", agents.size() - bull - bear, "bearish", bear,
                        "score", round(50 + 50.0 * (bull - bear) / agents.size(), 1)),
                "structure", obj("summary", summary, "summary_zh", summaryZh), "agents", agents, "technical", tech);
    }

    String stockText(Sym s) {
        int t = m.last;
        boolean[] sig = m.signals(s, t);
        StringBuilder on = new StringBuilder();
        // Joins the names of the resonance conditions that hold; the signals and RESONANCE arrays
        // share indexes.
        for (int i = 0; i < sig.length; i++) if (sig[i]) on.append(on.length() == 0 ? "" : ", ").append(Market.RESONANCE[i]);
        double[][] lv = m.levels(s);
        StringBuilder b = new StringBuilder(String.format(Locale.US, "%s (%s) closed at %s (%s) on %s. ", s.code, s.name,
                money(s.c[t]), signed(m.changePct(s, t)), asOf()));
        // Indices get no daily-score sentence.
        if (!s.kind.equals("index")) {
            b.append(String.format(Locale.US, "Daily score %.1f; %d of 3 resonance conditions on%s. ", m.score(s),
                    m.resonance(s, t), on.length() == 0 ? "" : " (" + on + ")"));
        }
        b.append(String.format(Locale.US, "RSI(14) %.1f, 20-day volatility %.1f%%.", Market.rsi(s.c, t), Market.vol(s.c, t, 20)));
        // The first support and resistance entries are reported as the nearest.
        if (lv[0].length > 0) b.append(" Nearest support ").append(money(lv[0][0])).append('.');
        if (lv[1].length > 0) b.append(" Nearest resistance ").append(money(lv[1][0])).append('.');
        // Only stocks get the ranking sentence.
        Rank r = s.kind.equals("stock") ? m.rank(s) : null;
        if (r != null) b.append(' ').append(rankText(r));
        return b.toString();
    }

    /**
     * The assistant's reply: about the tickers the question names, else about the topic its words
     * name (picks, positions, market, indicators, backtest, stats), else a note of what it covers.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> answer(String question) {
        String q = question == null ? "" : question.trim();
        String lower = q.toLowerCase(Locale.ROOT);
        List<Sym> named = new ArrayList<>();
        for (Sym s : m.syms.values()) {
            String first = s.name.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")[0];
            // A code matches, ignoring case, when no letter, digit or ^ precedes it and no letter
            // or digit follows, so "is aapl up" finds AAPL but "aapls" does not.
            boolean code = Pattern.compile("(?i)(?<![a-z0-9^])" + Pattern.quote(s.code) + "(?![a-z0-9])").matcher(q).find();
            // Failing the code, the first word of the name must have four or more characters and
            // appear as a whole word in the lower-cased question.
            if ((code || first.length() >= 4 && lower.matches(".*\\b" + Pattern.quote(first) + "\\b.*")) && !named.contains(s)) {
                named.add(s);
            }
        }
        StringBuilder a = new StringBuilder();
        int t = m.last;
        List<Rank> ranking = m.ranking();
        if (!named.isEmpty()) {
            // At most two named symbols are described, in the order m.syms yields them.
            for (Sym s : named.subList(0, Math.min(2, named.size()))) {
                a.append(a.length() == 0 ? "" : "\n\n").append(stockText(s));
            }
        } else if (lower.contains("pick") || lower.contains("candidate")) {
            // Topic branches are tried in order and only the first keyword found answers, so
            // "market positions" goes to positions.
            a.append("Today's picks (six-factor composite of 1.0 or more, ").append(asOf()).append("):");
            boolean below = false;
            // Lists the top three of the ranking in its order. The below-threshold heading is
            // added once, before the first entry under PICK_THRESHOLD.
            for (Rank r : ranking.subList(0, Math.min(3, ranking.size()))) {
                if (!below && r.composite < PICK_THRESHOLD) {
                    below = true;
                    a.append("\nBelow the threshold, next in the ranking:");
                }
                a.append(String.format(Locale.US, "\n#%d %s %s, composite %+.2f, score %.1f", r.f9Rank, r.s.code,
                        money(r.s.c[t]), r.composite, m.score(r.s)));
            }
        } else if (lower.contains("position") || lower.contains("portfolio")) {
            Run run = house();
            a.append(String.format(Locale.US, "The paper portfolio holds %d positions and %s cash (total %s).", run.open.size(),
                    money(run.cash), money(Market.equity(run, t))));
            for (Trade tr : run.open) {
                a.append(String.format(Locale.US, "\n%s: %.0f shares bought %s at %s, now %s (%s)", tr.s.code, tr.shares, m.dates[tr.in],
                        money(tr.buy), money(tr.s.c[t]), signed((tr.s.c[t] / tr.buy - 1) * 100)));
            }
        } else if (lower.contains("market") || lower.contains("overview")) {
            Map<String, Object> o = overview();
            a.append(String.format(Locale.US, "S&P 500 %s over 5 days and %s over 20 days; suggested equity exposure %s%%. ",
                    signed((double) o.get("market_pct_5d")), signed((double) o.get("market_pct_20d")), o.get("position_limit")));
            Sym vix = m.syms.get("^VIX");
            a.append(String.format(Locale.US, "The VIX volatility index closed at %.2f (%s).", vix.c[t], signed(m.changePct(vix, t))));
            // Takes the first hot sector, so this branch needs overview to yield at least one
            // sector.
            Map<String, Object> hot = ((List<Map<String, Object>>) o.get("hot_sectors")).get(0);
            a.append(String.format(Locale.US, " Strongest sector over 5 days: %s (%s).", hot.get("name"), signed((double) hot.get("ret_5d"))));
        } else if (lower.contains("indicator") || lower.contains("screen")) {
            a.append("Resonance screen (").append(String.join(", ", Market.RESONANCE)).append("):");
            List<Sym> sorted = new ArrayList<>(m.stocks);
            sorted.sort(Comparator.comparingInt((Sym s) -> -m.resonance(s, t)));
            for (Sym s : sorted) a.append(String.format(Locale.US, "\n%s %d/3", s.code, m.resonance(s, t)));
        } else if (lower.contains("backtest")) {
            // Calls stats() twice, then reruns the house parameters through the full backtest with
            // true for the return comparison.
            a.append(String.format(Locale.US, "House strategy (%s) since %s: %d closed trades, win rate %s%%, profit factor %s.",
                    rules(house().p), m.dates[Market.START], house().closed.size(), stats().get("win_rate"), stats().get("profit_factor")));
            Map<String, Object> full = m.result(m.run(house().p, true));
            a.append(String.format(Locale.US, " Closed out at the last bar it returns %s%% against %s%% for SPY.",
                    ((Map<String, Object>) full.get("stats")).get("total_return"), full.get("spy_total_return")));
        } else if (lower.contains("stat") || lower.contains("trade")) {
            Map<String, Object> st = stats();
            a.append(String.format(Locale.US, "Track record: %s trades, win rate %s%%, realized P&L %s, average hold %s days, %s open positions.",
                    st.get("total_trades"), st.get("win_rate"), money((double) st.get("total_pnl")), st.get("avg_hold_days"), st.get("open_positions")));
        } else {
            StringBuilder codes = new StringBuilder();
            m.stocks.forEach(s -> codes.append(codes.length() == 0 ? "" : ", ").append(s.code));
            a.append("I could not match \"").append(q).append("\" to a ticker or a topic in this server's data (").append(codes)
                    .append("). Ask about one of them, or about today's picks, positions, the market, the resonance screen, the backtest or trading stats.");
        }
        List<Object> suggestions = new ArrayList<>();
        if (!named.isEmpty()) {
            // With symbols named, the two highest-ranked stocks that were not named come first in
            // the suggestions.
            for (Rank r : ranking) if (!named.contains(r.s) && suggestions.size() < 2) suggestions.add(r.s.code);
            suggestions.add("Today's Picks");
            suggestions.add("Market Overview");
        } else {
            suggestions.addAll(List.of("Today's Picks", "My Positions", "Market Overview", "7-Indicator Screen", "Backtest", "Trading Stats"));
            // The top-ranked stock closes the default suggestions; this read needs a non-empty
            // ranking.
            suggestions.add(ranking.get(0).s.code);
        }
        return obj("answer", a.toString(), "suggestions", suggestions);
    }
}
