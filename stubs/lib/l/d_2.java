// Stand-in for a library type (compile only): the activity-result callback.
package l;

public interface d_2 {
    void a(Object result);
}
