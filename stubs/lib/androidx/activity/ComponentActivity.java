// Stand-in for a library type (compile only): the component activity that owns a lifecycle.
package androidx.activity;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

public abstract class ComponentActivity extends Activity implements LifecycleOwner {
    // Accessor for the framework back handling.
    public static void callSuperOnBackPressed(ComponentActivity activity) {
        activity.onBackPressed();
    }
}
