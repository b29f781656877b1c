/*
 * Mutable holder for one quote row; the watchlist listeners read its code, name and market.
 */
package app.ui;

public final class QuoteItem {
    public String code;
    public String market;
    public String name;
    public double open;
    public double value;
    public double close;
}
