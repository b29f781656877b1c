// Stand-in for a library type (compile only): the account accessor.
package internal;

public interface AccountAccessor {
}
