/*
 * Launches a registered request for one key. launch first records the key as pending in the owning
 * registry, then wraps the IntentSenderRequest in an Intent and dispatches on that Intent's
 * action. The action chooses a permission request, an IntentSender launch or a plain activity
 * launch, each under the request code the registry assigned. register fills registry, key and
 * requestCode before the launcher is returned.
 */
package androidx.activity.result;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentActivityResultRegistry;

import app.ui.DeferredUiUpdate;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class ActivityResultLauncher {

  public String key;
  public ActivityResultRegistry registry;
  public int requestCode;

  public ActivityResultLauncher() {}

  public void launch(IntentSenderRequest request) {
    // The key is marked pending before launching, and the registry's dispatchResult removes it
    // from this list once the result comes back.
    this.registry.launchedKeys.add(this.key);
    ComponentActivityResultRegistry resultRegistry = (ComponentActivityResultRegistry) this.registry;
    Intent input = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
        .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request);
    String optionsName = "androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE";
    Bundle options = null;
    Bundle extras = input.getExtras();
    ComponentActivity host = resultRegistry.activity;
    // Extras that have no class loader get the host's loader, so the Parcelable request can be
    // read back out of the Intent below.
    if(extras != null && input.getExtras().getClassLoader() == null) {
      input.setExtrasClassLoader(host.getClassLoader());
    }
    if(input.hasExtra(optionsName)) {
      options = input.getBundleExtra(optionsName);
      input.removeExtra(optionsName);
    }
    if("androidx.activity.result.contract.action.REQUEST_PERMISSIONS".equals(input.getAction())) {
      String[] requestPermissions = input.getStringArrayExtra(
        "androidx.activity.result.contract.extra.PERMISSIONS");
      // A missing permissions array becomes an empty one, so requestPermissions still gets a
      // non-null array.
      if(requestPermissions == null) {
        requestPermissions = new String[0];
      }
      host.requestPermissions(requestPermissions, this.requestCode);
    } else if("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
        .equals(input.getAction())) {
      IntentSenderRequest senderRequest = (IntentSenderRequest) input.getParcelableExtra(
        "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST");
      try {
        host.startIntentSenderForResult(
          senderRequest.intentSender,
          this.requestCode,
          senderRequest.fillInIntent,
          senderRequest.flagsMask,
          senderRequest.flagsValues,
          0,
          options);
      } catch(IntentSender.SendIntentException e) {
        // A failed send is not rethrown. It is posted to the main thread as a DeferredUiUpdate
        // that carries the registry, the request code and the exception.
        new Handler(Looper.getMainLooper()).post(new DeferredUiUpdate(resultRegistry, this.requestCode, e, 2));
      }
    } else {
      host.startActivityForResult(input, this.requestCode, options);
    }
  }
}
