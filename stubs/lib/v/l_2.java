// Stand-in for a library type (compile only): the transport uploader (event store in i).
package v;

public abstract class l_2 {
    public Object i;
}
