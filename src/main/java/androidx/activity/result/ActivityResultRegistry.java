/*
 * Maps string keys to random request codes and routes each returned result to the key's callback,
 * or parks the result in a Bundle when no callback is held. register must run before the owner
 * reaches STARTED. It returns a launcher bound to this registry, the key and the code.
 * dispatchResult is the delivery path, called later with that code.
 */
package androidx.activity.result;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public abstract class ActivityResultRegistry {

  public ArrayList launchedKeys;
  public final transient HashMap keyToCallback;
  public final HashMap keyToRequestCode;
  public final HashMap parsedPendingResults;
  // results kept until a callback is registered
  public final Bundle pendingResults;
  // source of request codes
  public Random random;
  public final HashMap requestCodeToKey;
  public final HashMap keyToLifecycleContainers;

  public ActivityResultRegistry() {
    this.random = new Random();
    this.requestCodeToKey = new HashMap();
    this.keyToRequestCode = new HashMap();
    this.keyToLifecycleContainers = new HashMap();
    this.launchedKeys = new ArrayList();
    this.keyToCallback = new HashMap();
    this.parsedPendingResults = new HashMap();
    this.pendingResults = new Bundle();
  }

  /**
   * Returns false for a code this registry never issued, so the caller can handle it elsewhere.
   * Otherwise the key stops being pending, and the result goes to the key's callback or is stored
   * in pendingResults under the key.
   */
  public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
    String key = (String) this.requestCodeToKey.get(requestCode);
    if(key == null) {
      return false;
    }
    this.launchedKeys.remove(key);
    CallbackAndContract callbackHolder = (CallbackAndContract) this.keyToCallback.get(key);
    if(callbackHolder != null) {
      callbackHolder.callback.onActivityResult(new ActivityResult(resultCode, data));
    } else {
      this.parsedPendingResults.remove(key);
      this.pendingResults.putParcelable(key, new ActivityResult(resultCode, data));
    }
    return true;
  }

  public final ActivityResultLauncher register(String key, ComponentActivity owner, ActivityResultContract contract, ActivityResultCallback callback) {
    Lifecycle lifecycle = owner.getLifecycle();
    // Any state at or after STARTED is rejected, so a RESUMED owner throws; CREATED and earlier
    // states pass.
    if(lifecycle.getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
      throw new IllegalStateException("LifecycleOwner " + owner + " is attempting to register while current state is " + lifecycle.getCurrentState() + ". LifecycleOwners must call register before they are STARTED.");
    }
    Integer existingRequestCode = (Integer) this.keyToRequestCode.get(key);
    int requestCode;
    // A key registered again reuses its code, so one key never holds two codes.
    if(existingRequestCode == null) {
      // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives codes from 65536 up to
      // 2147483647 with no overflow. Draws repeat until the code is not already in use.
      int nextRequestCode = this.random.nextInt(2147418112);
      while(true) {
        requestCode = nextRequestCode + 65536;
        if(!this.requestCodeToKey.containsKey(requestCode)) {
          break;
        }
        nextRequestCode = this.random.nextInt(2147418112);
      }
      this.requestCodeToKey.put(requestCode, key);
      this.keyToRequestCode.put(key, requestCode);
    } else {
      requestCode = existingRequestCode;
    }
    LifecycleContainer container = (LifecycleContainer) this.keyToLifecycleContainers.get(key);
    // One container per key is reused across registrations. Each new observer is added to the
    // container's lifecycle and also kept in its list.
    if(container == null) {
      container = new LifecycleContainer(lifecycle);
    }
    ActivityResultRegistry$1 observer = new ActivityResultRegistry$1(this, key, callback, contract);
    container.lifecycle.addObserver(observer);
    container.observers.add(observer);
    this.keyToLifecycleContainers.put(key, container);
    ActivityResultLauncher launcher = new ActivityResultLauncher();
    launcher.registry = this;
    launcher.key = key;
    launcher.requestCode = requestCode;
    return launcher;
  }
}
