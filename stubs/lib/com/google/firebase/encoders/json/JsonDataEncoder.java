// Stand-in for a library type (compile only): the JSON data encoder (the builder that made it).
package com.google.firebase.encoders.json;

public final class JsonDataEncoder {
    public JsonDataEncoderBuilder builder;
}
