// Stand-in for a library type (compile only): the JSON data encoder builder (object encoders, value encoders, fallback, ignore nulls).
package com.google.firebase.encoders.json;

import java.util.Map;

public final class JsonDataEncoderBuilder {
    public Map objectEncoders;
    public Map valueEncoders;
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}
