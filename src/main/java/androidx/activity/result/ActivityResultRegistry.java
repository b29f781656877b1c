/*
 * Maps string keys to random request codes and routes each returned result to the key's callback,
 * or parks the result in a Bundle when no callback is held. register must run before the owner
 * reaches STARTED. It returns a launcher b bound to this registry, the key and the code.
 * a(int,int,Intent) is the delivery path, called later with that code.
 */
package androidx.activity.result;

import A.i_2;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public abstract class ActivityResultRegistry {

  // keys launched and still waiting for a result
  public ArrayList e;
  // key -> callback holder
  public final transient HashMap f;
  // key -> request code
  public final HashMap c;
  // key -> pending result
  public final HashMap g;
  // results kept until a callback is registered
  public final Bundle h;
  // source of request codes
  public Random a;
  // request code -> key
  public final HashMap b;
  // key -> lifecycle container
  public final HashMap d;

  public ActivityResultRegistry() {
    this.a = new Random();
    this.b = new HashMap();
    this.c = new HashMap();
    this.d = new HashMap();
    this.e = new ArrayList();
    this.f = new HashMap();
    this.g = new HashMap();
    this.h = new Bundle();
  }

  /**
   * Returns false for a code this registry never issued, so the caller can handle it elsewhere.
   * Otherwise the key stops being pending, and the result goes to the callback in f or is stored
   * in h under the key.
   */
  public final boolean a(int requestCode, int resultCode, Intent data) {
    String key = (String) this.b.get(Integer.valueOf(requestCode));
    if(key == null) {
      return false;
    }
    this.e.remove(key);
    c_2 callbackHolder = (c_2) this.f.get(key);
    if(callbackHolder != null) {
      callbackHolder.a.a(new ActivityResult(resultCode, data));
    } else {
      this.g.remove(key);
      ActivityResult activity = new ActivityResult(resultCode, data);
      this.h.putParcelable(key, activity);
    }
    return true;
  }

  public final b register(String key, androidx.activity.c_2 owner, i_2 contract, l.d_2 callback) {
    androidx.lifecycle.i_2 lifecycle = owner.c;
    androidx.lifecycle.e_2 state = lifecycle.b;
    androidx.lifecycle.e_2 state2 = androidx.lifecycle.e_2.STARTED;
    // Any state at or after STARTED is rejected, so a RESUMED owner throws; CREATED and earlier
    // states pass.
    if(state.compareTo(state2) >= 0) {
      throw new IllegalStateException("LifecycleOwner " + owner + " is attempting to register while current state is " + lifecycle.b + ". LifecycleOwners must call register before they are STARTED.");
    }
    HashMap keyToRequestCode = this.c;
    Integer existingRequestCode = (Integer) keyToRequestCode.get(key);
    int requestCode;
    // A key registered again reuses its code, so one key never holds two codes.
    if(existingRequestCode == null) {
      // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives codes from 65536 up to
      // 2147483647 with no overflow. Draws repeat until the code is not already in b.
      int nextRequestCode = this.a.nextInt(2147418112);
      HashMap requestCodeToKey;
      while(true) {
        requestCode = nextRequestCode + 65536;
        requestCodeToKey = this.b;
        if(!requestCodeToKey.containsKey(Integer.valueOf(requestCode))) {
          break;
        }
        nextRequestCode = this.a.nextInt(2147418112);
      }
      requestCodeToKey.put(Integer.valueOf(requestCode), key);
      keyToRequestCode.put(key, Integer.valueOf(requestCode));
    } else {
      requestCode = existingRequestCode.intValue();
    }
    HashMap keyToLifecycleContainer = this.d;
    d_2 container = (d_2) keyToLifecycleContainer.get(key);
    // One container per key is reused across registrations. Each new observer is added to the
    // container's lifecycle and also kept in its list.
    if(container == null) {
      container = new d_2(lifecycle);
    }
    ActivityResultRegistry$1 observer = new ActivityResultRegistry$1(this, key, callback, contract);
    container.a.a(observer);
    container.b.add(observer);
    keyToLifecycleContainer.put(key, container);
    b launcher = new b();
    launcher.c = this;
    launcher.b = key;
    launcher.a = requestCode;
    return launcher;
  }
}
