// Stand-in for a library type (compile only): the lifecycle registry (current state in b, a adds an observer).
package androidx.lifecycle;

public abstract class i_2 {
    public e_2 b;

    public abstract void a(Object observer);
}
