/*
 * Holds the callback the registry calls when its key's result arrives.
 */
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContract;

public final class CallbackAndContract {

  // result callback; the contract is not kept
  public final ActivityResultCallback callback;

  public CallbackAndContract(ActivityResultContract contract, ActivityResultCallback callback) {
    this.callback = callback;
  }
}
