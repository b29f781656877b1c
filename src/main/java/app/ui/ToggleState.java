/*
 * Carries no logic; callers read and write the public fields directly.
 */
package app.ui;

/**
 * Plain holder for a label, an on/off flag and a count.
 */
public final class ToggleState {

    public boolean enabled;
    public String label;
    public int count;
}
