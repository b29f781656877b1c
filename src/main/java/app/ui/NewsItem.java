/*
 * Holds one news card's display strings; LoadTask fills all four fields and never leaves any of
 * them null.
 */
package app.ui;

/**
 * Data class for NewsActivity items.
 */
public final class NewsItem {

    public String title;
    public String summary;
    public String time;
    public String stocks;
}
