// Stand-in for a library type (compile only): the component activity's result registry (dispatch is the inherited dispatchResult).
package androidx.activity;

import androidx.activity.result.ActivityResultRegistry;

public abstract class ComponentActivityResultRegistry extends ActivityResultRegistry {
    public ComponentActivity activity;
}
