// Stand-in for a library type (compile only): the component activity that owns a lifecycle registry.
package androidx.activity;

import android.app.Activity;

public abstract class c_2 extends Activity {
    public androidx.lifecycle.i_2 c;

    // Accessor for the framework back handling.
    public static void d(c_2 activity) {
        activity.onBackPressed();
    }
}
