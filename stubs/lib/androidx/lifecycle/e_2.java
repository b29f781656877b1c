// Stand-in for a library type (compile only): the lifecycle state enum.
package androidx.lifecycle;

public enum e_2 {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}
