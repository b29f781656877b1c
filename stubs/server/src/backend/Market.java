// Backend replacement: a stand-in for the app's server, which can't be had. The market data set and the numbers computed from it.
package backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Loads market.json and draws every symbol's daily bars from its seed: a common market return
 * times the stock's beta plus its own noise; indices are cap-weighted sums of their members (the
 * volatility index is the annualised 20-day volatility of its source), tracking ETFs are scaled
 * indices. On top of the bars: indicators, the daily technical score, the six-factor ranking, the
 * swing structure (fractals, strokes, pivots) and the backtest engine.
 */
final class Market {
    static final double FEE = 0.001;
    static final int START = 60;
    static final String[] FACTOR_KEYS = {"amihud_20d", "vol_20d_neg", "log_mktcap", "speed_ratio", "mom_6m", "revenue_yoy"};
    static final String[] FACTOR_NAMES = {"Liquidity", "Low Volatility", "Size", "Quick Ratio", "6M Momentum", "Revenue Growth"};
    static final double[] FACTOR_WEIGHTS = {0.15, 0.20, 0.10, 0.10, 0.30, 0.15};
    static final double[] FACTOR_SIGNS = {-1, 1, 1, 1, 1, 1};
    static final String[] RESONANCE = {"Close above MA20", "RSI between 50 and 70", "Volume on an up day"};
    static final String[] CONDITIONS = {"Current leg is rising", "MA20 above MA50", "Higher high", "Higher low",
            "Close above the latest pivot", "Close above MA20"};

    static final class Sym {
        final String code, name, sector, kind;
        final Map<String, Object> info;
        final double[] o, h, l, c, v;
        final List<Sym> members = new ArrayList<>();

        Sym(Map<String, Object> info, String kind, int n) {
            this.info = info;
            this.kind = kind;
            code = (String) info.get("code");
            name = (String) info.get("name");
            sector = (String) info.getOrDefault("sector", kind.equals("etf") ? "ETF" : "Index");
            o = new double[n];
            h = new double[n];
            l = new double[n];
            c = new double[n];
            v = new double[n];
        }

        double num(String key) {
            Object x = info.get(key);
            return x instanceof Number ? ((Number) x).doubleValue() : Double.NaN;
        }
    }

    /** One stock's place in the six-factor model and the composite built on it. */
    static final class Rank {
        Sym s;
        final double[] raw = new double[6], z = new double[6], pct = new double[6];
        double composite, f9Pct, nsScore;
        int f9Rank, k, nsRank;
    }

    static final class Params {
        String label;
        double scoreTh, slPct, ddPct;
        int hold, maxPos;
        boolean trend;
        List<Sym> universe;
    }

    static final class Trade {
        Sym s;
        int in, out = -1;
        double buy, sell, shares, score;
        String reason, source;

        double cost() {
            return shares * buy * (1 + FEE);
        }

        double pnl() {
            return shares * sell * (1 - FEE) - cost();
        }

        double pct() {
            return pnl() / cost() * 100;
        }
    }

    static final class Run {
        Params p;
        final List<Trade> closed = new ArrayList<>(), open = new ArrayList<>();
        double[] equity;
        double cash, capital;
    }

    final Map<String, Object> data;
    final String[] dates;
    final int n, last;
    final Map<String, Sym> syms = new LinkedHashMap<>();
    final List<Sym> stocks = new ArrayList<>(), etfs = new ArrayList<>(), indices = new ArrayList<>();
    private final Map<String, Object> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    static Market load(Path file) throws IOException {
        return new Market((Map<String, Object>) Json.parse(Files.readString(file)));
    }

