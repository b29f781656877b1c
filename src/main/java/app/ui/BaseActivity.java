/*
 * Gives every screen a common base that applies the app's locale to its resources and, on API 35
 * and above, reacts to window insets on the content view. attachBaseContext wraps the incoming
 * context in one built from a locale-adjusted configuration, so every resource lookup sees that
 * locale. applyPadding adds the current extraPaddingLeft and extraPaddingRight to each view's
 * padding as it was first recorded.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * Base activity that applies the app locale and handles window insets.
 */
public abstract class BaseActivity extends Activity {

    public boolean darkMode;
    public boolean fullscreen;
    public int extraPaddingLeft;
    public int extraPaddingRight;
    public int topInset;
    public boolean navigationBarVisible;
    // Original padding of each view, keyed weakly by view
    public final WeakHashMap paddingCache = new WeakHashMap();

    // Applies the extra left/right padding on top of the view's original padding.
    public final void applyPadding(View view) {
        // Example: a view with left padding 8 and extraPaddingLeft 24 gets 32 on every call, not
        // 56 on the second call, because the base comes from the cache and not from the view's
        // current padding.
        int[] params = (int[]) this.paddingCache.get(view);
        if (params == null) {
            params = new int[]{
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    view.getPaddingBottom()
            };
            this.paddingCache.put(view, params);
        }
        view.setPadding(
                params[0] + this.extraPaddingLeft,
                params[1],
                params[2] + this.extraPaddingRight,
                params[3]
        );
    }

    // Creates a configuration from the context resources, applies the app locale
    // and attaches the resulting configuration context.
    @Override
    public final void attachBaseContext(Context base) {
        // The configuration is copied, so applying the locale does not change the configuration of
        // the base context's resources.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        LocaleHelper.applyLocale(cfg);
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }

    // On API 35+, listens for window insets and hierarchy changes on the content view
    // and sets the soft input mode to adjust-resize.
    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View root = findViewById(android.R.id.content);
            if (root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) root;
                vg.setOnApplyWindowInsetsListener(new InsetsListener(this, vg));
                vg.setOnHierarchyChangeListener(new HierarchyListener(this));
                // The mask clears only the adjust bits of softInputMode and keeps the state bits;
                // 16 is the adjust-resize value.
                getWindow().setSoftInputMode((getWindow().getAttributes().softInputMode & 0xFFFFFF0F) | 16);
                // Requesting insets right away makes the new listener run now instead of waiting
                // for the next inset change.
                vg.requestApplyInsets();
            }
        }
    }
}
