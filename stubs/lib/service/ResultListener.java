// Stand-in for a library type (compile only): the API handle a pending call reports to.
package service;

public abstract class ResultListener {
}
