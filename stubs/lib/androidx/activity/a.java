// Stand-in for a library type (compile only): the component activity's result registry (dispatch is the inherited a(int, int, Intent)).
package androidx.activity;

import androidx.activity.result.ActivityResultRegistry;

public abstract class a extends ActivityResultRegistry {
    public c_2 i;
}
