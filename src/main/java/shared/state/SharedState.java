/*
 * Keeps a single volatile instance that holds one untyped value.
 */
package shared.state;

public final class SharedState
  extends core.SharedStateBase {

  public static volatile SharedState instance;
  public Object value;
}
