// Stand-in for a library type (compile only): the base of a shared singleton holder.
package core;

public abstract class SharedStateBase {
}
