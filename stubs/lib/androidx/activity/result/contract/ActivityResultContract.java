// Stand-in for a library type (compile only): the activity-result contract base class.
package androidx.activity.result.contract;

public abstract class ActivityResultContract {
}
