// Stand-in for a library type (compile only): the transport runtime's synchronization guard.
package app.db;

public interface EventDatabase {
    Object execute(x.b section);
}
