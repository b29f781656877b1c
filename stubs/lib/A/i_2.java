// Stand-in for a library type (compile only): the activity-result contract base class.
package A;

public abstract class i_2 {
}
