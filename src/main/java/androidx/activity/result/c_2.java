/*
 * Holds the callback the registry calls when its key's result arrives.
 */
package androidx.activity.result;

import A.i_2;

public final class c_2 {

  // result callback; the contract is not kept
  public final l.d_2 a;

  public c_2(i_2 contract, l.d_2 callback) {
    this.a = callback;
  }
}
