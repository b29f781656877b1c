/*
 * Launches a registered request for one key. a(...) first records the key as pending in the owning
 * registry, then wraps the IntentSenderRequest in an Intent and dispatches on that Intent's
 * action. The action chooses a permission request, an IntentSender launch or a plain activity
 * launch, each under the request code the registry assigned. register fills c, b and a before the
 * launcher is returned.
 */
package androidx.activity.result;

import app.ui.DeferredUiUpdate;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;

public final class b {

  // key
  public Serializable b;
  // owning registry
  public Object c;
  // request code
  public int a;

  public b() {}

  public void a(IntentSenderRequest request) {
    ActivityResultRegistry reg = (ActivityResultRegistry) this.c;
    // The key is marked pending before launching, and the registry's a(int,int,Intent) removes it
    // from this list once the result comes back.
    reg.e.add((String) this.b);
    androidx.activity.a activity = (androidx.activity.a) reg;
    Intent input = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
        .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request);
    String optionsName = "androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE";
    Bundle options = null;
    Bundle extras = input.getExtras();
    androidx.activity.c_2 host = activity.i;
    // Extras that have no class loader get the host's loader, so the Parcelable request can be
    // read back out of the Intent below.
    if(extras != null && input.getExtras().getClassLoader() == null) {
      input.setExtrasClassLoader(host.getClassLoader());
    }
    if(input.hasExtra(optionsName)) {
      options = input.getBundleExtra(optionsName);
      input.removeExtra(optionsName);
    }
    int code = this.a;
    if("androidx.activity.result.contract.action.REQUEST_PERMISSIONS".equals(input.getAction())) {
      String[] requestPermissions = input.getStringArrayExtra(
        "androidx.activity.result.contract.extra.PERMISSIONS");
      // A missing permissions array becomes an empty one, so requestPermissions still gets a
      // non-null array.
      if(requestPermissions == null) {
        requestPermissions = new String[0];
      }
      host.requestPermissions(requestPermissions, code);
    } else if("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
        .equals(input.getAction())) {
      IntentSenderRequest request2 = (IntentSenderRequest) input.getParcelableExtra(
        "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST");
      try {
        host.startIntentSenderForResult(
          request2.intentSender,
          code,
          request2.fillInIntent,
          request2.flagsMask,
          request2.flagsValues,
          0,
          options);
      } catch(IntentSender.SendIntentException e) {
        // A failed send is not rethrown. It is posted to the main thread as a DeferredUiUpdate
        // that carries the activity, the request code and the exception.
        new Handler(Looper.getMainLooper()).post(new DeferredUiUpdate(activity, code, e, 2));
      }
    } else {
      host.startActivityForResult(input, code, options);
    }
  }
}
