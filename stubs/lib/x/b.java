// Stand-in for a library type (compile only): the transport runtime's guarded critical section.
package x;

public interface b {
    Object a();
}
