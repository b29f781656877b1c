// Stand-in for a library type (compile only): the JSON encoder context writing to a JsonWriter.
package S;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public final class e_2 {
    public final JsonWriter b;
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final Object fallback;
    public final boolean ignoreNulls;

    public e_2(Writer writer, Map objectEncoders, Map valueEncoders, Object fallback, boolean ignoreNulls) {
        this.b = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNulls = ignoreNulls;
    }

    public e_2 e(Object value) throws IOException {
        // The object encoders are not part of this stand-in.
        throw new UnsupportedOperationException("compile-only stand-in");
    }

    public void g() throws IOException {
        this.b.flush();
    }
}
