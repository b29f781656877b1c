/*
 * Holds a label, a value, a detail string and a long timestamp.
 */
package app.ui;

public final class TimestampedRecord {
    public String detail;
    public String label;
    public long timestamp;
    public String value;
}
