// Stand-in for a library type (compile only): the activity-result callback.
package androidx.activity.result;

public interface ActivityResultCallback {
    void onActivityResult(Object result);
}
