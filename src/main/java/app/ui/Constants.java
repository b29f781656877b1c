/*
 * Holds a shared int default of 0.
 */
package app.ui;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Constants {

    public static final int defaultValue = 0;

    static {
        new AtomicBoolean(false);
    }
}