    @SuppressWarnings("unchecked")
    private Market(Map<String, Object> data) {
        this.data = data;
        n = ((Number) data.get("bars")).intValue();
        last = n - 1;
        dates = new String[n];
        LocalDate day = LocalDate.parse((String) data.get("as_of"));
        for (int t = last; t >= 0; day = day.minusDays(1)) {
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) dates[t--] = day.toString();
        }
        Map<String, Object> mk = (Map<String, Object>) data.get("market");
        Random mr = new Random(((Number) mk.get("seed")).longValue());
        double mDrift = ((Number) mk.get("drift")).doubleValue(), mVol = ((Number) mk.get("vol")).doubleValue();
        double[] mret = new double[n];
        for (int t = 0; t < n; t++) mret[t] = mDrift / 252 - mVol * mVol / 504 + mVol / Math.sqrt(252) * mr.nextGaussian();
        for (Object e : (List<Object>) data.get("stocks")) {
            stocks.add(put(generate((Map<String, Object>) e, "stock", mret, mDrift)));
        }
        for (Object e : (List<Object>) data.get("indices")) indices.add(put(index((Map<String, Object>) e)));
        for (Object o : (List<Object>) data.get("etfs")) {
            Map<String, Object> e = (Map<String, Object>) o;
            etfs.add(put(e.containsKey("tracks") ? tracker(e) : generate(e, "etf", mret, mDrift)));
        }
    }

    private Sym put(Sym s) {
        syms.put(s.code, s);
        return s;
    }

    private Sym generate(Map<String, Object> e, String kind, double[] mret, double mDrift) {
        Sym s = new Sym(e, kind, n);
        Random r = new Random(((Number) e.get("seed")).longValue());
        double beta = s.num("beta"), sd = s.num("vol") / Math.sqrt(252);
        double alpha = (s.num("drift") - beta * mDrift) / 252 - sd * sd / 2;
        double prev = s.num("price"), avg = s.num("avg_vol_m") * 1e6;
        for (int t = 0; t < n; t++) {
            double ret = alpha + beta * mret[t] + sd * r.nextGaussian();
            s.c[t] = round(prev * Math.exp(ret), 2);
            s.o[t] = round(prev * Math.exp(0.3 * sd * r.nextGaussian()), 2);
            s.h[t] = round(Math.max(s.o[t], s.c[t]) * Math.exp(0.4 * sd * Math.abs(r.nextGaussian())), 2);
            s.l[t] = round(Math.min(s.o[t], s.c[t]) * Math.exp(-0.4 * sd * Math.abs(r.nextGaussian())), 2);
            s.v[t] = Math.round(avg * Math.exp(0.25 * r.nextGaussian()) * (0.6 + 0.4 * Math.abs(ret) / sd));
            prev = s.c[t];
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private Sym index(Map<String, Object> e) {
        Sym s = new Sym(e, "index", n);
        if (e.containsKey("vol_of")) {
            double[] src = syms.get((String) e.get("vol_of")).c;
            for (int t = 0; t < n; t++) {
                s.c[t] = round(vol(src, Math.max(t, 20), 20), 2);
                s.o[t] = t > 0 ? s.c[t - 1] : s.c[t];
                s.h[t] = Math.max(s.o[t], s.c[t]);
                s.l[t] = Math.min(s.o[t], s.c[t]);
            }
            return s;
        }
        double base = 0;
        for (Object code : (List<Object>) e.get("members")) {
            Sym m = syms.get((String) code);
            s.members.add(m);
            base += m.num("shares_b") * m.c[0];
        }
        double scale = s.num("level") / base;
        for (int t = 0; t < n; t++) {
            for (Sym m : s.members) {
                double w = m.num("shares_b") * scale;
                s.o[t] += w * m.o[t];
                s.h[t] += w * m.h[t];
                s.l[t] += w * m.l[t];
                s.c[t] += w * m.c[t];
                s.v[t] += m.v[t];
            }
            s.o[t] = round(s.o[t], 2);
            s.h[t] = round(s.h[t], 2);
            s.l[t] = round(s.l[t], 2);
            s.c[t] = round(s.c[t], 2);
        }
        return s;
    }

    private Sym tracker(Map<String, Object> e) {
        Sym s = new Sym(e, "etf", n);
        Sym idx = syms.get((String) e.get("tracks"));
        double k = s.num("scale"), avg = s.num("avg_vol_m") * 1e6;
        Random r = new Random(((Number) e.get("seed")).longValue());
        for (int t = 0; t < n; t++) {
            s.o[t] = round(idx.o[t] * k, 2);
            s.h[t] = round(idx.h[t] * k, 2);
            s.l[t] = round(idx.l[t] * k, 2);
            s.c[t] = round(idx.c[t] * k, 2);
            s.v[t] = Math.round(avg * Math.exp(0.25 * r.nextGaussian()));
        }
        return s;
    }

    // ---- lookups and small helpers ----

    /** The symbol for a code as the client may send it (case-insensitive, exchange prefix dropped). */
    Sym sym(String code) {
        if (code == null) return null;
        String c = code.trim().toUpperCase(Locale.ROOT);
        Sym s = syms.get(c);
        if (s == null && c.length() > 2 && (c.startsWith("SH") || c.startsWith("SZ") || c.startsWith("BJ"))) {
            s = syms.get(c.substring(2));
        }
        return s;
    }

    Sym stock(String code) {
        Sym s = sym(code);
        return s != null && s.kind.equals("stock") ? s : null;
    }

    static double round(double x, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(x * f) / f;
    }

    static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    double changePct(Sym s, int t) {
        return round((s.c[t] / s.c[Math.max(0, t - 1)] - 1) * 100, 2);
    }

    // ---- indicators, all over bars 0..t ----

    static double sma(double[] x, int t, int len) {
        int a = Math.max(0, t - len + 1);
        double sum = 0;
        for (int k = a; k <= t; k++) sum += x[k];
        return sum / (t - a + 1);
    }

    /** Percent change over len bars. */
    static double ret(double[] x, int t, int len) {
        return (x[t] / x[Math.max(0, t - len)] - 1) * 100;
    }

    static double rsi(double[] x, int t) {
        double up = 0, down = 0;
        for (int k = Math.max(1, t - 13); k <= t; k++) {
            double d = x[k] - x[k - 1];
            if (d > 0) {
                up += d;
            } else {
                down -= d;
            }
        }
        return down == 0 ? 100 : 100 - 100 / (1 + up / down);
    }

    /** Annualised volatility in percent of the daily log returns of the last len bars. */
    static double vol(double[] x, int t, int len) {
        int a = Math.max(1, t - len + 1), cnt = t - a + 1;
        if (cnt < 2) return 0;
        double sum = 0, sq = 0;
        for (int k = a; k <= t; k++) {
            double r = Math.log(x[k] / x[k - 1]);
            sum += r;
            sq += r * r;
        }
        double mean = sum / cnt;
        return Math.sqrt(Math.max(0, sq / cnt - mean * mean) * 252) * 100;
    }

    static double max(double[] x, int t, int len) {
        double m = Double.NEGATIVE_INFINITY;
        for (int k = Math.max(0, t - len + 1); k <= t; k++) m = Math.max(m, x[k]);
        return m;
    }

    static double min(double[] x, int t, int len) {
        double m = Double.POSITIVE_INFINITY;
        for (int k = Math.max(0, t - len + 1); k <= t; k++) m = Math.min(m, x[k]);
        return m;
    }

    /** Today's volume over the mean of the 20 bars before. */
    static double volRatio(Sym s, int t) {
        return t == 0 ? 1 : s.v[t] / sma(s.v, t - 1, 20);
    }

    /** Lowest low of the last 20 bars: the stop level shown as risk_reference. */
    static double riskReference(Sym s, int t) {
        return min(s.l, t, 20);
    }

    /** The three bullish conditions of RESONANCE (trend, momentum, volume) at bar t. */
    boolean[] signals(Sym s, int t) {
        double[] c = s.c;
        double rsi = rsi(c, t);
        return new boolean[]{c[t] > sma(c, t, 20), rsi >= 50 && rsi <= 70, t > 0 && c[t] > c[t - 1] && volRatio(s, t) > 1};
    }

    /** How many of the three resonance conditions hold (0-3). */
    int resonance(Sym s, int t) {
        int k = 0;
        for (boolean b : signals(s, t)) k += b ? 1 : 0;
        return k;
    }

    /**
     * Daily technical score 0-100: 35% 20-day momentum, 30% trend (close over MA20, MA20 over
     * MA50), 20% RSI nearness to 60, 15% calm (low 20-day volatility). NaN before bar 50.
     */
    synchronized double[] scores(Sym s) {
        return (double[]) cache.computeIfAbsent("score:" + s.code, key -> {
            double[] out = new double[n];
            for (int t = 0; t < n; t++) {
                if (t < 50) {
                    out[t] = Double.NaN;
                    continue;
                }
                double[] c = s.c;
                double ma20 = sma(c, t, 20);
                double mom = clamp(50 + 2.5 * ret(c, t, 20), 0, 100);
                double trend = (c[t] > ma20 ? 50 : 0) + (ma20 > sma(c, t, 50) ? 50 : 0);
                double osc = clamp(100 - 2 * Math.abs(rsi(c, t) - 60), 0, 100);
                double calm = clamp(100 - 1.5 * vol(c, t, 20), 0, 100);
                out[t] = round(0.35 * mom + 0.30 * trend + 0.20 * osc + 0.15 * calm, 1);
            }
            return out;
        });
    }

    double score(Sym s) {
        return scores(s)[last];
    }

    // ---- six-factor model and composite ----

    /** Stocks ranked by composite score, best first (computed once: the data set does not change). */
    @SuppressWarnings("unchecked")
    synchronized List<Rank> ranking() {
        Object done = cache.get("ranking");
        if (done != null) return (List<Rank>) done;
        List<Rank> list = new ArrayList<>();
        int t = last;
        for (Sym s : stocks) {
            Rank r = new Rank();
            r.s = s;
            double amihud = 0;
            for (int k = t - 19; k <= t; k++) amihud += Math.abs(s.c[k] / s.c[k - 1] - 1) * 100 / (s.c[k] * s.v[k] / 1e9) / 20;
            r.raw[0] = amihud;
            r.raw[1] = -vol(s.c, t, 20);
            r.raw[2] = Math.log(s.num("shares_b") * 1e9 * s.c[t]);
            r.raw[3] = s.num("quick_ratio");
            r.raw[4] = ret(s.c, t, 126);
            r.raw[5] = s.num("rev_growth");
            list.add(r);
        }
        int m = list.size();
        for (int f = 0; f < 6; f++) {
            double sum = 0, sq = 0;
            for (Rank r : list) {
                sum += r.raw[f];
                sq += r.raw[f] * r.raw[f];
            }
            double mean = sum / m, sd = Math.sqrt(Math.max(0, sq / m - mean * mean));
            for (Rank r : list) r.z[f] = sd == 0 ? 0 : (r.raw[f] - mean) / sd * FACTOR_SIGNS[f];
            for (Rank r : list) {
                int below = 0;
                for (Rank o : list) below += o.z[f] < r.z[f] ? 1 : 0;
                r.pct[f] = round(below * 100.0 / (m - 1), 1);
            }
        }
        double sum = 0, sq = 0;
        for (Rank r : list) {
            for (int f = 0; f < 6; f++) r.composite += FACTOR_WEIGHTS[f] * r.z[f];
            sum += r.composite;
            sq += r.composite * r.composite;
        }
        double mean = sum / m, sd = Math.sqrt(Math.max(1e-12, sq / m - mean * mean));
        for (Rank r : list) r.composite = round((r.composite - mean) / sd, 2);
        list.sort(Comparator.comparingDouble((Rank r) -> -r.composite));
        for (int i = 0; i < m; i++) {
            Rank r = list.get(i);
            r.f9Rank = i + 1;
            r.f9Pct = round(r.f9Rank * 100.0 / m, 1);
            for (boolean b : conditions(r.s)) r.k += b ? 1 : 0;
            r.nsScore = round(0.6 * (100 - r.f9Pct) + 0.4 * r.k * 100 / CONDITIONS.length, 1);
        }
        List<Rank> byNs = new ArrayList<>(list);
        byNs.sort(Comparator.comparingDouble((Rank r) -> -r.nsScore));
        for (int i = 0; i < m; i++) byNs.get(i).nsRank = i + 1;
        cache.put("ranking", Collections.unmodifiableList(list));
        return list;
    }

    Rank rank(Sym s) {
        for (Rank r : ranking()) if (r.s == s) return r;
        return null;
    }

    // ---- swing structure ----

    /** Alternating swing tops (+1) and bottoms (-1) as {bar, type}, at least 4 bars apart. */
    List<int[]> fractals(Sym s) {
        List<int[]> out = new ArrayList<>();
        for (int t = 2; t < n - 2; t++) {
            int type = 0;
            if (s.h[t] > s.h[t - 1] && s.h[t] > s.h[t + 1] && s.h[t] >= s.h[t - 2] && s.h[t] >= s.h[t + 2]) {
                type = 1;
            } else if (s.l[t] < s.l[t - 1] && s.l[t] < s.l[t + 1] && s.l[t] <= s.l[t - 2] && s.l[t] <= s.l[t + 2]) {
                type = -1;
            }
            if (type == 0) continue;
            int[] f = {t, type};
            if (out.isEmpty()) {
                out.add(f);
                continue;
            }
            int[] prev = out.get(out.size() - 1);
            if (prev[1] == type) {
                if (type > 0 ? s.h[t] > s.h[prev[0]] : s.l[t] < s.l[prev[0]]) out.set(out.size() - 1, f);
            } else if (t - prev[0] >= 4 && (type > 0 ? s.h[t] > s.l[prev[0]] : s.l[t] < s.h[prev[0]])) {
                out.add(f);
            }
        }
        return out;
    }

    static double price(Sym s, int[] f) {
        return f[1] > 0 ? s.h[f[0]] : s.l[f[0]];
    }

    /** Zones where three or more consecutive strokes overlap, as {firstBar, lastBar, low, high}. */
    List<double[]> pivots(Sym s, List<int[]> f) {
        List<double[]> out = new ArrayList<>();
        int j = 0;
        while (j + 3 < f.size()) {
            double lo = Double.NEGATIVE_INFINITY, hi = Double.POSITIVE_INFINITY;
            for (int k = j; k < j + 3; k++) {
                double a = price(s, f.get(k)), b = price(s, f.get(k + 1));
                lo = Math.max(lo, Math.min(a, b));
                hi = Math.min(hi, Math.max(a, b));
            }
            if (lo >= hi) {
                j++;
                continue;
            }
            int end = j + 3;
            while (end + 1 < f.size()) {
                double a = price(s, f.get(end)), b = price(s, f.get(end + 1));
                if (Math.max(a, b) < lo || Math.min(a, b) > hi) break;
                end++;
            }
            out.add(new double[]{f.get(j)[0], f.get(end)[0], lo, hi});
            j = end;
        }
        return out;
    }

    /** The six structure conditions of CONDITIONS, at the last bar. */
    boolean[] conditions(Sym s) {
        int t = last;
        List<int[]> f = fractals(s);
        List<double[]> piv = pivots(s, f);
        double[] tops = new double[2], bottoms = new double[2];
        int nt = 0, nb = 0;
        for (int i = f.size() - 1; i >= 0 && (nt < 2 || nb < 2); i--) {
            int[] x = f.get(i);
            if (x[1] > 0 && nt < 2) {
                tops[nt++] = price(s, x);
            } else if (x[1] < 0 && nb < 2) {
                bottoms[nb++] = price(s, x);
            }
        }
        int[] lastF = f.isEmpty() ? null : f.get(f.size() - 1);
        double ma20 = sma(s.c, t, 20);
        return new boolean[]{
                lastF != null && (lastF[1] < 0 || s.c[t] > price(s, lastF)),
                ma20 > sma(s.c, t, 50),
                nt == 2 && tops[0] > tops[1],
                nb == 2 && bottoms[0] > bottoms[1],
                !piv.isEmpty() && s.c[t] > piv.get(piv.size() - 1)[3],
                s.c[t] > ma20};
    }

    /** Swing lows below and swing highs above the last close, nearest first, at least 1% apart. */
    double[][] levels(Sym s) {
        double p = s.c[last];
        List<Double> sup = new ArrayList<>(), res = new ArrayList<>();
        List<int[]> f = fractals(s);
        for (int i = f.size() - 1; i >= 0; i--) {
            double x = price(s, f.get(i));
            List<Double> into = x < p ? sup : res;
            boolean near = false;
            for (double y : into) near |= Math.abs(x / y - 1) < 0.01;
            if (!near) into.add(x);
        }
        sup.sort(Comparator.reverseOrder());
        Collections.sort(res);
        if (res.isEmpty()) res.add(max(s.h, last, 252));
        double[][] out = new double[2][];
        out[0] = sup.stream().limit(3).mapToDouble(Double::doubleValue).toArray();
        out[1] = res.stream().limit(3).mapToDouble(Double::doubleValue).toArray();
        return out;
    }

    // ---- backtest engine ----

    @SuppressWarnings("unchecked")
    Params params(Map<String, Object> m) {
        Params p = new Params();
        p.label = (String) m.get("label");
        p.scoreTh = ((Number) m.get("score_th")).doubleValue();
        p.hold = ((Number) m.get("hold")).intValue();
        p.maxPos = ((Number) m.get("max_pos")).intValue();
        p.trend = ((Number) m.get("trend")).intValue() != 0;
        p.slPct = ((Number) m.get("sl_pct")).doubleValue();
        p.ddPct = ((Number) m.get("dd_pct")).doubleValue();
        p.universe = stocks;
        return p;
    }

    /**
     * Simulates the rules day by day from bar 60: exits first (stop-loss on the day's low, then
     * the holding period, then the portfolio drawdown limit, which also pauses entries for five
     * bars), then entries at the close for stocks whose score reaches the threshold, best first,
     * equal weight of equity per slot, 0.1% commission each way; the trend filter allows entries
     * only while the S&P 500 closes above its 50-day average. closeAtEnd sells what is left at the
     * last close ("eod"); otherwise it stays open (the paper portfolio).
     */
    Run run(Params p, boolean closeAtEnd) {
        Run run = new Run();
        run.p = p;
        run.capital = ((Number) data.get("capital")).doubleValue();
        run.cash = run.capital;
        run.equity = new double[n];
        Sym spx = syms.get("^GSPC");
        double peak = run.capital;
        int pausedUntil = -1;
        for (int t = START; t < n; t++) {
            for (Trade tr : new ArrayList<>(run.open)) {
                double stop = tr.buy * (1 - p.slPct / 100);
                if (p.slPct > 0 && tr.s.l[t] <= stop) {
                    close(run, tr, t, Math.min(tr.s.o[t], stop), "stop");
                } else if (t - tr.in >= p.hold) {
                    close(run, tr, t, tr.s.c[t], "time");
                }
            }
            double eq = equity(run, t);
            peak = Math.max(peak, eq);
            if (p.ddPct > 0 && eq < peak * (1 - p.ddPct / 100) && !run.open.isEmpty()) {
                for (Trade tr : new ArrayList<>(run.open)) close(run, tr, t, tr.s.c[t], "drawdown");
                eq = equity(run, t);
                peak = eq;
                pausedUntil = t + 5;
            }
            run.equity[t] = eq;
            boolean entries = t > pausedUntil && (closeAtEnd ? t < last : true)
                    && (!p.trend || spx.c[t] > sma(spx.c, t, 50));
            if (!entries) continue;
            List<Sym> picks = new ArrayList<>();
            for (Sym s : p.universe) {
                boolean held = false;
                for (Trade tr : run.open) held |= tr.s == s;
                if (!held && scores(s)[t] >= p.scoreTh) picks.add(s);
            }
            final int day = t;
            picks.sort(Comparator.comparingDouble((Sym s) -> -scores(s)[day]));
            for (Sym s : picks) {
                if (run.open.size() >= p.maxPos) break;
                double price = s.c[t], shares = Math.floor(Math.min(eq / p.maxPos, run.cash) / (price * (1 + FEE)));
                if (shares < 1) continue;
                Trade tr = new Trade();
                tr.s = s;
                tr.in = t;
                tr.buy = price;
                tr.shares = shares;
                tr.score = scores(s)[t];
                tr.source = s.c[t - 1] <= sma(s.c, t - 1, 20) && price > sma(s.c, t, 20) ? "signal" : "scanner";
                run.cash -= tr.cost();
                run.open.add(tr);
            }
        }
        if (closeAtEnd) {
            for (Trade tr : new ArrayList<>(run.open)) close(run, tr, last, tr.s.c[last], "eod");
            run.equity[last] = run.cash;
        }
        return run;
    }

    private static void close(Run run, Trade tr, int t, double price, String reason) {
        tr.out = t;
        tr.sell = round(price, 2);
        tr.reason = reason;
        run.cash += tr.shares * tr.sell * (1 - FEE);
        run.open.remove(tr);
        run.closed.add(tr);
    }

    static double equity(Run run, int t) {
        double eq = run.cash;
        for (Trade tr : run.open) eq += tr.shares * tr.s.c[t];
        return eq;
    }

    /** Worst fall from a running peak, in percent (zero or negative). */
    static double maxDrawdown(double[] x, int from, int to) {
        double peak = x[from], dd = 0;
        for (int t = from; t <= to; t++) {
            peak = Math.max(peak, x[t]);
            dd = Math.min(dd, (x[t] / peak - 1) * 100);
        }
        return round(dd, 2);
    }

    /** The stats block of a finished run. */
    Map<String, Object> stats(Run run) {
        int days = last - START;
        double total = (run.equity[last] / run.capital - 1) * 100;
        double sum = 0, sq = 0;
        for (int t = START + 1; t <= last; t++) {
            double r = run.equity[t] / run.equity[t - 1] - 1;
            sum += r;
            sq += r * r;
        }
        double mean = sum / days, sd = Math.sqrt(Math.max(0, sq / days - mean * mean));
        int wins = 0;
        double gain = 0, loss = 0, sumPct = 0, winPct = 0, lossPct = 0;
        Map<String, Object> exits = new LinkedHashMap<>();
        for (Trade tr : run.closed) {
            double pnl = tr.pnl(), pct = tr.pct();
            sumPct += pct;
            if (pnl > 0) {
                wins++;
                gain += pnl;
                winPct += pct;
            } else {
                loss -= pnl;
                lossPct += pct;
            }
            exits.merge(tr.reason, 1, (a, b) -> (Integer) a + (Integer) b);
        }
        int cnt = run.closed.size();
        return Json.obj(
                "total_return", round(total, 2),
                "annualized_return", round((Math.pow(1 + total / 100, 252.0 / days) - 1) * 100, 2),
                "win_rate", cnt == 0 ? 0.0 : round(wins * 100.0 / cnt, 1),
                "n_trades", cnt,
                "sharpe", sd == 0 ? 0.0 : round(mean / sd * Math.sqrt(252), 2),
                "max_drawdown", maxDrawdown(run.equity, START, last),
                "profit_factor", loss == 0 ? (gain > 0 ? 99.99 : 0.0) : round(gain / loss, 2),
                "avg_return", cnt == 0 ? 0.0 : round(sumPct / cnt, 2),
                "avg_win", wins == 0 ? 0.0 : round(winPct / wins, 2),
                "avg_loss", cnt == wins ? 0.0 : round(lossPct / (cnt - wins), 2),
                "exit_reasons", exits);
    }

    /** Stats, benchmark and the last ten trades of a finished run, as the backtest screens read them. */
    Map<String, Object> result(Run run) {
        Sym spy = syms.get("SPY");
        List<Object> recent = new ArrayList<>();
        for (int i = run.closed.size() - 1; i >= 0 && recent.size() < 10; i--) {
            Trade tr = run.closed.get(i);
            recent.add(Json.obj("code", tr.s.code, "return", round(tr.pct(), 2), "score", tr.score,
                    "exit_date", dates[tr.out], "exit_reason", tr.reason));
        }
        return Json.obj("label", run.p.label, "stats", stats(run),
                "spy_total_return", round(ret(spy.c, last, last - START), 2),
                "spy_max_drawdown", maxDrawdown(spy.c, START, last), "recent_trades", recent);
    }
}
