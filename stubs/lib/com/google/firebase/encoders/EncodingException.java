// Stand-in for a library type (compile only): the encoders' unchecked encoding exception.
package com.google.firebase.encoders;

public final class EncodingException extends RuntimeException {
}
