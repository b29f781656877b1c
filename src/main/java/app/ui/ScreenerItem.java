/*
 * One screener signal: code and name, price, change percent and score.
 */
package app.ui;

public final class ScreenerItem {
    public String code;
    public String name;
    public double price;
    public double changePct;
    public double score;
}
