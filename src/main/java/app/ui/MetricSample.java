/*
 * Holds a label with a float weight and a long count.
 */
package app.ui;

public final class MetricSample {
   public float weight;
   public String label;
   public long count;
}
