// Stand-in for a library type (compile only): the event store's persisted-event query.
package w;

public final class e_2 {
}
