// Stand-in for a library type (compile only): the library's map collection.
package collection;

import java.util.HashMap;

public class SimpleMap extends HashMap {
}
