package app.ui;

/**
 * Mutable holder for one ETF row: code and name, price and change, the total, trend, momentum and
 * volatility scores, the MA alignment and pool labels, the stop reference and a top-pick flag, with
 * no logic of its own.
 */
public final class StockQuote {
    public String code;
    public String name;
    public double price;
    public double changePct;
    public double totalScore;
    public double trendScore;
    public double momentumScore;
    public double volScore;
    public String maAlignment;
    public String pool;
    public double stopRef;
    public double stopPct;
    public boolean topPick;
}
