/*
 * Plain mutable holder with no logic; ids starts as an empty set.
 */
package app.ui;

import java.util.HashSet;

public final class RequestState {
  public final HashSet ids = new HashSet();
  public int count;
  public long timestamp;
  public String key;
}
