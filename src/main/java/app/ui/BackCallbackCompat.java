/*
 * Three static helpers that behave identically: each registers the given BackNavigationCallback on
 * the dispatcher at PRIORITY_DEFAULT. Callers may use any of them interchangeably.
 */
package app.ui;

import android.window.OnBackInvokedDispatcher;

/**
 * Back callback helpers for OnBackInvokedDispatcher.
 */
public abstract class BackCallbackCompat {

    /**
     * Registers a BackNavigationCallback on OnBackInvokedDispatcher.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
        // OnBackInvokedDispatcher exists only from API level 33, so callers of these helpers must
        // run on that level or later.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
