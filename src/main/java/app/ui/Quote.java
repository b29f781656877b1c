/*
 * Mutable holder for one quote's price, high and low together with its symbol, name and currency.
 */
package app.ui;

public final class Quote {
    public double price;
    public String symbol;
    public String name;
    public double high;
    public double low;
    public String currency;
}
