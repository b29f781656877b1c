/*
 * Outcome of an account request such as a password change: whether it succeeded and, when it did
 * not, the server's error code or the exception message.
 */
package app.model;

public final class AuthResult {
    public boolean success;
    public String error;
}
