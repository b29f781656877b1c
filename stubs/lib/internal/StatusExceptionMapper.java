// Stand-in for a library type (compile only): the status exception mapper.
package internal;

public abstract class StatusExceptionMapper {
}
