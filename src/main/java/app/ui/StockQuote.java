package app.ui;

/**
 * Mutable holder for one security's quote: identity strings, price and volume figures as doubles,
 * and a validity flag, with no logic of its own.
 */
public final class StockQuote {
    public String code;
    public String market;
    public String name;
    public double price;
    public double previousClose;
    public double open;
    public double high;
    public double low;
    public double volume;
    public double turnover;
    public double marketCap;
    public String currency;
    public boolean valid;
}
