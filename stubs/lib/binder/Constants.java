// Stand-in for a library type (compile only): the binder helper's static flag.
package binder;

public final class Constants {
    public static int flag;
}
