// Stand-in for a library type (compile only): the transport runtime's work initializer (its guard in database).
package app.data;

public class DataHolder {
    public Object database;
}
