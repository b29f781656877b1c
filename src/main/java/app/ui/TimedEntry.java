/*
 * An entry ordered by its time, as SortComparator mode 3 sorts it.
 */
package app.ui;

public final class TimedEntry {
    public long time;
}
