/*
 * Carries no logic; callers read and write the public sign-in fields directly.
 */
package app.ui;

/**
 * Plain holder for session-related values.
 */
public final class SessionState {

    public boolean rememberMe;
    public String email;
    public boolean signedIn;
    public String token;
    public String userName;
    public String error;
}
